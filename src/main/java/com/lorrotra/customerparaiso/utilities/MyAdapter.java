/*
 * Shows a list of Item objects in a list view through ArrayAdapter, one row per item, built from
 * the row layout. getView creates a row for the requested position and copies the item's nine
 * string fields into its nine labels.
 */
package com.lorrotra.customerparaiso.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrotra.customerparaiso.R;

import java.util.ArrayList;

public class MyAdapter extends ArrayAdapter<Item> {
	    private final Context context;
	    /**
	     * This is the same list given to the superclass; getView reads items from this field by
	     * position.
	     */
	    public final ArrayList<Item> itemsArrayList;

	    public MyAdapter(Context context, ArrayList<Item> itemsArrayList) {

	        // The layout id given to the superclass is the same one getView inflates.
	        super(context, R.layout.row, itemsArrayList);

	        this.context = context;
	        this.itemsArrayList = itemsArrayList;
	    }

	    /**
	     * convertView is ignored, so each call inflates a new row instead of recycling one. The
	     * row layout must contain all nine label ids, otherwise findViewById returns null and
	     * setText throws. The position must lie within itemsArrayList.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        // 1. Create inflater 
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        // 2. Get rowView from inflater
	        View rowView = inflater.inflate(R.layout.row, parent, false);
	        
	        // 3. Get the label views from the rowView
	        TextView labelCreationDate = (TextView) rowView.findViewById(R.id.labelCreationDate);
	        TextView labelCompleteDirection = (TextView) rowView.findViewById(R.id.labelCompleteDirection);
	        TextView labelReferencia = (TextView) rowView.findViewById(R.id.labelReferencia);
	        TextView labelLatitude = (TextView) rowView.findViewById(R.id.labelLatitude);
	        TextView labelLongitude = (TextView) rowView.findViewById(R.id.labelLongitude);
	        TextView labelDestination = (TextView) rowView.findViewById(R.id.labelDestination);
	        TextView labelDestinationLatitude = (TextView) rowView.findViewById(R.id.labelDestinationLatitude);
	        TextView labelDestinationLongitude = (TextView) rowView.findViewById(R.id.labelDestinationLongitude);
	        TextView labelNickName = (TextView) rowView.findViewById(R.id.labelNickName);
	        
	        // 4. Set the text for textView 
	        labelCreationDate.setText(itemsArrayList.get(position).getCreationDate());
	        // Each value is read from the list at the moment the row is built, so the row shows
	        // the item's fields as they are at that time.
	        labelCompleteDirection.setText(itemsArrayList.get(position).getCompleteDirection());
	        labelReferencia.setText(itemsArrayList.get(position).getReferencia());
	        labelLatitude.setText(itemsArrayList.get(position).getLatitude());
	        labelLongitude.setText(itemsArrayList.get(position).getLongitude());
	        labelDestination.setText(itemsArrayList.get(position).getDestination());
	        labelDestinationLatitude.setText(itemsArrayList.get(position).getDestinationLatitude());
	        labelDestinationLongitude.setText(itemsArrayList.get(position).getDestinationLongitude());
	        labelNickName.setText(itemsArrayList.get(position).getNickName());
	        
	        // 5. return rowView
	        return rowView;
	    }

}

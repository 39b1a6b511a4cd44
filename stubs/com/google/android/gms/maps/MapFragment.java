/*
 * Stand-in for Play services' MapFragment (no registry here serves it, and no map renderer runs
 * here): its view is a plain placeholder, and a click on it is a tap on the marker nearest the
 * camera target. getMap() gives the map's state.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain coloured View with a click hook stands in for the map, unlike Play services,
        // whose fragment returns a view that draws the map.
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(0xFFCFE3C3);
        placeholder.setContentDescription("Mapa");
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.tapNearestMarker();
            }
        });
        return placeholder;
    }

    @Override
    public void onResume() {
        super.onResume();
        map.shown();
    }
}

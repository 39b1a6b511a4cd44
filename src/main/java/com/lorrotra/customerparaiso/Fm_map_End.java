/*
 * Lets the user pick a destination point on a map and hands it back to the calling activity. On
 * create, it starts downloading a list of named places for a spinner. It places a draggable marker
 * at the last known fix, or at a fixed fallback point, and keeps that marker at the camera center
 * as the map moves. A text search, a spinner pick or the first location update each move the
 * camera and marker the same way. Tapping the marker reverse-geocodes the center into an editable
 * address dialog, and that dialog's button finishes with the center coordinates and the typed
 * text.
 */
package com.lorrotra.customerparaiso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The marker-drag and provider callbacks below are empty. The class's own onCameraChange is never
 * registered with the map, because an anonymous listener is set instead.
 */
public class Fm_map_End extends FragmentActivity implements LocationListener,GoogleMap.OnMarkerDragListener,GoogleMap.OnCameraChangeListener {
	
	/**
	 * Stays null when the map fragment yields no map; the marker, camera and map listeners are
	 * then never set up.
	 */
	private GoogleMap Map;
	private RelativeLayout topLevelLayout;
	/**
	 * Becomes true once the camera has moved to a real fix, from the last known location or the
	 * first update.
	 */
	private boolean IsOnMyLocation=false;
	private boolean IsTheFirstLoad=true;
	private boolean HasAnError=false;
	private String ErrorDetails="";
	private Marker UserDestinationMarker;
	/**
	 * Latest camera target, written by the camera listener and read by reverse geocoding and by
	 * the result string.
	 */
	private LatLng centerOfMap;
	private Spinner spinner_Places;	
	private TextView txtinfo_text;

	/**
	 * Parallel to placelist: entry i of both comes from the same downloaded line, so a spinner
	 * position indexes this list directly.
	 */
	ArrayList<PlacesObject> place;
	ArrayList<String> placelist;
	
	private EditText txtCompleteDirection;
	
	JSONArray jsonarray;
	JSONObject jsonobject;
	
	private ImageButton btnSearchPlace;
	private EditText txtSearchPlace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         setContentView(R.layout.fm_map);
         topLevelLayout = (RelativeLayout) findViewById(R.id.top_layout);
         // On the very first run isNotTheFirstTime returns false and shows the overlay itself; on
         // later runs the overlay is hidden here.
         if(isNotTheFirstTime()==true){
        	 topLevelLayout.setVisibility(View.INVISIBLE);
         } 
         // The place download runs in parallel with the map setup below and fills the spinner when
         // it finishes.
         TasksInit taskinit=new TasksInit();
		 taskinit.execute();
         
         Map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		 if (Map!=null){
			 Map.clear();
			 Map.setMyLocationEnabled(true);
			 Map.setOnMarkerDragListener(this);
			 
			 LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			 Criteria criteria = new Criteria();
			 // Passing true considers only enabled providers.
			 String provider = locationManager.getBestProvider(criteria, true);
			 // With every provider off there is no provider, so no fix and no updates.
			 Location location = provider==null ? null : locationManager.getLastKnownLocation(provider);
			 // Fallback position at zoom 12, used until a fix, search or spinner pick moves the
			 // marker.
			 LatLng loc=new LatLng(22.2712147,-97.862637);
			  //1. Crear marcador de "Aqui estoy!"
			  UserDestinationMarker=Map.addMarker(new MarkerOptions().position(loc).title("¡Aquí estoy!")
					  .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_destination)).draggable(true));
			  Map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 12));
			  
			  //2. Mover camara a la ubicacion conocida
			  if (location!=null){
				  LatLng latLn=new LatLng(location.getLatitude(),location.getLongitude());
				  Map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLn, 15));
				  UserDestinationMarker.setPosition(latLn);
				  // The my-location layer is turned off once a known fix has been applied.
				  Map.setMyLocationEnabled(false);
				  IsOnMyLocation=true;
			  }
			  
			  if (provider!=null){
				  // Asks for updates at most every 20000 ms, with no minimum distance; onDestroy
				  // removes them.
				  locationManager.requestLocationUpdates(provider, 20000, 0, this);
			  }
			  // The marker always follows the camera center, so the user chooses a point by
			  // panning the map.
			  Map.setOnCameraChangeListener(new OnCameraChangeListener() {
				  @Override
				  public void onCameraChange(CameraPosition cp) {
					  centerOfMap=Map.getCameraPosition().target;
					  UserDestinationMarker.setPosition(centerOfMap);
				  }
			  });
			  
			  Map.setOnMarkerClickListener(new OnMarkerClickListener() {
				  		 @Override
		         		  public boolean onMarkerClick(Marker marker) {
				  			 // The geocoder may go to the network, so it runs off the UI thread.
				  			 new AsyncTask<Void, Void, List<Address>>() {
				  				 @Override
				  				 protected List<Address> doInBackground(Void... params) {
				  					 List<Address> addresses = null;
				  					 Geocoder geocoder=new Geocoder(Fm_map_End.this, Locale.getDefault());
				  					 try{
				  						 // Asks for at most one address for the current center.
				  						 addresses= geocoder.getFromLocation(centerOfMap.latitude,centerOfMap.longitude,1); 
				  					 }catch(Exception ex){
				  					 }
				  					 return addresses;
				  				 }

				  				 @Override
				  				 protected void onPostExecute(List<Address> addresses) {
				  					 String LocationData;
				  					 if (addresses!=null && !addresses.isEmpty()){
				  						 Address address = addresses.get(0);
				  						 LocationData =
				  								 address.getFeatureName() + ", "
				  								 + address.getLocality() + ", "
				  								 + address.getAdminArea() + ", "
				  								 + address.getCountryName();
				  					 }else{
				  						 LocationData="No se pudo obtener la descripción de la dirección";
				  					 }
				  					 createCompleteDirectionDialogo(LocationData).show();
				  				 }
				  			 }.execute();
				  			 // Returning true consumes the tap, so the map's default marker-click
				  			 // behavior does not run.
				  			 return true;
		         		  }
		         	  });
			  
		 }
		 
		 // The search box and button geocode typed text and move the map there.
		 txtSearchPlace=(EditText) findViewById(R.id.txtSearchPlace);
		 btnSearchPlace=(ImageButton) findViewById(R.id.btnSearchPlace);
		 btnSearchPlace.setOnClickListener(new OnClickListener() {
		 	  @Override
		         public void onClick(View v) {
			 	    TasksCompleteDirection task=new TasksCompleteDirection();
				    task.execute();
		     }
		 });
	}
	
	/**
	 * Builds a dialog from the info layout only, with no handlers attached.
	 */
	public AlertDialog createInfoDialogo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View v=inflater.inflate(R.layout.infosection_mapend, null);
        builder.setView(v);
        return builder.create();
    }
	
	 /**
	  * The address text passed in pre-fills the editable field; the user may correct it before
	  * continuing.
	  */
	 public AlertDialog createCompleteDirectionDialogo(String GoogleDirectionRequest) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // Get the layout inflater
	        LayoutInflater inflater = this.getLayoutInflater();
	        // Pass null as the parent view because its going in the dialog layout
	        View v=inflater.inflate(R.layout.infosection_completedirection, null);
	        builder.setView(v);
	        
	        //txtInfoText
	        txtinfo_text=(TextView) v.findViewById(R.id.txtinfo_text);
	        txtinfo_text.setText("Por favor completa la dirección a donde quieres ir.");
	        
	        //Campo de texto
	        txtCompleteDirection=(EditText) v.findViewById(R.id.txtCompleteDirection);
	    	txtCompleteDirection.setText(GoogleDirectionRequest);
	    	
	    	//Botón continuar
	    	Button btnCompleteDirection=(Button) v.findViewById(R.id.btnCompleteDirection);
	    	btnCompleteDirection.setOnClickListener(new OnClickListener() {
	    		 @Override
			         public void onClick(View v) {
	    			 Intent returnIntent = new Intent();
	    			 // Result format is "2|lat, lng|text"; for example, center 22.27, -97.86 and
	    			 // text "Calle 5" give "2|22.27, -97.86|Calle 5".
	    			 returnIntent.putExtra("result","2|"+centerOfMap.latitude+", "+centerOfMap.longitude+"|"+txtCompleteDirection.getText());
	    			
	                 setResult(Activity.RESULT_OK,returnIntent);
	                 // Closing the activity delivers the result set just above to the caller.
	                 finish();
	             }
	    	});

	        return builder.create();
	    }
	 
	 @Override
     public void onLocationChanged(Location location) {
         // Without a last known fix, the first update recenters the map once; later ones leave
         // the point that the user chooses.
         if (IsOnMyLocation==false){
			 double lat=location.getLatitude();
			 double lng=location.getLongitude();
			 LatLng latlng=new LatLng(lat,lng);
			 Map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
			 UserDestinationMarker.setPosition(latlng);
			 IsOnMyLocation=true;
		 }
	}
    
    @Override
    public void onMarkerDragStart(Marker marker) {
        
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        
    }
    @Override
    public void onMarkerDragEnd(Marker marker) {
        
    }

    @Override
    public void onCameraChange(CameraPosition cp) {
        
    }
    
	@Override
	public void onDestroy() {
		// Stops the updates requested in onCreate, so no callback reaches a destroyed activity.
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Shows the selected item's text as a long toast.
	 */
	public void addListenerOnSpinnerItemSelection() {
		spinner_Places.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Toast.makeText(parent.getContext(), "On Item Select : \n" + parent.getItemAtPosition(pos).toString(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	
	/**
	 * One downloaded place: its name and its raw "lat, lng" text, which is parsed only when the
	 * place is selected.
	 */
	public class PlacesObject
	 {
		 
		 private String name="";
		 private String LatLng="";
		 
		 public void setname (String _name)
		 {
		  name=_name;
		 }
		 public void setLatLng (String _LatLng)
		 {
		  LatLng=_LatLng;
		 }
		 
		 public String getname ()
		 {
		  return name;
		 }
		 public String getLatLng ()
		 {
		  return LatLng;
		 }
	 }
	 
	 /**
	  * Geocodes the search box text off the UI thread, then moves the camera and marker on the UI
	  * thread, or shows an error toast.
	  */
	 private class TasksCompleteDirection extends AsyncTask<Void, Void, Void> 
        {
		     String LocationData;
			 String ErrorSearchDescription="";
		     boolean HasErrorSearch=false;
		     double DblLat=0;
		     double DblLng=0;
		     	 
	         @Override
	         protected Void doInBackground(Void... params) 
	         {
	        	 //Initi TasksCompleteDirection object
	        	 HasErrorSearch=false;
	        	 List<Address> addresses = null;
	        	 Geocoder geocoder=new Geocoder(Fm_map_End.this, Locale.getDefault());
	        	 try{
	        		 // The search text is trimmed and at most one match is requested; any geocoder
	        		 // exception leaves addresses null.
	        		 addresses= geocoder.getFromLocationName(txtSearchPlace.getText().toString().trim(), 1);  
	        	 }catch(Exception ex){
	        	 }
	        	 // A null or empty result counts as a failed search, and the error text is kept
	        	 // for the toast.
	        	 if (addresses!=null && !addresses.isEmpty()){
	        		 Address address = addresses.get(0);
		             DblLat=address.getLatitude();
		             DblLng=address.getLongitude();
	        	 }else{
	        		 LocationData="No se pudo obtener la descripción de la dirección";
	        		 HasErrorSearch=true;
	        	 }
	        	 return null;
	         }
	         @Override
	         protected void onPostExecute(Void result)
	         {
	        	 // Runs on the UI thread after doInBackground, so it sees the fields set there.
	        	 if(HasErrorSearch==true){
	        		 //Mostrar errror
	        		 Toast.makeText(Fm_map_End.this, LocationData, Toast.LENGTH_LONG).show();
	        	 }else{
	        		//Move camara a la direccion de búsqueda
	        		LatLng loc=new LatLng(DblLat,DblLng);
	        		Map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
					UserDestinationMarker.setPosition(loc);
	        	 }
	       }
        } 	
	
	private class TasksInit extends AsyncTask<Void, Void, Void> 
    {
		 String text="";
        @Override
        protected Void doInBackground(Void... params) 
        {
         	//Initi tasks
        	text="";
        	HasAnError=false;
        	
        	// Both lists are replaced on each run before any line is read.
        	place =new ArrayList<PlacesObject>();
        	placelist=new ArrayList<String>();
			
			try
			{
				URL url = new URL("http://places-host.example/Resources/Files/txt/Places.txt");
			    BufferedReader in = new BufferedReader(
			            new InputStreamReader(url.openStream()));
			    
				String line = null;
				
			    // Each line is expected as "name|lat, lng", for example "Plaza|22.25, -97.86".
			    while ((line = in.readLine()) != null){
			    	try {
				    	// The pipe is escaped because split takes a regular expression. A line
				    	// with no second field throws at Values[1] before either add, so it is
				    	// skipped and the two lists stay parallel.
				    	String[] Values = line.split("\\|");
	
						PlacesObject placepop=new PlacesObject();
						placepop.setname(Values[0]);
						placepop.setLatLng(Values[1]);
						place.add(placepop);
						placelist.add(Values[0]);
			    	}catch (Exception ex) {
			    		
			    	}
			    }
			    in.close();
			}
			catch (Exception e)
			{
				// Any failure in opening or reading the stream lands here; the spinner is then not
				// filled, and the message is shown as a toast.
				HasAnError=true;
				ErrorDetails=e.getMessage();
				e.printStackTrace();
			}
			return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
        	if (HasAnError==true){
        		//SHow error message
        		Toast.makeText(Fm_map_End.this,ErrorDetails, Toast.LENGTH_SHORT).show();
        	}else{
        		//fill spinner with the downloaded place names
        		Spinner mySpinner = (Spinner) findViewById(R.id.spinner_Places);
        		// The spinner shows only the names, in download order.
        		mySpinner.setAdapter(new ArrayAdapter<String>(Fm_map_End.this, android.R.layout.simple_spinner_dropdown_item, placelist));
        		mySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				    @Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					    // Setting the adapter makes the spinner report position 0 once by itself.
					    // The first event only clears the flag, so loading the list does not move
					    // the camera.
					    if (IsTheFirstLoad==false){
					    	// Position maps straight into place because both lists were filled
					    	// together.
					    	String ValLatLng=place.get(position).getLatLng();
					    	// For "22.25, -97.86", this gives 22.25 and -97.86 after trimming.
					    	String[] ValuesLatLng = ValLatLng.split("\\,");
					         double DblLat=Double.parseDouble(ValuesLatLng[0].trim());
					         double DblLng=Double.parseDouble(ValuesLatLng[1].trim());
					        LatLng loc=new LatLng(DblLat,DblLng);
							Map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
							UserDestinationMarker.setPosition(loc);
					    }else{
					    	IsTheFirstLoad=false;
					    }
					}


					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
        		
        	}
        }
        @Override
        protected void onCancelled(){
         // Reports cancellation in place of onPostExecute.
         Toast.makeText(Fm_map_End.this,"Tarea cancelada!", Toast.LENGTH_SHORT).show();
        }
    }
	
	/**
	 * Returns whether the activity ran before, based on a flag in this activity's private
	 * preferences. When it has not, it sets the flag and shows the overlay. The result is false
	 * only on the first run.
	 */
	private boolean isNotTheFirstTime() {
	    final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    final boolean ranBefore = preferences.getBoolean("RanBefore", false);
	    if (!ranBefore) {
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putBoolean("RanBefore", true);
	        // commit writes the flag synchronously, so the overlay is not shown again on the next
	        // launch.
	        editor.commit();
	        topLevelLayout.setVisibility(View.VISIBLE);
	        topLevelLayout.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	topLevelLayout.setVisibility(View.INVISIBLE);
	            	// Returning false hides the overlay without consuming the touch, so the touch
	            	// still reaches the views beneath.
	            	return false;
	            }
	        });
	    }
	    return ranBefore;
	}


}

/*
 * Lets the user pick a pickup point on a map and hands it back to the calling activity as a
 * result. onCreate puts a draggable marker at a fixed default point and moves it to the last known
 * device fix if there is one. A camera listener then keeps the marker at the centre of the screen.
 * TasksInit downloads a pipe-separated list of places into a spinner that recentres the map, and
 * TasksCompleteDirection geocodes the search box text to do the same. Tapping the marker
 * reverse-geocodes the centre and opens a dialog whose button finishes the activity with "1|lat,
 * lng|address text".
 */
package com.lorrotra.customerparaiso;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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

public class Fm_map_Start extends FragmentActivity implements LocationListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener {

    private GoogleMap Map;
    private Marker UserStartMarker;
    /**
     * Camera target, written only by the camera-change listener set in onCreate; the marker tap
     * reads it to geocode, and the dialog button reads it to build the result.
     */
    private LatLng centerOfMap;
    /**
     * Turns true once the map has been centred on a device fix, either the last known one in
     * onCreate or the first update; after that, location updates no longer move the marker.
     */
    private boolean IsOnMyLocation = false;
    /**
     * Makes the spinner skip the first selection it reports, so the map is not moved to the first
     * place when the list is first shown.
     */
    private boolean IsTheFirstLoad = true;
    /**
     * Written by TasksInit on its background thread and read in its onPostExecute, so the UI knows
     * whether to show the toast or fill the spinner.
     */
    private boolean HasAnError = false;
    private String ErrorDetails = "";
    JSONObject jsonobject;
    JSONArray jsonarray;
    private RelativeLayout topLevelLayout;

    private EditText txtSearchPlace;
    private ImageButton btnSearchPlace;
    private TextView txtinfo_text;
    private EditText txtCompleteDirection;

    private Spinner spinner_Places;
    /**
     * Built in step with placelist: entry i here holds the coordinates for label i there, so a
     * spinner position indexes this list directly.
     */
    ArrayList<PlacesObject> place;

    ArrayList<String> placelist;

    /**
     * One place: its display name and its coordinates kept as the raw "lat, lng" text, parsed only
     * when the place is picked.
     */
    public class PlacesObject {
        private String name = "";
        private String LatLng = "";

        public void setname(String name) {
            this.name = name;
        }

        public void setLatLng(String LatLng) {
            this.LatLng = LatLng;
        }

        public String getname() {
            return name;
        }

        public String getLatLng() {
            return LatLng;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_map);
        topLevelLayout = (RelativeLayout) findViewById(R.id.top_layout);
        // The call also records the first run and shows the overlay then, so the overlay is hidden
        // only on later runs.
        if (isNotTheFirstTime()) {
            topLevelLayout.setVisibility(View.INVISIBLE);
        }
        // The place list loads in the background while the map is set up; its results reach the
        // views only in onPostExecute on the UI thread.
        TasksInit taskinit = new TasksInit();
        taskinit.execute();

        Map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMap();

        // With no map, none of the marker, camera or location setup happens, but the search button
        // below is still wired.
        if (Map != null) {

            Map.clear();

            Map.setMyLocationEnabled(true);

            Map.setOnMarkerDragListener(this);

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();

            // With enabledOnly true, only a provider that is switched on is returned; empty
            // criteria accept any of them.
            String provider = locationManager.getBestProvider(criteria, true);

            // With every provider off there is no provider, so no fix and no updates.
            Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);

            // Fallback start at zoom 12, kept when there is no last known fix.
            LatLng loc = new LatLng(22.2712147, -97.862637);
            UserStartMarker = Map.addMarker(new MarkerOptions().position(loc)
                    .title("¡Aquí estoy!").icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_customer))
                    .draggable(true));

            Map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 12));

            if (location != null) {

                LatLng loc2 = new LatLng(location.getLatitude(), location.getLongitude());

                Map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc2, 15));

                UserStartMarker.setPosition(loc2);

                // With a fix shown, the my-location layer is turned off; with no fix it stays on.
                Map.setMyLocationEnabled(false);

                IsOnMyLocation = true;
            }

            if (provider != null) {
                // Asks for updates every 20000 ms with no minimum distance, but onLocationChanged
                // acts only while IsOnMyLocation is false.
                locationManager.requestLocationUpdates(provider, 20000, 0, this);
            }

            // Camera moves reach this anonymous listener, not the activity's empty onCameraChange.
            // Each move puts the marker back at the centre, so it always marks the point under the
            // middle of the screen.
            Map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition arg0) {
                    // capturamos las coordenadas de la posición de la cámara
                    centerOfMap = Map.getCameraPosition().target;
                    UserStartMarker.setPosition(centerOfMap);
                }
            });
           //mostramos el dialogo
            Map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Mostramos el dialogo.
                    // The geocoder may go to the network, so it runs off the UI thread.
                    new AsyncTask<Void, Void, List<Address>>() {
                        @Override
                        protected List<Address> doInBackground(Void... params) {
                            List<Address> addresses = null;
                            Geocoder geocoder = new Geocoder(Fm_map_Start.this, Locale.getDefault());
                            try {
                                // Asks for at most one result; any exception leaves addresses
                                // null, which leads to the fallback text below.
                                addresses = geocoder.getFromLocation(centerOfMap.latitude, centerOfMap.longitude, 1);
                            } catch (Exception e) { }
                            return addresses;
                        }

                        @Override
                        protected void onPostExecute(List<Address> addresses) {
                            String LocationData = "";
                            if (addresses != null && !addresses.isEmpty()) {
                                Address address = addresses.get(0);
                                // Joins the first result's feature name, locality, admin area and
                                // country with commas into text the user can edit.
                                LocationData = address.getFeatureName() + ", " + address.getLocality() + ", " + address.getAdminArea() + ", " + address.getCountryName();
                            } else {
                                LocationData = "No se pudo obtener la descripción de la dirección";
                            }

                            createCompleteDirectionDialogo(LocationData).show();
                        }
                    }.execute();

                    // Returning true consumes the tap, so the map's default marker-click handling
                    // does not run.
                    return true;
                }
            });
        }
        txtSearchPlace = (EditText) findViewById(R.id.txtSearchPlace);
        btnSearchPlace = (ImageButton) findViewById(R.id.btnSearchPlace);

        btnSearchPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TasksCompleteDirection task = new TasksCompleteDirection();
                task.execute();
            }
        });
    }

    /**
     * Only builds the dialog; the caller must show it.
     */
    public AlertDialog createInfoDialogo() {
        AlertDialog.Builder Infobuilder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.infosection_mapstart, null);

        Infobuilder.setView(v);
        // Create the AlertDialog object and return it
        return Infobuilder.create();

    }

    /**
     * The given text fills the editable field; the button, not the dialog, ends the activity.
     */
    public AlertDialog createCompleteDirectionDialogo(String GoogleDirectionRequest) {
        AlertDialog.Builder GoogleDirectionbuilder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.infosection_completedirection, null);

        GoogleDirectionbuilder.setView(v);
        txtinfo_text = (TextView) v.findViewById(R.id.txtinfo_text);
        txtinfo_text.setText("Por favor completa la dirección a donde te recogera la unidad.");

        txtCompleteDirection = (EditText) v.findViewById(R.id.txtCompleteDirection);
        txtCompleteDirection.setText(GoogleDirectionRequest);
        Button btnCompleteDirection = (Button) v.findViewById(R.id.btnCompleteDirection);
        btnCompleteDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // For a centre of 22.5, -97.9 and the text "Calle 1", the result is "1|22.5,
                // -97.9|Calle 1"; the coordinates are read when the button is pressed.
                returnIntent.putExtra("result", "1|" + centerOfMap.latitude + ", " + centerOfMap.longitude + "|" + txtCompleteDirection.getText());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // Create the AlertDialog object and return it
        return GoogleDirectionbuilder.create();

    }

    @Override
    public void onLocationChanged(Location location) {
        // Without a last known fix in onCreate, the first update moves the map once; later ones
        // leave the point that the user chooses.
        if (!IsOnMyLocation) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            LatLng latlng = new LatLng(lat, lng);
            // Goto myLocation
            Map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
            UserStartMarker.setPosition(latlng);
            IsOnMyLocation = true;
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onDestroy() {
        // Stops the updates requested in onCreate, so the location manager no longer calls back
        // into this destroyed activity.
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    //Obtenemos los lugares
    private class TasksInit extends
            AsyncTask<Void, Void, Void> {

        String text = "";

        @Override
        protected Void doInBackground(Void... params) {
            text = "";
            // Starts fresh lists on each run; they are handed to the adapter only after the
            // background work ends.
            HasAnError = false;
            place = new ArrayList<PlacesObject>();
            placelist = new ArrayList<String>();
            try {
                URL url = new URL("http://mapdata.example/Resources/Files/txt/Places.txt");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null ) {
                    try {
                        // Each line is expected as "name|lat, lng". For example, "Centro|22.25,
                        // -97.86" gives the name "Centro" and the coordinates "22.25, -97.86".
                        String[] Values = inputLine.split("\\|");
                        PlacesObject placepop = new PlacesObject();
                        placepop.setname(Values[0]);
                        placepop.setLatLng(Values[1]);
                        // A line with no '|' throws at Values[1] before either add, so it is
                        // dropped from both lists and they stay aligned.
                        place.add(placepop);
                        placelist.add(Values[0]);
                    } catch (Exception e) { }
                }
                in.close();
            } catch (Exception e) {
                HasAnError = true;
                ErrorDetails = e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (HasAnError) {
                Toast.makeText(Fm_map_Start.this, ErrorDetails, Toast.LENGTH_SHORT).show();
            } else {
                Spinner mySpinner = (Spinner) findViewById(R.id.spinner_Places);
                ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(Fm_map_Start.this,
                        android.R.layout.simple_spinner_dropdown_item, placelist);
                mySpinner.setAdapter(myAdapter);
                mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!IsTheFirstLoad) {
                            // Splits on the comma and trims each part, so "22.25, -97.86" gives
                            // 22.25 and -97.86; text that is not two comma-separated numbers
                            // throws here.
                            String[] ValLatLng = place.get(position).getLatLng().split("\\,");
                            double DblLat = Double.parseDouble(ValLatLng[0].trim());
                            double DblLng = Double.parseDouble(ValLatLng[1].trim());
                            LatLng loc = new LatLng(DblLat, DblLng);
                            Map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
                            UserStartMarker.setPosition(loc);
                        } else {
                            IsTheFirstLoad = false;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }
    }

    // Tarea asíncrona para obtener buscar direccion
    private class TasksCompleteDirection extends
            AsyncTask<Void, Void, Void> {
        /**
         * These fields carry the search outcome from doInBackground to onPostExecute.
         */
        boolean HasErrorSearch = false;
        String ErrorSearchDescription = "";
        double DblLat = 0;
        double DblLng = 0;
        String LocationData;
        @Override
        protected Void doInBackground(Void... params) {
            HasErrorSearch = false;
            List<Address> addresses = null;
            Geocoder geocoder = new Geocoder(Fm_map_Start.this, Locale.getDefault());
            try {
                // Looks up the trimmed search text and keeps at most one match; an exception or no
                // match both end in the error toast.
                addresses = geocoder.getFromLocationName(txtSearchPlace.getText().toString().trim(), 1);
            } catch (Exception e) { }
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                DblLat = address.getLatitude();
                DblLng = address.getLongitude();
            } else {
                LocationData = "No se pudo obtener la descripción de la dirección";
                HasErrorSearch = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (HasErrorSearch) {
                Toast.makeText(Fm_map_Start.this, LocationData, Toast.LENGTH_LONG).show();
            } else {
                // IsTheFirstLoad belongs to the spinner's first selection; a search always moves
                // the map.
                LatLng loc = new LatLng(DblLat, DblLng);
                Map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
                UserStartMarker.setPosition(loc);
            }
        }
    }

    /**
     * Attaches a listener that toasts the chosen item's text on each selection of spinner_Places.
     */
    public void addListenerOnSpinnerItemSelection() {
        spinner_Places.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                Toast.makeText(parent.getContext(),
                        "On Item Select : \n" + parent.getItemAtPosition(pos).toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Reads "RanBefore" from this activity's private preferences and returns the old value, so the
     * first call returns false. On that first call it stores true with a blocking commit and shows
     * the overlay until it is touched.
     */
    private boolean isNotTheFirstTime() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("RanBefore", false);
        if (!ranBefore) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("RanBefore", true);
            editor.commit();
            topLevelLayout.setVisibility(View.VISIBLE);
            topLevelLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    topLevelLayout.setVisibility(View.INVISIBLE);
                    // Returning false lets the touch carry on to other handlers after the overlay
                    // hides.
                    return false;
                }
            });
        }
        return ranBefore;
    }
}

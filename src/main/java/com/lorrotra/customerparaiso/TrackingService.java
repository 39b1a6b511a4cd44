/*
 * Follows one unit on a map by polling a SOAP service. onCreate reads the tracking code and unit
 * label from the launching Intent, adds a hidden marker and schedules a Timer that starts a
 * TasksInit task every 8 seconds. Each task calls CheckTrackingMode in the background, which
 * stores the reported coordinates or an error in shared fields. onPostExecute then moves and shows
 * the marker only when the position has changed. Leaving the screen cancels the timer, and
 * onDestroy opens fm_menu when the activity is finishing.
 */
package com.lorrotra.customerparaiso;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TrackingService extends FragmentActivity implements GoogleMap.OnMarkerDragListener {

	private GoogleMap Map;
	private LatLng centerOfMap;
	JSONArray jsonarray;
	JSONObject jsonobject;
	ArrayList<String> placelist;
	/**
	 * Cancelled by both the button handler and onDestroy. A cancelled Timer cannot be scheduled
	 * again, so polling resumes only in a new activity instance.
	 */
	private final Timer timerconexion= new Timer();
	
	private Marker UnitMarker;
	
	 private boolean HasAnError=false;
	 private String ErrorDetails="";
	
	 public String ParamTrackingCode="0";
	 public String ParamUnitInTransit="";
	 
	 /**
	  * Written by CheckTrackingMode on a background thread and read in onPostExecute. The
	  * AuxHistory pair keeps the last position drawn. Because all four start at 0, a first reply
	  * of exactly 0,0 is never drawn.
	  */
	 private double LatUnit=0;
	 private double LngUnit=0;
	 private double AuxHistoryLatUnit=0;
	 private double AuxHistoryLngUnit=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trackingservice);
		
		Button btntrackunit=(Button)findViewById(R.id.btntrackunit);
		
		 btntrackunit.setOnClickListener(new Button.OnClickListener()
         {
         public void onClick(View arg0) {
        	 // Stops polling before finishing. The second cancel in onDestroy then has no further
        	 // effect.
        	 timerconexion.cancel();
             timerconexion.purge();
             TrackingService.this.finish();
         }
        });
		 
		 
		 
		 Bundle extras = getIntent().getExtras();
		 // Both extras must be present, since getString returns null for a missing key and trim
		 // would then throw.
		 ParamTrackingCode=extras.getString("TrackingCode").trim();
		 ParamUnitInTransit=extras.getString("UnitInTransit").trim();
		
		/*
		 * Iniciamos el mapa
		 */
		Map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		if(Map!=null){
			Map.clear();
			
			//Posición por defecto: 22.2712147,-97.862637
			LatLng loc = new LatLng(22.2712147, -97.862637);		
			
			// The marker starts hidden at the default position and becomes visible only when the
			// first changed position arrives.
			UnitMarker = Map.addMarker(new MarkerOptions()
		        .position(loc)
		        .title(ParamUnitInTransit)
		        .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_icon)).visible(false)); 
			
		    Map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 13));
		}
		
		
		 //Timer para ejecutar el servicio
        timerconexion.schedule(new TimerTask() {           
            @Override
            public void run() {           	
            	// run executes on the Timer's own thread. A fresh task is created on each tick
            	// because an AsyncTask runs only once. The first run is immediate (delay 0) and
            	// the next ones follow every 8000 ms.
            	new TasksInit().execute("SetTrackingMode");
            }
        },0,8000); 
		
		 
		 
		
		 
	   
	   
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
	 
	 public void onCameraChange(CameraPosition cp) {
	 }

	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	        
	        // Stops polling so that no new task is started for a destroyed screen.
	        timerconexion.cancel();
	        timerconexion.purge();
	        
	        // Only when the user leaves; a rotation recreates this screen instead.
	        if (isFinishing()) {
	        	Intent i = new Intent(TrackingService.this, com.lorrotra.customerparaiso.fm_menu.class);
	        	startActivity(i);
	        }
	       
	    }
		
	 
	 
	 
	 
	 /******************************************************************************************************************************************
      * ******************************************************************************************************************************************
      * 
            										CLASE DE TAREAS EN SEGUNDO PLANO (ASYNCTASK) SERVICIOS WEB
       
      * ******************************************************************************************************************************************
      ******************************************************************************************************************************************
      **/	
	 public class TasksInit extends AsyncTask<String, Integer, String> {
		 
		 @Override
		 protected String doInBackground(String... methodArgs) {
			 
			 // Resets the shared flag before each poll so that an earlier failure does not hide a
			 // later good reply.
			 TrackingService.this.HasAnError=false;
			 
			 String Method=methodArgs[0];
			 if(Method.equals("SetTrackingMode")){
				 CheckTrackingMode(ParamTrackingCode);
			 }
			 
			 return Method;
		 }
		 
		 protected void onPostExecute(String Method) {
			 if(HasAnError){
		   		 // Every failed poll shows its own toast, so a lasting failure repeats it about
		   		 // every 8 seconds.
		   		 Toast.makeText(TrackingService.this, ErrorDetails, Toast.LENGTH_LONG).show();
		   	 }else{
		   		if(Method.equals("SetTrackingMode")){
		   			// Compares the doubles exactly against the last drawn position. A repeated
		   			// reply with the same values leaves the camera wherever the user has moved it.
		   			if(Map!=null && (AuxHistoryLatUnit!=LatUnit || AuxHistoryLngUnit!=LngUnit)){
		   				
		   				LatLng loctmp = new LatLng(LatUnit, LngUnit);
		   				UnitMarker.setPosition(loctmp);
		   				UnitMarker.setVisible(true);
		   				
		   				// Zoom 15, closer than the initial 13, is applied again on every change.
		   				Map.moveCamera(CameraUpdateFactory.newLatLngZoom(loctmp, 15));
		   				
		   				AuxHistoryLatUnit=LatUnit;
						AuxHistoryLngUnit=LngUnit;
		   			}
		   		}
		   	 }
		 }
	 }
	 /**************************************************************************************************/
	 /*************************************** FIN CLASES ASYNCTASK **************************************/
	 /****************************************************************************************************/
	 
	 public void CheckTrackingMode(String TrackingCode){
			// Sends the trimmed code to CheckTrackingCode and splits the reply on "|".
			// "OK|lat|lng" updates LatUnit and LngUnit, "0|message" sets the error, and any other
			// first field changes nothing. Each field is trimmed before it is compared or parsed.
			String SOAP_ACTION ="http://cabdispatch.example/WS/V3/CheckTrackingCode";
			String METHOD_NAME ="CheckTrackingCode";
			String NAMESPACE ="http://cabdispatch.example/WS/V3/";
			String URL ="https://cabdispatch.example/WS/V3/WS_Customer.asmx";
			
			 //Registro de variables
			 SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			 request.addProperty("TrackingCode", TrackingCode.trim());

			 //Objeto Envelope
			 SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			 soapEnvelope.dotNet=true;
			 soapEnvelope.setOutputSoapObject(request);
			 HttpTransportSE aht = new HttpTransportSE(URL);
			 
			//Obtenemos el resultado
			 try
			 {
			 //Hacemos la llamada
			 aht.call(SOAP_ACTION, soapEnvelope);
			
			 //Obtenemos el resultado
			 SoapPrimitive resultString = (SoapPrimitive)soapEnvelope.getResponse();
			 
			 //Separamos los valores devueltos
			 final String[] CustomerData=resultString.toString().split("\\|");
			 
			 if("0".equals(CustomerData[0].trim())){
				 HasAnError=true;
				 ErrorDetails=CustomerData[1].trim();
			 }else if("OK".equals(CustomerData[0].trim())){
				 HasAnError=false;
				 ErrorDetails="";
				
				 LatUnit = Double.parseDouble(CustomerData[1].trim());
				 LngUnit = Double.parseDouble(CustomerData[2].trim());
			 }
			}
			catch(Exception e)
			{
			 // Every exception, including a missing field or an unparsable number, gets the same
			 // connection message.
			 HasAnError=true;
			 ErrorDetails="Verifica que tu conexión este funcionando correctamente";
			 
			 e.getMessage();
			}
		}
	 
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onProviderDisabled(String provider) {
		
	}

}

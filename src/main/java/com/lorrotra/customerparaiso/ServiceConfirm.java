/*
 * Confirms a taxi request before it is sent. onCreate loads the customer id and the pending trip
 * from MyPreferences into the PREF_ fields, puts start and destination markers on the map and
 * fills the labels. Confirm runs StartTransaction off the UI thread, which fetches available units
 * near the start point, lets GoogleMapsDistances pick the closer ones, registers the service and
 * then assigns it to each chosen unit. Every step reports through the shared HasAnError and
 * ErrorDetails fields. onPostExecute reads them to either show an alert or save the new service
 * state and open ServiceInProcess. Cancel returns to fm_menu.
 */
package com.lorrotra.customerparaiso;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorrotra.customerparaiso.utilities.Alerts;
import com.lorrotra.customerparaiso.utilities.GoogleMapsDistances;
import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceConfirm extends FragmentActivity {
	private GoogleMap Map;
	private Marker UserStartMarker;
    private Marker UserDestinationMarker;
    
    private LinearLayout PricipalTable;
    
    private ProgressDialog pd;
    /**
     * Written by every SOAP helper and by StartTransaction. onPostExecute shows ErrorDetails in an
     * alert when it is true. doInBackground sets it back to false at the start of each run, so one
     * failed attempt does not block a retry.
     */
    private boolean HasAnError=false;
	private String ErrorDetails="";
	/**
	 * Counts the units for which SaveServices_TaxiDrivers got an exact "OK" reply.
	 * StartTransaction treats a count above zero as success for the assignment loop.
	 */
	public int TotalUnits=0;

	//Preferences
	 public String PREF_USERID="0";

	 /**
	  * Filled in onCreate from fixed positions 0 to 11 of the service preferences array. On
	  * success SendRequestToUnits overwrites the id, key and status, and onPostExecute writes all
	  * of them back.
	  */
	 public String PREF_SERVICEID="";
	 public String PREF_SERVICESTATUS="";
	 public String PREF_STARTDIRECTION="";
	 public String PREF_REFERENCE="";
	 public String PREF_DESTINATIONDIRECTION="";
	 public String PREF_STARTLAT="";
	 public String PREF_STARTLNG="";
	 public String PREF_DESTINATIONLAT="";
	 public String PREF_DESTINATIONLNG="";
	 public String PREF_SERVICECOST="";
	 public String PREF_SERVICEUNIT="";
	 public String PREF_SERVICEUNITNAME="";
	 /**
	  * Not read from preferences on this screen. It is set only from the third field of a
	  * successful SendRequestToUnits reply and then saved.
	  */
	 public String PREF_SERVICEKEY="";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serviceconfirm);
		
		/**************OBTENEMOS EL FONDO PRINCIPAL**************/
    	PricipalTable=(LinearLayout)findViewById(R.id.PricipalTable);
	    // The background image is repeated on both axes so it covers the layout at any size.
	    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fnd_apk1);
	    BitmapDrawable bitmapDrawable= new BitmapDrawable(bmp);
	    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    PricipalTable.setBackgroundDrawable(bitmapDrawable);
	    /**************OBTENEMOS EL FONDO PRINCIPAL**************/
		
	  //Variables de Preferencia
	    
		//Datos del usuario asignado (customer)
	     String[] UserStartTripPreferences;
	     UserStartTripPreferences = MyPreferences.GetPreferences(this);
	     // Only the first element of the user preferences, the customer id, is used here.
	     PREF_USERID=UserStartTripPreferences[0];
	     
	     //Datos del servicio
		     String[] ServicePreferences = MyPreferences.GetServicePreferences(this);
		     PREF_SERVICEID=ServicePreferences[0];
			 PREF_SERVICESTATUS=ServicePreferences[1];
			 PREF_STARTDIRECTION=ServicePreferences[2];
			 PREF_REFERENCE=ServicePreferences[3];
			 PREF_DESTINATIONDIRECTION=ServicePreferences[4];
			 PREF_STARTLAT=ServicePreferences[5];
			 PREF_STARTLNG=ServicePreferences[6];
			 PREF_DESTINATIONLAT=ServicePreferences[7];
			 PREF_DESTINATIONLNG=ServicePreferences[8];
			 PREF_SERVICECOST=ServicePreferences[9];
			 PREF_SERVICEUNIT=ServicePreferences[10];
			 PREF_SERVICEUNITNAME=ServicePreferences[11];
	    
		
		/*Iniciamos el mapa
		 */
		Map=((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		// When getMap gives null, the markers and camera are skipped but the labels and buttons
		// still work.
		if(Map!=null){
			Map.clear();
			
		    // The stored coordinates are strings and must parse as decimal numbers, for example
		    // "19.5" becomes 19.5.
		    Double PREF_STARTLAT_Dbl = Double.parseDouble(PREF_STARTLAT);
			Double PREF_STARTLNG_Dbl = Double.parseDouble(PREF_STARTLNG);
			UserStartMarker = Map.addMarker(new MarkerOptions()
		        .position(new LatLng(PREF_STARTLAT_Dbl, PREF_STARTLNG_Dbl))
		        .title("Origen: "+PREF_STARTDIRECTION)
		        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_customer)));
			
			  
			Double PREF_DESTINATIONLAT_Dbl = Double.parseDouble(PREF_DESTINATIONLAT);
			Double PPREF_DESTINATIONLNG_Dbl = Double.parseDouble(PREF_DESTINATIONLNG);
			UserDestinationMarker = Map.addMarker(new MarkerOptions()
		        .position(new LatLng(PREF_DESTINATIONLAT_Dbl, PPREF_DESTINATIONLNG_Dbl))
		        .title("Destino: "+PREF_DESTINATIONDIRECTION)
		        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_destination)));
		    
	        // Centers on the start point at zoom 13, so the destination marker can fall outside
	        // the first view.
	        Map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(PREF_STARTLAT_Dbl, PREF_STARTLNG_Dbl), 13));
		}
		
		TextView lblStartDirection=(TextView)findViewById(R.id.lblStartDirection);
		TextView lblReference=(TextView)findViewById(R.id.lblReference);
		TextView lblDestinationDirection=(TextView)findViewById(R.id.lblDestinationDirection);
		TextView lblServiceCost=(TextView)findViewById(R.id.lblServiceCost);
		
		lblStartDirection.setText("Origen: "+PREF_STARTDIRECTION);
		lblReference.setText("Referencia(s): "+PREF_REFERENCE);
		lblDestinationDirection.setText("Destino: "+PREF_DESTINATIONDIRECTION);
		lblServiceCost.setText("Costo del Servicio: $"+PREF_SERVICECOST);
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing before starting fm_menu keeps this screen off the back stack.
				Intent i = new Intent(ServiceConfirm.this,fm_menu.class);
				ServiceConfirm.this.finish();
				startActivity(i);
			}
			
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is built on each click because an AsyncTask instance can be executed
				// only once. The "SendServiceRequest" argument selects the branch in both
				// doInBackground and onPostExecute.
				StartTransaction task = new StartTransaction();
		        task.execute("SendServiceRequest");
			}
			
		});
		
		
	}
	
	/**
	 * Calls GetUnitPointsNow with the start coordinates and parses a reply of records split by
	 * "|", each holding two fields split by "_". Row i keeps the unit id in column 0 and the
	 * second field in column 1, so "7_a|9_b" gives {{"7","a"},{"9","b"}}. Any failure sets the
	 * shared error fields and returns null.
	 */
	private String[][] GetUnitPoints(String LatOrigen,String LngOrigen){
		String SOAP_ACTION ="http://cabdispatch.example/WS/V3/GetUnitPointsNow";
		String METHOD_NAME ="GetUnitPointsNow";
		String NAMESPACE ="http://cabdispatch.example/WS/V3/";
		String URL ="https://cabdispatch.example/WS/V3/WS_Customer.asmx";
		
		//Registro de variables

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("LatOrigen",LatOrigen);
		request.addProperty("LngOrigen",LngOrigen);
		String[][] UnitPoints = null;
		
		
		
		
		 SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		 // dotNet=true makes ksoap2 serialize the request in the style .NET web services expect.
		 soapEnvelope.dotNet=true;
		 soapEnvelope.setOutputSoapObject(request);
		 HttpTransportSE aht = new HttpTransportSE(URL);
		 
		
		 try
		 {
		 //Hacemos la llamada
		 aht.call(SOAP_ACTION, soapEnvelope);

		 //Obtenemos el resultado
		 SoapPrimitive resultString = (SoapPrimitive)soapEnvelope.getResponse();

		
		 //Separamos los valores devueltos
		 final String[] firstsplit=resultString.toString().split("\\|");
		 
		 // An empty reply still splits into one empty record, and its missing "_" field throws,
		 // which ends in null.
		 UnitPoints = new String[firstsplit.length][2];
		
		 
		 for(int i=0;i<=firstsplit.length-1;i++){
			 final String[] StringFirstSplit = firstsplit[i].split("\\_");
			 UnitPoints[i][0]=StringFirstSplit[0];
			 UnitPoints[i][1]=StringFirstSplit[1];
		 }
		
		}
		catch(Exception e)
		{
		 HasAnError=true;
		 ErrorDetails=e.getMessage();
		 UnitPoints = null;
		}
		
		
		return UnitPoints;
	}
	
	/**
	 * Registers the trip and also sends the current PREF_SERVICECOST. The reply is split on "|".
	 * "OK|id|key" stores the id and key in the PREF_ fields, sets status "1" and returns the id.
	 * "0|message" sets the error and returns "". Any other first field returns "" and leaves the
	 * error fields unchanged.
	 */
	public String SendRequestToUnits(String IdApkCustomer_Users,String CompleteDirection,String Referencia,String Latitude,String Longitude,String Destination,String LatitudeDestination,String LongitudeDestination){
		String SOAP_ACTION ="http://cabdispatch.example/WS/V3/SendRequestToUnits";
		String METHOD_NAME ="SendRequestToUnits";
		String NAMESPACE ="http://cabdispatch.example/WS/V3/";
		String URL ="https://cabdispatch.example/WS/V3/WS_Customer.asmx";
		String ResultStringID="";
		//Registro de variables
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("_IdApkCustomer_Users",IdApkCustomer_Users);
		request.addProperty("CompleteDirection",CompleteDirection);
		request.addProperty("Referencia",Referencia);
		request.addProperty("Latitude",Latitude);
		request.addProperty("Longitude",Longitude);
		request.addProperty("Destination",Destination);
		request.addProperty("LatitudeDestination",LatitudeDestination);
		request.addProperty("LongitudeDestination",LongitudeDestination);
		request.addProperty("ServiceCost",PREF_SERVICECOST);
		
		 //Objeto Envelope
		 SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		 soapEnvelope.dotNet=true;
		 soapEnvelope.setOutputSoapObject(request);
		 HttpTransportSE aht = new HttpTransportSE(URL);
		 
		 try
		 {
		 //Hacemos la llamada
		 aht.call(SOAP_ACTION, soapEnvelope);

		 //Obtenemos el resultado
		 SoapPrimitive resultString = (SoapPrimitive)soapEnvelope.getResponse();

		 //Separamos los valores devueltos
		 final String[] CustomerData=resultString.toString().split("\\|");
		 
		 // Both branches read CustomerData[1], so a reply with one field throws inside the try and
		 // is reported as an error.
		 if("0".equals(CustomerData[0])){
			 HasAnError=true;
			 ErrorDetails=CustomerData[1];
		 }else if("OK".equals(CustomerData[0])){
			 HasAnError=false;
			 ErrorDetails="";
			 ResultStringID=CustomerData[1];
			 
			 PREF_SERVICEID=CustomerData[1];
			 PREF_SERVICEKEY=CustomerData[2];
			 PREF_SERVICESTATUS="1";
		 }
		}
		catch(Exception e)
		{
		 HasAnError=true;
		 ErrorDetails=e.getMessage();
		 ResultStringID="";
		}
		return ResultStringID;
	}
	
	/**
	 * Assigns the registered service to one unit. Only an exact "OK" reply counts that unit in
	 * TotalUnits. Other replies are ignored, while exceptions set the shared error fields.
	 */
	public void SaveServices_TaxiDrivers(String _IdApkCustomer_Services,String _IdUnit){
		String SOAP_ACTION ="http://cabdispatch.example/WS/V3/SaveServices_TaxiDrivers";
		String METHOD_NAME ="SaveServices_TaxiDrivers";
		String NAMESPACE ="http://cabdispatch.example/WS/V3/";
		String URL ="https://cabdispatch.example/WS/V3/WS_Customer.asmx";
		
		//Registro de variables

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("_IdApkCustomer_Services",_IdApkCustomer_Services);
		request.addProperty("_IdUnit",_IdUnit);
		
		
		 SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		 soapEnvelope.dotNet=true;
		 soapEnvelope.setOutputSoapObject(request);
		 HttpTransportSE aht = new HttpTransportSE(URL);
		
		 try
		 {
		 //Hacemos la llamada
		 aht.call(SOAP_ACTION, soapEnvelope);
		 //Obtenemos el resultado
		 SoapPrimitive resultString = (SoapPrimitive)soapEnvelope.getResponse();

		 if("OK".equals(resultString.toString())){
			 TotalUnits++;
		 }
		}
		catch(Exception e)
		{
		 HasAnError=true;
		 ErrorDetails=e.getMessage();
		}
	}
	
	/**************************************************************************************************
     * *************************************************************************************************
     * 
     * 										CLASE DE TAREAS EN SEGUNDO PLANO (ASYNCTASK)
     *  
     * *************************************************************************************************
     **************************************************************************************************
     **/	
	public class StartTransaction extends AsyncTask<String, Integer, String> {
		
		
		@Override
		protected String doInBackground(String... methodArgs) {
			// Clears the error left by an earlier attempt. All the helpers called below write to
			// the same outer fields, so their state is checked right after each call.
			ServiceConfirm.this.HasAnError=false;
			String Method=methodArgs[0];
			
			try{
				if(Method.equals("SendServiceRequest")){
					//Obtenemos las unidades que se encuentran en disponibilidad cercanas al cliente
					String[][] UnitPoints = GetUnitPoints(PREF_STARTLAT,PREF_STARTLNG);
					// GetUnitPoints returns null for any network or parse failure. This message
					// then replaces whatever ErrorDetails it set.
					if(UnitPoints==null){
						HasAnError=true;
						ErrorDetails="Disculpa, por el momento no existen unidades que esten brindando servicio mediante la aplicación, intenta más tarde porfavor.";
					}else{
						String Points="";
				        for (int i = 0; i < UnitPoints.length; i++) 
				        {
				        	// Joins column 1 of every row with "|" and no trailing separator, so
				        	// rows with a, b and c give "a|b|c".
				        	Points=Points+(i+1 == UnitPoints.length ? UnitPoints[i][1] :UnitPoints[i][1]+"|");
				        }
						
				        //Obtenemos las unidades que se encuentran en disponibilidad cercanas al cliente
						String[][] ListUnitPoints = GoogleMapsDistances.getInstance().getCloserPoints(PREF_STARTLAT+","+PREF_STARTLNG,Points);
						
						// A null result is reported as the customer being too far from every unit.
						if(ListUnitPoints==null){
							HasAnError=true;
							ErrorDetails="Disculpa pero te encuentras muy lejos de nuestras unidades y no podemos brindarte el servicio, en caso de haber cometido un error en la dirección, realiza nuevamente la busqueda de tu posición.";			
						}else{
							//Registramos el servicio y obtenemos el idserviceapk
							String ResultStringID=SendRequestToUnits(PREF_USERID,PREF_STARTDIRECTION,PREF_REFERENCE,PREF_STARTLAT,PREF_STARTLNG,PREF_DESTINATIONDIRECTION,PREF_DESTINATIONLAT,PREF_DESTINATIONLNG);
							
							//Si se detecto la operación de insercción del servicio
							if(!ResultStringID.isEmpty()){
								// Column 1 of each returned row is parsed as a row index into
								// UnitPoints, so it must follow the order of the Points string
								// built above. For example, index 1 picks the unit id of the
								// second record.
								for (int j = 0; j < ListUnitPoints.length; j++) {
									int Index =Integer.parseInt(ListUnitPoints[j][1]);
									String IDUnit=UnitPoints[Index][0];
									SaveServices_TaxiDrivers(ResultStringID,IDUnit);
								}
								// The service is registered: once a unit has it, a unit that could not be
								// told is no failure.
								if(TotalUnits>0){
									HasAnError=false;
								}
							}
							
						}
					}
				}
			}catch(Exception e){
				// Any exception that escapes the helpers, such as an unparsable index from the
				// distance lookup, is replaced by one general message.
				HasAnError=true;
				ErrorDetails="Disculpa pero no hemos podido atender tu servicio, verifica que tus datos esten correctos y que tu conexión a internet este funcionando correctamente e intenta nuevamente";                    
			}
			// The method name is passed on so onPostExecute can choose the same branch.
			return Method;
		}
		
		@Override
		protected void onPreExecute() {
    			 // The dialog cannot be cancelled, which blocks the screen while the requests run.
    			 // onPostExecute and onCancelled dismiss it.
    			 pd = new ProgressDialog(ServiceConfirm.this);
	            pd.setTitle("Solicitando Unidades...");
	            pd.setMessage("Por favor, espera un momento tu servicio se esta registrando");
	            pd.setCancelable(false);
	            pd.setIndeterminate(true);
	            pd.show();
	      }
		
		@Override
		protected void onCancelled() {
			Toast.makeText(ServiceConfirm.this, "Proceso cancelado", Toast.LENGTH_SHORT).show();
			if(pd != null) {
	            pd.dismiss();
	        }
		}
		
		protected void onPostExecute(String Method) {
			if(HasAnError){
				Alerts.ShowAlertConfirm(ErrorDetails, "Log sistema prueba",ServiceConfirm.this);
			}else{
				if(Method.equals("SendServiceRequest")){
					// Persists the id, key and status set by SendRequestToUnits together with the
					// trip. The "0", "" and "-" arguments are fixed values.
					MyPreferences.saveServicePreferences(ServiceConfirm.this, PREF_SERVICEID, PREF_SERVICESTATUS, PREF_STARTDIRECTION, PREF_REFERENCE, PREF_DESTINATIONDIRECTION, PREF_STARTLAT, PREF_STARTLNG, PREF_DESTINATIONLAT, PREF_DESTINATIONLNG, PREF_SERVICECOST, "0", "", "-",PREF_SERVICEKEY);
					Intent i = new Intent(ServiceConfirm.this,com.lorrotra.customerparaiso.ServiceInProcess.class);
					ServiceConfirm.this.finish();
					startActivity(i);
				}
					
			}
			// The dialog is dismissed on both paths, after the alert or the screen change has been
			// started.
			if(pd != null) {
	            pd.dismiss();
	        }
		}



		  
	
		 
	 }
	/**************************************************************************************************/
    /******************************** FIN DE CLASE TAREAS PARALELAS ************************************/
    /***************************************************************************************************/

}

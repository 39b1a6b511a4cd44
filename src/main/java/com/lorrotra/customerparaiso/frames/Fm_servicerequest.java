/*
 * Collects a pickup and a destination for a ride, gets the driving distance between them, asks a
 * SOAP service for a price, and then opens the confirmation screen. The map picker activities
 * return the coordinates through onActivityResult into the public Service_* string fields, where
 * "0.0" means the point was never chosen. The cost button runs two tasks in a chain: GetData
 * checks the inputs and fetches the distance as JSON over HTTP, and its onPostExecute stores the
 * meters in Distance and starts StartTransaction. StartTransaction calls GetCostAndCheckGeofence
 * in the background and reports the outcome through the shared HasAnError and ErrorDetails fields.
 * On success it saves the trip to preferences and replaces the host activity with ServiceConfirm.
 */
package com.lorrotra.customerparaiso.frames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotra.customerparaiso.Fm_map_End;
import com.lorrotra.customerparaiso.Fm_map_Start;
import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.ServiceConfirm;
import com.lorrotra.customerparaiso.utilities.Alerts;
import com.lorrotra.customerparaiso.utilities.MyPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Fm_servicerequest extends Fragment {

	/**
	 * Taken from the inflated root view and used for every dialog, toast and intent, so it is only
	 * valid once onCreateView has run.
	 */
	private Context CurrentContext;
	private ImageButton btnInfoStart,btnInfoReference, btnInfoEnd, btnStart, btnEnd;
	private Button btnCostRequest;
	private EditText txtStart, txtreference,txtenddirection;
	/**
	 * Written on the background thread by StartTransaction and GetCostAndCheckGeofence and read
	 * afterwards in onPostExecute, so this pair is how the task reports its outcome.
	 */
	private boolean HasAnError = false;
	private String ErrorDetails = "";
	/**
	 * Created in StartTransaction.onPreExecute and dismissed in its onPostExecute or onCancelled.
	 */
	private ProgressDialog pd;
	
	//Definiciones relacionadas al Timer
	public java.util.Timer myTimer = new java.util.Timer();
	
	public long Service_ID;
	
	/**
	 * Set only when the SOAP reply starts with "OK", then saved with the trip.
	 */
	public String Service_Cost;
	
	/**
	 * Coordinates are kept as text exactly as the map picker returned them; GetData treats a
	 * trimmed "0.0" as a start point that was never picked.
	 */
	public String Service_StartLat = "0.0";
	public String Service_StartLng = "0.0";
	
	/**
	 * Same convention as the start point, checked after the start point in GetData.
	 */
	public String Service_DestinationLat = "0.0";
	public String Service_DestinationLng = "0.0";
	
	public int Service_IdUnit;
	
	public String UserLatitude = "";

	public String UserLongitude = "";
	
	/**
	 * Metres as text, taken from the distance JSON; stays "0" until a GetData run succeeds, and is
	 * sent as the SOAP Distance property.
	 */
	public String Distance = "0";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View rootView = inflater.inflate(R.layout.fm_servicerequest, container,
				false);
		
		//Aqui obtenemos el Contexto...
		CurrentContext = rootView.getContext();
		
		
		btnInfoStart = (ImageButton) rootView.findViewById(R.id.btnInfoStart);
		btnInfoReference = (ImageButton) rootView.findViewById(R.id.btnInfoReference);
		btnInfoEnd = (ImageButton) rootView.findViewById(R.id.btnInfoEnd);
		btnStart = (ImageButton) rootView.findViewById(R.id.btnStart);
		btnEnd = (ImageButton) rootView.findViewById(R.id.btnEnd);
		btnCostRequest = (Button) rootView.findViewById(R.id.btnCostRequest);
		txtStart = (EditText) rootView.findViewById(R.id.txtStart);
		txtreference = (EditText) rootView.findViewById(R.id.txtreference);
		txtenddirection = (EditText) rootView.findViewById(R.id.txtenddirection);
		
		//btnInfoStart
		btnInfoStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createInfoDialogo("Ingresa el lugar a donde el chofer debe ir a recogerte, y recuerda que es importante ingresar datos como la calle, n\u00famero y colonia.").show();
			}
		});
		
		//btnInfoReference
		btnInfoReference.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createInfoDialogo("Ingresa algun(os) comentarios que nos ayuden a encontrarte rapidamente. por ejemplo: camisa roja, cerca de una pared azul, dentro del estacionamiento.").show();
			}
		});
		//btnInfoEnd
		btnInfoEnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createInfoDialogo("Ingresa el lugar a donde quieres ir, y recuerda que es importante ingresar datos como la calle, n\u00famero y colonia.").show();
			}
		});
		
		//txtStart and btnStart
		txtStart.setOnClickListener(new OnClickListener() {
			// The text field and the map button open the same picker with request code 0;
			// onActivityResult tells start from destination by the prefix in the result, not by
			// the request code.
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CurrentContext, Fm_map_Start.class);
				startActivityForResult(i, 0);
			}
		});
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CurrentContext, Fm_map_Start.class);
				startActivityForResult(i, 0);
			}
		});
		
		//txtEnd
		txtenddirection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CurrentContext, Fm_map_End.class);
				startActivityForResult(i, 0);
			}
		});
		btnEnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CurrentContext, Fm_map_End.class);
				startActivityForResult(i, 0);
			}
		});
		
		//CostRequest
		btnCostRequest.setOnClickListener(new OnClickListener() {
			// Starts the chain: GetData checks the input and fetches the distance, then starts
			// StartTransaction.
			@Override
			public void onClick(View v) {
				GetData task = new GetData();
				task.execute();
				
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer once the fragment is destroyed; a cancelled Timer cannot be scheduled
		// again.
		myTimer.cancel();
	}
	
	//Cuando termina la ejecuccion del segundo activity...
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result is expected as "kind|lat,lng|address". For example, "1|19.4,-99.1|Calle 5"
		// puts "Calle 5" in txtStart and sets Service_StartLat to "19.4" and Service_StartLng to
		// "-99.1".
		if (resultCode != Activity.RESULT_CANCELED) {
			//Leemos datos
			String result = data.getExtras().getString("result");
			String[] resultData = result.split("\\|");
			
			// Kind "1" fills the start point and "2" the destination; any other kind is ignored.
			if("1".equals(resultData[0].trim())) {
				//Recibimos los datos que necesitamos
				String[] LatAndLng = resultData[1].split("\\,");
				//Settear los datos recibidos en el campo de texto
				txtStart.setText(resultData[2]);
				Service_StartLat = LatAndLng[0];
				Service_StartLng = LatAndLng[1];
			} else if ("2".equals(resultData[0].trim())) {
				//Recibimos los datos que necesitamos
				String[] LatAndLng = resultData[1].split("\\,");
				//Settear los datos recibidos en el campo de texto
				txtenddirection.setText(resultData[2]);
				Service_DestinationLat = LatAndLng[0];
				Service_DestinationLng = LatAndLng[1];
			}
		}
	}
	
	
	//Metodo para crear un dialogo...
	public AlertDialog createInfoDialogo(String InfoMessage){
		// Returns the dialog without showing it, so callers must call show().
		AlertDialog.Builder builder = new AlertDialog.Builder(CurrentContext);

		// Inflated with a null parent because the dialog hosts the view itself.
		View v = getActivity().getLayoutInflater().inflate(R.layout.infosection, null);
		builder.setView(v);
		TextView txtinfo_text = (TextView) v.findViewById(R.id.txtinfo_text);
		txtinfo_text.setText(InfoMessage);

		return builder.create();
	}
	
	//Leemos el webService
	public void GetCostAndCheckGeofence(String Distance){
		
		// SOAP_ACTION is NAMESPACE followed by METHOD_NAME; all four values must agree with the
		// service definition.
		String SOAP_ACTION = "http://fleet-dispatch.example/WS/V3/GetCostAndCheckGeofence";
		String METHOD_NAME = "GetCostAndCheckGeofence";
		String NAMESPACE = "http://fleet-dispatch.example/WS/V3/";
		String URL = "https://fleet-dispatch.example/WS/V3/WS_Customer.asmx";
		
		
		 
		 //Creamos el objeto a llamar
		 SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		 
		 //Propiedades
		 request.addProperty("Distance", Distance);
		 // The coordinates are sent untrimmed, exactly as stored, although GetData and the saved
		 // preferences use trimmed copies.
		 request.addProperty("Service_StartLat", Service_StartLat);
		 request.addProperty("Service_StartLng", Service_StartLng);
		 request.addProperty("Service_DestinationLat", Service_DestinationLat);
		 request.addProperty("Service_DestinationLng", Service_DestinationLng);
		 
		 
		 // A SOAP 1.1 envelope with the dotNet flag, so ksoap2 writes the parameters in the style
		 // ASP.NET services expect.
		 SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
 
		 //Settings. . .
		 soapEnvelope.dotNet = true;
		 soapEnvelope.setOutputSoapObject(request);
		 HttpTransportSE aht = new HttpTransportSE(URL);
		 
		  try {
			  //Llamado
			  aht.call(SOAP_ACTION, soapEnvelope);
 
			  //Settings
			  SoapPrimitive resultString = (SoapPrimitive)  soapEnvelope.getResponse();
			  // The reply is pipe-separated: "0|message" is an error and "OK|cost" a success. For
			  // example, "OK|85.50" sets Service_Cost to "85.50". Any other first field leaves
			  // both the flags and the cost unchanged.
			  String[] CustomerData = resultString.toString().split("\\|");
			   
			  if ("0".equals(CustomerData[0])) {
				  //Existe un error
				  HasAnError = true;
				  ErrorDetails = CustomerData[1];
			  } else {
				  if ("OK".equals(CustomerData[0])) {
					  //Es correcto el llamado
					  HasAnError = false;
					  ErrorDetails="";
					  Service_Cost = CustomerData[1];
				  }
			  }
			  
		   } catch (Exception e) {
			   // Network failures, a fault, a non-primitive reply or a short reply all end up here
			   // and become an error carrying the exception message.
			   HasAnError = true;
			   ErrorDetails = e.getMessage();
		   }
	}

	/**
	 * Runs the operation named in params[0] in the background and returns that name, so
	 * onPostExecute knows which follow-up to run. Only "GetCostAndCheckGeofence" is recognised.
	 */
	public class StartTransaction extends AsyncTask<String, Integer, String> {
        
        @Override
        protected String doInBackground(String... params) {
            // Reset at the start of every run, so a failure from an earlier attempt does not block
            // this one.
            HasAnError = false;
            //El nombre del Metodo...
            String Method = params[0];
            
            //Validamos...
            if (Method.equals("GetCostAndCheckGeofence")) {
            	try {
            		GetCostAndCheckGeofence(Distance);
            	} catch (Exception ex) {
            		HasAnError = true;
            		ErrorDetails = "Disculpa pero no hemos podido atender tu servicio, verifica que tus datos esten correctos y que tu conexi\u00f3n a internet este funcionando correctamente e intenta nuevamente";
            	}
            } 
            return Method;
        }
 
        @Override
        protected void onPreExecute() {
            // ---PRE Execute
        	pd = new ProgressDialog(CurrentContext);
            // A non-cancelable, indeterminate dialog blocks input while the quote is fetched.
            pd.setTitle("Cotizando tu recorrido...");
            pd.setMessage("Por favor, espera un momento");
            // here you can set ProgressBar to be indeterminate or no
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            // and then show it
            pd.show();
        }
 
        @Override
        protected void onCancelled() {
            // --End
            Toast.makeText(CurrentContext, "Proceso cancelado", Toast.LENGTH_SHORT).show();
             
            // Also dismisses the dialog when the task is cancelled, so it never stays on screen.
            if (pd != null) {
                pd.dismiss();
            }
        }
 
        @Override
        protected void onPostExecute(String Method) {
            // ---Post Execution End
        	if(HasAnError) {
        		Toast.makeText(CurrentContext, ErrorDetails,Toast.LENGTH_LONG).show();
        	} else {
        		
        		// A screen that the user already left starts nothing.
        		if (Method.equals("GetCostAndCheckGeofence") && getActivity() != null) {
        			// The trip is saved before navigating, using the trimmed addresses and
        			// coordinates together with the quoted cost, while the id and image fields get
        			// fixed values.
        			MyPreferences.saveServicePreferences(
    					CurrentContext, "0", "0", 
    					txtStart.getText().toString().trim(),
    					"".equals(txtreference.getText().toString().trim()) ? "" : txtreference.getText().toString().trim(),
    					txtenddirection.getText().toString().trim(), 
    					Service_StartLat.trim(), 
    					Service_StartLng.trim(), 
    					Service_DestinationLat.trim(), 
    					Service_DestinationLng.trim(), 
    					Service_Cost, 
    					"0", //ID
    					"",
    					"-",
    					"");// Default Images
        			//Ahora direccionamos
            		Intent i = new Intent(CurrentContext, ServiceConfirm.class);
            		// Finishing the host activity takes the request screen off the back stack, so
            		// pressing back from the confirmation does not return here.
            		getActivity().finish();
            		startActivity(i);
        		}
        	}
            // Runs on both the error path and the success path.
            if (pd != null) {
                pd.dismiss();
            }
        }
    }
    /**
     * Takes no parameters; it reads the fragment's fields directly and returns the parsed JSON or
     * null. Its own error flag keeps input problems apart from SOAP errors.
     */
    public class GetData extends AsyncTask<String , Void, JSONObject> {
    	private boolean HasAnErrorForDistance = false;
    	private String ErrorDetailsForDistance = ""; 
    	private String CompleteURL = "";
		  @Override
		  protected JSONObject doInBackground(String ... params) {
			  HasAnErrorForDistance = false;
			  // The checks run in order, start before destination, and the first one that fails
			  // sets the message. For example, a start point picked but an empty destination field
			  // gives the destination message.
			  if("".equals(txtStart.getText().toString().trim())) {
				  HasAnErrorForDistance = true;
	    		  ErrorDetailsForDistance = "La ruta o direcci\u00f3n del origen es incorrecta";
			  } else {
				  if ("0.0".equals(Service_StartLat.trim())) {
					  HasAnErrorForDistance = true;
					  ErrorDetailsForDistance = "La ruta o direcci\u00f3n del origen es incorrecta";
				  } else {
					  if ("0.0".equals(Service_StartLng.trim())) {
						  HasAnErrorForDistance = true;
		    			  ErrorDetailsForDistance = "La ruta o direcci\u00f3n del origen es incorrecta";
					  } else {
						  if ("".equals(txtenddirection.getText().toString().trim())) {
							  HasAnErrorForDistance = true;
		 		    		  ErrorDetailsForDistance = "La ruta o direcci\u00f3n del destino es incorrecta";
						  } else {
		    					if ("0.0".equals(Service_DestinationLat.trim())) {
			    					HasAnErrorForDistance = true;
				    				ErrorDetailsForDistance = "La ruta o direcci\u00f3n del destino es incorrecta";  		    						
		    					} else {
		    						if ("0.0".equals(Service_DestinationLng.trim())) {
		 		    					HasAnErrorForDistance = true;
		 			    				ErrorDetailsForDistance = "La ruta o direcci\u00f3n del destino es incorrecta";   		    							
		    						}
		    					}
		    				}
					  }
				  }
			  }
			  
			  
			// Returning null with the flag set means the input was rejected, and onPostExecute
			// shows that specific message.
			if (HasAnErrorForDistance) {
				return null;
			} else {
				
				//Colocamos la ruta
				CompleteURL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + Service_StartLat.trim() + "," + Service_StartLng.trim() + "&destinations=" + Service_DestinationLat.trim() + "," + Service_DestinationLng.trim() + "&language=es-MX";  
				
			    // The query uses the trimmed coordinates as "lat,lng" for one origin and one
			    // destination, with Mexican Spanish as the response language.
			    String queryResult = null;
				try {
				    try {
				    	// A failed request leaves queryResult null without setting the flag, so
				    	// onPostExecute shows the generic failure alert.
				    	queryResult = getRequest(CompleteURL);
				    } catch (Exception ex) {
				    	
				    }
				    
				    
				    if (queryResult == null) {
				    	return null;
				    } else {
				    	  
				    	     // A parse failure goes to the outer catch, which sets the flag and
				    	     // adds the exception message to the error text.
				    	     return (JSONObject) new JSONParser().parse(queryResult);
				    }
				    
				    
				  
				} catch(Exception e) {
					HasAnErrorForDistance = true;
					ErrorDetailsForDistance = ErrorDetailsForDistance + e.getMessage();
					return null;
				}
			
			}
			
			  
		 }
			
		  @Override
		  protected void onPostExecute(JSONObject result) {
		    super.onPostExecute(result);
		    
		    // There are three outcomes: an input or parse error with its own message, a null
		    // result with the generic message, or parsed JSON to read.
		    if (HasAnErrorForDistance) {
	    		Alerts.ShowAlertConfirm(ErrorDetailsForDistance,"Error",CurrentContext);
	    	} else {
	    		
	    		if (result == null) {
	    			//Se puede ejecutar una alerta
	    			Alerts.ShowAlertConfirm("Disculpa pero no hemos podido atender tu servicio, verifica que tus datos esten correctos y que tu conexi\u00f3n a internet este funcionando correctamente e intenta nuevamente", "Error", CurrentContext);
	    		} else {
	    			try {
	    				  
	    				// Follows rows[0].elements[0].distance.value, the distance in metres for
	    				// the only origin and destination pair. For example, a value of 12345 sets
	    				// Distance to "12345". A missing key, an empty array or an unexpected type
	    				// throws and lands in the catch below.
	    				String DistanceInMeters = ((JSONObject) ((JSONObject) ((JSONArray)((JSONObject) ((JSONArray) result.get("rows")).get(0)).get("elements")).get(0)).get("distance")).get("value").toString();
	    				Distance = DistanceInMeters;
	    				
	    				//StartService
	    				StartTransaction task = new StartTransaction();
	    				// StartTransaction is started only from here, so every quote uses the
	    				// distance just computed.
	    				task.execute("GetCostAndCheckGeofence");
	    				
	    			} catch(Exception exx) {
	    					exx.printStackTrace();
	    					Alerts.ShowAlertConfirm("Disculpa pero no hemos podido atender tu servicio, verifica que tus datos esten correctos y que tu conexi\u00f3n a internet este funcionando correctamente e intenta nuevamente", "Error", CurrentContext);
	    			}
	    		}
	    		
	    	}
		    
		   
		  }	
    }
    
    /**
     * Sends a plain GET and returns the body with its lines joined without separators, which is
     * harmless for JSON. Any status other than 200 returns null.
     */
    private String getRequest(String url) throws Exception {

	    URL obj = new URL(url);
	    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	    con.setRequestMethod("GET");
	    // Reading the status code sends the request; exceptions from it reach the caller.
	    int responseCode = con.getResponseCode();
	    if (responseCode == HttpURLConnection.HTTP_OK) { // success
	        BufferedReader in = new BufferedReader(new InputStreamReader(
	                con.getInputStream()));
	        String inputLine;
	        StringBuffer response = new StringBuffer();

	        while ((inputLine = in.readLine()) != null) {
	            response.append(inputLine);
	        }
	        
	        in.close();

	        
	        return response.toString();

	    } else {
	        return null;
	    }

	}
	
	
}

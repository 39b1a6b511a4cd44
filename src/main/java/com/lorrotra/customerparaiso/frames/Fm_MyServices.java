/*
 * Loads the signed-in user's past ride services from a SOAP web service, lists them, and lets a
 * tap on a row quote the same route again and continue to ServiceConfirm. onCreateView reads the
 * user id and starts StartTransaction, whose background step calls GeMyServices and whose UI step
 * hands the raw reply to SetServices to build Item rows. A tap copies that row's route into the
 * public Final* fields and runs ReSend, which validates them, gets the distance in meters from the
 * Google Distance Matrix API through getRequest, then calls GetCostAndCheckGeofence for the cost
 * before saving the trip to preferences. HasAnError and ErrorDetails are shared by every step:
 * each doInBackground clears the flag, the SOAP methods set it, and onPostExecute reads it to
 * choose between a toast and the next step.
 */
package com.lorrotra.customerparaiso.frames;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.ServiceConfirm;
import com.lorrotra.customerparaiso.utilities.Item;
import com.lorrotra.customerparaiso.utilities.MyAdapter;
import com.lorrotra.customerparaiso.utilities.MyPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Fm_MyServices extends Fragment {
    /**
     * Context of the inflated view, set in onCreateView before any task starts; toasts, dialogs,
     * the adapter and intents all use it.
     */
    private Context CurrentContext;

    private boolean HasAnError = false;
    private String ErrorDetails = "";

    private ListView ServicesList;

    /**
     * Taken from index 0 of MyPreferences.GetPreferences and sent as the UserID property.
     */
    private String PREF_USERID = "";
    /**
     * Raw service list from GeMyServices with the status field stripped; rows are separated by '¬'
     * and fields by '|', as SetServices expects.
     */
    private String RadioServices = "";

    /**
     * Route of the tapped row, copied in onItemClick with the display labels removed; ReSend
     * validates these fields and GetCostAndCheckGeofence sends the coordinates.
     */
    public String FinalStartDirection = "";
    public String FinalReference = "";
    public String FinalDestinationDirection = "";
    public String FinalStartLat = "";
    public String FinalDestinationLat = "";
    public String FinalDestinationLng = "";
    /**
     * Set only when GetCostAndCheckGeofence receives an "OK" status, then saved with the route in
     * ReSend.onPostExecute.
     */
    public String FinalServiceCost = "";
    public String FinalStartLng = "";

    /**
     * Shared by both tasks: each onPreExecute replaces it, and onPostExecute or onCancelled
     * dismisses it.
     */
    private ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fm_myservices, container,
                false);

        CurrentContext = rootView.getContext();

        ServicesList = (ListView) rootView.findViewById(R.id.ServiceList);

        String[] PrefValues = MyPreferences.GetPreferences(CurrentContext);
        PREF_USERID = PrefValues[0];

        // The SOAP call runs off the main thread, and the list is filled later in onPostExecute.
        StartTransaction taskinit = new StartTransaction();
        taskinit.execute("GeMyServices");

        return rootView;
    }

    /**
     * Runs on the background thread and never touches views. The reply is '|'-separated with a
     * status first: a first field other than "0" counts as success, so "1|a|b¬c|d" leaves
     * RadioServices as "a|b¬c|d". A "0" status copies the second field into ErrorDetails. An empty
     * reply or any exception sets HasAnError instead.
     */
    public void GeMyServices()
    {
        try
        {
            final String SOAP_ACTION = "http://rideservice.example/WS/V3/GeMyServices";
            final String METHOD_NAME = "GeMyServices";
            final String NAMESPACE = "http://rideservice.example/WS/V3/";
            final String URL = "https://rideservice.example/WS/V3/WS_Customer.asmx";

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            Request.addProperty("UserID", PREF_USERID);

            // SOAP 1.1 envelope
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            // dotNet makes ksoap2 encode the request the way an ASP.NET .asmx service expects.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE aht = new HttpTransportSE(URL);
            try {
                aht.call(SOAP_ACTION, soapEnvelope);

                // The single result is cast to a primitive string; a failed cast lands in the
                // inner catch like any other call error.
                SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
                if (!resultString.toString().trim().isEmpty()) {
                    String[] ServicesData = resultString.toString().split("\\|");
                    if (!"0".equals(ServicesData[0].trim())) {
                        // substring(2) drops the first two characters, which removes a
                        // one-character status and the '|' after it.
                        RadioServices = resultString.toString().substring(2).trim();
                    } else {
                        HasAnError = true;
                        ErrorDetails = ServicesData[1].trim();
                    }
                }
                else
                {
                    HasAnError = true;
                    ErrorDetails = "No se pudieron cargar los datos";
                }

            } catch (Exception e) {
                HasAnError = true;
                ErrorDetails = e.getMessage();

            }

        }
        catch (Exception ex)
        {
            HasAnError = true;
            ErrorDetails = ex.getMessage();
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. Each '¬' row splits on '|' into nine fields in
     * this order: date, origin, reference, origin lat, origin lng, destination, destination lat,
     * destination lng and unit. Text fields get display labels, while coordinates stay raw. If a
     * row has fewer than nine fields, an index exception falls to the catch, which shows a toast,
     * and no adapter is set.
     */
    public void SetServices(String RadioServices)
    {
        try
        {

            String[] RadioServicesSplit1 = RadioServices.split("\\¬");
            final ArrayList<Item> items = new ArrayList<Item>();

            for (int i= 0; i < RadioServicesSplit1.length; i++) {

                String[] RadioServicesSplit2 = RadioServicesSplit1[i].trim().split("\\|");
                String CreationDate = "Fecha: " + RadioServicesSplit2[0].trim();
                String CompleteDirection = "Origen: " + RadioServicesSplit2[1].trim();
                String Referencia = "Referencia: " + RadioServicesSplit2[2].trim();
                String Latitude = RadioServicesSplit2[3].trim();
                String Longitude = RadioServicesSplit2[4].trim();
                String Destination = "Destino: " + RadioServicesSplit2[5].trim();
                String DestinationLatitude = RadioServicesSplit2[6].trim();
                String DestinationLongitude = RadioServicesSplit2[7].trim();
                String NickName = "Unidad que atendió: " +RadioServicesSplit2[8].trim();

                items.add(
                        new Item(
                                CreationDate,
                                CompleteDirection,
                                Referencia,
                                Latitude,
                                Longitude,
                                Destination,
                                DestinationLatitude,
                                DestinationLongitude,
                                NickName));

            }

            // The adapter and the click listener share the same items list, so a clicked position
            // indexes it directly.
            MyAdapter adaptador = new MyAdapter(CurrentContext, items);
            ServicesList.setAdapter(adaptador);
            ServicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                    // Removing the labels added in SetServices gives back the raw text that ReSend
                    // checks and saves.
                    FinalStartDirection = items.get(position).getCompleteDirection().replace("Origen: ","");
                    FinalReference = items.get(position).getReferencia().replace("Referencia: ","");
                    FinalDestinationDirection = items.get(position).getDestination().replace("Destino: ","");
                    FinalStartLat = items.get(position).getLatitude();
                    FinalDestinationLat = items.get(position).getDestinationLatitude();
                    FinalDestinationLng = items.get(position).getDestinationLongitude();
                    FinalStartLng = items.get(position).getLongitude();

                    // A new task is created on every tap, because an AsyncTask instance can be
                    // executed only once.
                    ReSend taskReSend = new ReSend();
                    taskReSend.execute("GetCostAndCheckGeofenceAndSend");

                }
            });

        }
        catch(Exception ex)
        {
            HasAnError= true;
            ErrorDetails = ex.getMessage();
            Toast.makeText(CurrentContext, "No hemos podido consultar tus servicios. Por favor intenta nuevamente.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the list. onPreExecute shows a non-cancelable dialog, and doInBackground runs
     * GeMyServices only for the method name "GeMyServices". onPostExecute then shows a fixed toast
     * on error, without ErrorDetails, or otherwise calls SetServices, and dismisses the dialog.
     */
    public class StartTransaction extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... _Method) {
            // Clears any flag left by an earlier run before the call can set it again.
            HasAnError = false;


            String Method = _Method[0];

            if (Method.equals("GeMyServices"))
            {
                GeMyServices();
            }

            // The method name is passed through to onPostExecute, which uses it to pick the UI
            // step.
            return Method;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(CurrentContext);
            pd.setTitle("Cargando listado...");
            pd.setMessage("Por favor, espera un momento");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(CurrentContext, "Proceso cancelado",
                    Toast.LENGTH_SHORT).show();
            if (pd != null) {
                pd.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String Method) {
            if (HasAnError) {
                Toast.makeText(
                        CurrentContext,
                        "No hemos podido consultar tus servicios. Por favor intenta nuevamente.",
                        Toast.LENGTH_LONG).show();

            } else {
                if (Method.equals("GeMyServices"))
                {
                    SetServices(RadioServices);
                }
            }

            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    /**
     * Quotes the tapped route in three steps: it validates the Final* fields, fetches the
     * distance, then gets the cost. Each step runs only if the previous one left HasAnError false.
     * On success, onPostExecute saves everything and moves to ServiceConfirm; on failure, it shows
     * ErrorDetails.
     */
    public class ReSend extends AsyncTask<String, Integer, String> {
        private String CompleteURL = "";
        /**
         * Distance in meters as text, starting at "0" and replaced by distance.value from the JSON
         * reply.
         */
        public String Distance = "0";
        @Override
        protected String doInBackground(String... _Method) {
            HasAnError = false;

            String Method = _Method[0];
            // The checks stop at the first failure. An empty address, or a coordinate equal to
            // exactly "0.0", is rejected; other spellings of zero, such as "0", pass.
            if("".equals(FinalStartDirection.trim()))
            {
                HasAnError = true;
                ErrorDetails = "La ruta o dirección del origen es incorrecta";
            }
            else if("0.0".equals(FinalStartLat.trim()))
            {
                HasAnError = true;
                ErrorDetails = "La ruta o dirección del origen es incorrecta";
            }
            else if("0.0".equals(FinalStartLng.trim()))
            {
                HasAnError = true;
                ErrorDetails = "La ruta o dirección del origen es incorrecta";
            }
            else if("".equals(FinalDestinationDirection.trim()))
            {
                HasAnError = true;
                ErrorDetails = "La ruta o dirección del destino es incorrecta";
            }
            else if("0.0".equals(FinalDestinationLat.trim()))
            {
                HasAnError = true;
                ErrorDetails = "La ruta o dirección del destino es incorrecta";
            }
            else if("0.0".equals(FinalDestinationLng.trim()))
            {
                HasAnError = true;
                ErrorDetails = "La ruta o dirección del destino es incorrecta";
            }

            if(!HasAnError)
            {
                // Each pair is joined as "lat,lng", so origin 19.4 and -99.1 becomes
                // origins=19.4,-99.1.
                CompleteURL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + FinalStartLat.trim() + "," + FinalStartLng.trim() + "&destinations=" + FinalDestinationLat.trim() + "," + FinalDestinationLng.trim() + "&language=es-MX";

                String DistanceInMeters = "";

                JSONParser parser = new JSONParser();

                String queryResult = null;
                try {
                    // An exception here leaves queryResult null, just like a non-200 reply, so
                    // both give the generic message below.
                    try {
                        queryResult = getRequest(CompleteURL);
                    } catch (Exception e) {

                    }

                    if(queryResult == null)
                    {
                        HasAnError = true;
                        ErrorDetails = "Disculpa pero no hemos podido atender tu servicio, verifica que tus datos esten correctos y que tu conexión a internet este funcionando correctamente e intenta nuevamente";
                        return Method;
                    }
                    // The value is read from rows[0].elements[0].distance.value. A missing key or
                    // an empty array throws, and the catch below then adds the exception message
                    // to ErrorDetails.
                    JSONObject parsedObject = (JSONObject) parser.parse(queryResult);

                    JSONArray parsedArray = (JSONArray) parsedObject.get("rows");

                    JSONObject parsedArrayObject1 = (JSONObject) parsedArray.get(0);

                    JSONArray parsedArrayArray1 = (JSONArray) parsedArrayObject1.get("elements");

                    JSONObject parsedArrayArray1Object1 = (JSONObject) parsedArrayArray1.get(0);

                    JSONObject parsedArrayArray1Distances = (JSONObject) parsedArrayArray1Object1.get("distance");

                    DistanceInMeters = parsedArrayArray1Distances.get("value").toString();
                    Distance = DistanceInMeters;

                } catch (Exception e) {
                    HasAnError = true;
                    ErrorDetails += e.getMessage();
                }

                // The cost is requested only after a distance was found, and only for this method
                // name.
                if(!HasAnError && Method.equals("GetCostAndCheckGeofenceAndSend"))
                {
                    try
                    {
                        GetCostAndCheckGeofence(Distance);
                    }
                    catch(Exception ex)
                    {
                        HasAnError = true;
                        ErrorDetails = "Disculpa pero no hemos podido atender tu servicio, verifica que tus datos esten correctos y que tu conexión a internet este funcionando correctamente e intenta nuevamente";
                    }
                }
            }

            return Method;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(CurrentContext);
            pd.setTitle("Cotizando tu recorrido...");
            pd.setMessage("Por favor, espera un momento");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(CurrentContext, "Proceso cancelado",
                    Toast.LENGTH_SHORT).show();
            if (pd != null) {
                pd.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String Method) {
            // Unlike StartTransaction, this shows the specific ErrorDetails to the user.
            if (HasAnError) {
                Toast.makeText(CurrentContext, ErrorDetails,
                        Toast.LENGTH_LONG).show();

            } else {
                // A screen that the user already left starts nothing.
                if(Method.equals("GetCostAndCheckGeofenceAndSend") && getActivity() != null)
                {
                    // The route and the quoted cost are stored in preferences before
                    // ServiceConfirm starts, and the intent itself carries no extras. An empty
                    // reference is saved as "".
                    MyPreferences.saveServicePreferences(CurrentContext, "0", "0", FinalStartDirection.trim(), "".equals(FinalReference.trim()) ? "" : FinalReference.trim(), FinalDestinationDirection.trim(), FinalStartLat.trim(), FinalStartLng.trim(), FinalDestinationLat.trim(), FinalDestinationLng.trim(), FinalServiceCost.trim(), "0", "", "-", "");

                    Intent i = new Intent(CurrentContext, ServiceConfirm.class);
                    // Finishing the host activity removes this list from the back stack.
                    getActivity().finish();
                    startActivity(i);

                }

            }

            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    /**
     * Runs on ReSend's background thread and sends the distance with both coordinate pairs. The
     * reply is '|'-separated: "0|message" sets the error, while "OK|85.50" clears it and sets
     * FinalServiceCost to "85.50". Any other status changes nothing. Call errors are caught here
     * and set HasAnError with the exception message.
     */
    public void GetCostAndCheckGeofence(String Distance)
    {
        final String SOAP_ACTION = "http://rideservice.example/WS/V3/GetCostAndCheckGeofence";
        final String METHOD_NAME = "GetCostAndCheckGeofence";
        final String NAMESPACE = "http://rideservice.example/WS/V3/";
        final String URL = "https://rideservice.example/WS/V3/WS_Customer.asmx";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        Request.addProperty("Distance", Distance);
        Request.addProperty("Service_StartLat", FinalStartLat);
        Request.addProperty("Service_StartLng", FinalStartLng);
        Request.addProperty("Service_DestinationLat", FinalDestinationLat);
        Request.addProperty("Service_DestinationLng", FinalDestinationLng);

        // SOAP 1.1 envelope
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);

        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(Request);

        HttpTransportSE aht = new HttpTransportSE(URL);
        try {
            aht.call(SOAP_ACTION, soapEnvelope);

            SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();

            String[] CustomerData = resultString.toString().split("\\|");

            // The status is compared without trimming, unlike in GeMyServices.
            if ("0".equals(CustomerData[0]))
            {
                HasAnError = true;
                ErrorDetails = CustomerData[1];
            }
            else
            {
                if("OK".equals(CustomerData[0]))
                {
                    HasAnError = false;
                    ErrorDetails = "";
                    FinalServiceCost = CustomerData[1];

                }
            }

        } catch (Exception e) {
            HasAnError = true;
            ErrorDetails = e.getMessage();
        }
    }

    /**
     * Sends a plain GET and returns null for any status other than 200. Otherwise it returns the
     * body lines joined without newlines, which is enough for JSON. Connection errors are thrown
     * to the caller.
     */
    private String getRequest(String url) throws Exception {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        con.setRequestMethod("GET");


        int responseCode = con.getResponseCode();

        if(responseCode != HttpURLConnection.HTTP_OK)
        {
            return null;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }


}

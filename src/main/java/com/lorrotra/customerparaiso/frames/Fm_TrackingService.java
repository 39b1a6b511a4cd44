/*
 * Checks a tracking code typed by the user against the SOAP service and, when it is accepted,
 * opens TrackingService with that code and the unit in transit. The button starts
 * StartTransaction, whose background step reads the text field and calls CheckTrackingMode. That
 * method reports through the shared HasAnError, ErrorDetails and UnitInTransit fields, and
 * onPostExecute reads them to show a toast or launch the next activity.
 */
package com.lorrotra.customerparaiso.frames;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.TrackingService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Fm_TrackingService extends Fragment {
    private Context CurrentContext;

    private boolean HasAnError = false;

    private String ErrorDetails = "";

    private EditText txtTrackingCode;

    /**
     * Unit identifier from an "OK" reply, reset to "0" at the start of each run.
     */
    private String UnitInTransit = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fm_trackingservice, container,
                false);
        CurrentContext = rootView.getContext();

        txtTrackingCode = (EditText) rootView
                .findViewById(R.id.txtTrackingCode);


        Button btnSetTracking = (Button) rootView
                .findViewById(R.id.btnSetTracking);
        btnSetTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartTransaction taskinit = new StartTransaction();
                taskinit.execute("SetTrackingMode");
            }
        });
        return rootView;
    }

    /**
     * Runs on the background thread. The reply is '|'-separated: "0|message" sets the error, while
     * an "OK" status takes the fourth field as the unit, so "OK|a|b|U12" gives "U12". Any other
     * status leaves no error, and the unit stays "0". Any exception, including a reply with too
     * few fields, gives a fixed connection message.
     */
    public void CheckTrackingMode(String TrackingCode) {

        final String SOAP_ACTION = "http://rideservice.example/WS/V3/CheckTrackingCode";
        final String METHOD_NAME = "CheckTrackingCode";
        final String NAMESPACE = "http://rideservice.example/WS/V3/";
        final String URL = "https://rideservice.example/WS/V3/WS_Customer.asmx";

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

        Request.addProperty("TrackingCode", TrackingCode.trim());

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

            if ("0".equals(CustomerData[0].trim()))
            {
                HasAnError = true;
                ErrorDetails = CustomerData[1].trim();
            }
            else
            {
                if("OK".equals(CustomerData[0].trim()))
                {
                    HasAnError = false;
                    ErrorDetails = "";
                    UnitInTransit = CustomerData[3].trim();
                }
            }

        } catch (Exception e) {
            HasAnError = true;
            ErrorDetails = "Verifica que tu conexión este funcionando correctamente";
            e.getMessage();
        }
    }

    public class StartTransaction extends AsyncTask<String, Integer, String> {

        /**
         * Code sent to the service; it is reset to "0" on each run and then read from the text
         * field.
         */
        String TrackingCode = "0";

        @Override
        protected String doInBackground(String... _Method) {
            HasAnError = false;
            TrackingCode = "0";
            // The reset makes sure a run that ends without an "OK" reply never carries a previous
            // unit into the intent.
            UnitInTransit = "0";

            String Method = _Method[0];
            if (Method.equals("SetTrackingMode")) {

                TrackingCode = txtTrackingCode.getText().toString().trim();
                CheckTrackingMode(TrackingCode);
            }

            return Method;
        }

        @Override
        protected void onPostExecute(String Method) {
            if (HasAnError) {
                Toast.makeText(CurrentContext, ErrorDetails,
                        Toast.LENGTH_LONG).show();

            } else {
                // A screen that the user already left starts nothing.
                if (Method.equals("SetTrackingMode") && getActivity() != null) {

                    // Both extras go to TrackingService, and finishing the host first keeps back
                    // navigation from returning to this screen.
                    Intent i = new Intent(CurrentContext, TrackingService.class);
                    getActivity().finish();
                    i.putExtra("TrackingCode", TrackingCode);
                    i.putExtra("UnitInTransit",UnitInTransit);
                    startActivity(i);
                }
            }
        }
    }
}

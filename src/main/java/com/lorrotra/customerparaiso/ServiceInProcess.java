/*
 * Shows a ride request that is already in progress. It loads the stored service record from
 * preferences and draws pickup, destination and unit markers on a map. It lets the customer
 * cancel, complete, call or message the assigned unit. A timer fires every ten seconds and starts
 * a background task that either asks the server whether a unit has taken the service or, once a
 * unit id is known, fetches that unit's position and travel estimate. User actions run through a
 * second background task that calls one of the SOAP methods. The SOAP methods and both tasks share
 * only fields (the PREF_ values, HasAnError, ErrorDetails, the unit coordinates, GPSOK and
 * DistanceAndTime), which doInBackground writes on a worker thread and onPostExecute reads on the
 * UI thread.
 */
package com.lorrotra.customerparaiso;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceInProcess extends FragmentActivity {

    /**
     * Root layout that receives the tiled background image in onCreate.
     */
    private LinearLayout PricipalTable;
    public String  PREF_USERID = "0";
    /**
     * Single polling timer for the activity. It is cancelled in onDestroy and also the first time
     * a position error is reported; a cancelled java.util.Timer cannot be scheduled again, so
     * polling never resumes after that.
     */
    private final Timer timerconexion = new Timer();

    //SERVICE DATA
    public String PREF_SERVICEID = "";
    public String PREF_SERVICESTATUS = "";
    public String PREF_STARTDIRECTION = "";
    public String PREF_REFERENCE = "";
    public String PREF_DESTINATIONDIRECTION = "";
    public String PREF_STARTLAT = "";
    public String PREF_STARTLNG = "";
    public String PREF_DESTINATIONLAT = "";
    public String PREF_DESTINATIONLNG = "";
    public String PREF_SERVICECOST = "";
    /**
     * Unit id kept as text, where "0" means no unit is assigned yet. Several branches either
     * compare it with "0" or parse it as an int to decide whether the unit can be called, messaged
     * or polled for position.
     */
    public String PREF_SERVICEUNIT = "0";
    public String PREF_SERVICEUNITNAME = "";
    /**
     * The telephone is dialled only when it is longer than six characters, so this "-" default is
     * always refused by the call button.
     */
    public String PREF_SERVICEUNITTELEPHONE = "-";
    public String PREF_SERVICEKEY = "";
    /**
     * Error flag and message shared by every SOAP method and both tasks. Background code sets them
     * and onPostExecute decides from them whether to show ErrorDetails as a toast.
     */
    private boolean HasAnError = false;
    private String ErrorDetails = "";
    private GoogleMap Map;
    private Marker UnitMarker, UserStartMarker, UserDestinationMarker;
    /**
     * Last coordinates the server reported for the unit, written only by a successful
     * CheckUnitPosition.
     */
    private double LastUnitLat = 0.0;
    private double LastUnitLng = 0.0;
    /**
     * Coordinates last drawn on the map. onPostExecute compares them with LastUnitLat/Lng to skip
     * the redraw when the unit has not moved; starting at 0.0 makes the first real position count
     * as a change.
     */
    private double LastUnitLatHistoryAux = 0.0;
    private double LastUnitLngHistoryAux = 0.0;
    /**
     * True after a successful position read and false after a position error; it also drives the
     * unit marker's visibility.
     */
    private boolean GPSOK = false;
    /**
     * Set once the first position error has been shown, so that error toast appears at most once.
     */
    private boolean GPSOKChecked = false;
    /**
     * Number of "unit arriving" alerts already played; it is capped at three and never reset.
     */
    private int ShowAlertUnitArriving = 0;
    private ScrollView LL_Section1;
    private LinearLayout LL_Section2;
    private EditText txtCancelReason;
    private TextView lblUnitDistance, lblUnitName, lblTrackerCode;
    /**
     * Route estimate from GoogleMapsDistances, read in onPostExecute as a distance in metres and
     * whole minutes separated by "|". It is empty when the lookup failed.
     */
    public String DistanceAndTime = "";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serviceinprocess);
        this.PricipalTable = (LinearLayout) findViewById(R.id.PricipalTable);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fnd_apk1);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        PricipalTable.setBackgroundDrawable(bitmapDrawable);

        // The array is read at fixed positions 0 to 13, which must match the argument order passed
        // to saveServicePreferences in both tasks; a shorter array would throw here.
        String [] PrefServiceValues = MyPreferences.GetServicePreferences(this);
        PREF_SERVICEID = PrefServiceValues[0].trim();
        PREF_SERVICESTATUS = PrefServiceValues[1].trim();
        PREF_STARTDIRECTION = PrefServiceValues[2].trim();
        PREF_REFERENCE = PrefServiceValues[3].trim();
        PREF_DESTINATIONDIRECTION = PrefServiceValues[4].trim();
        PREF_STARTLAT = PrefServiceValues[5].trim();
        PREF_STARTLNG = PrefServiceValues[6].trim();
        PREF_DESTINATIONLAT = PrefServiceValues[7].trim();
        PREF_DESTINATIONLNG = PrefServiceValues[8].trim();
        PREF_SERVICECOST = PrefServiceValues[9].trim();
        PREF_SERVICEUNIT = PrefServiceValues[10].trim();
        PREF_SERVICEUNITNAME = PrefServiceValues[11].trim();
        PREF_SERVICEUNITTELEPHONE = PrefServiceValues[12].trim();
        PREF_SERVICEKEY = PrefServiceValues[13].trim();

        // Marker setup is skipped when getMap yields null, and the later marker updates also check
        // Map before touching it.
        Map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        if (Map != null) {
            Map.clear();
            // parseDouble throws on an empty or non-numeric stored coordinate, which would fail
            // onCreate. The cleared record stores "0.0" for coordinates, so it still parses.
            Double PREF_STARTLAT_Dbl = Double.parseDouble(PREF_STARTLAT);
            Double PREF_STARTLNG_Dbl = Double.parseDouble(PREF_STARTLNG);
            UserStartMarker = Map.addMarker(new MarkerOptions().position(new LatLng(PREF_STARTLAT_Dbl, PREF_STARTLNG_Dbl))
                    .title("Origen: " + PREF_STARTDIRECTION)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_customer)));
            // The unit marker starts at the pickup point and stays hidden, because GPSOK is still
            // false here; it only becomes visible after the first good position.
            UnitMarker = Map.addMarker(new MarkerOptions().position(new LatLng(PREF_STARTLAT_Dbl, PREF_STARTLNG_Dbl))
                    .title("Unidad")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_icon)));
            UnitMarker.setVisible(GPSOK);
            Double PREF_DESTINATIONLAT_Dbl = Double.parseDouble(PREF_DESTINATIONLAT);
            Double PPREF_DESTINATIONLNG_Dbl = Double.parseDouble(PREF_DESTINATIONLNG);
            UserDestinationMarker = Map.addMarker(new MarkerOptions().position(new LatLng(PREF_DESTINATIONLAT_Dbl, PPREF_DESTINATIONLNG_Dbl))
                    .title("Destino: " + PREF_DESTINATIONDIRECTION)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_destination)));
            // Initial view is centred on the pickup point at zoom 13; the unit view later uses the
            // closer zoom 15.
            Map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(PREF_STARTLAT_Dbl, PREF_STARTLNG_Dbl), 13));
        }

        LL_Section1 = (ScrollView) findViewById(R.id.LL_Section1);
        LL_Section2 = (LinearLayout) findViewById(R.id.LL_Section2);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnServiceComplete = (Button) findViewById(R.id.btnServiceComplete);
        Button btnUnitMonitor = (Button) findViewById(R.id.btnUnitMonitor);
        Button btnMyService = (Button) findViewById(R.id.btnMyService);
        Button btnCall = (Button) findViewById(R.id.btnCall);
        Button btnMessage = (Button) findViewById(R.id.btnMessage);

        TextView lblStartDirection = (TextView) findViewById(R.id.lblStartDirection);
        TextView lblReference = (TextView) findViewById(R.id.lblReference);
        TextView lblDestinationDirection = (TextView) findViewById(R.id.lblDestinationDirection);
        TextView lblServiceCost = (TextView) findViewById(R.id.lblServiceCost);
        lblUnitDistance = (TextView) findViewById(R.id.lblUnitDistance);
        lblUnitName  = (TextView) findViewById(R.id.lblUnitName);
        lblTrackerCode  = (TextView) findViewById(R.id.lblTrackerCode);
        // parseInt throws if the stored unit id is not an integer; the cleared record stores "0",
        // which parses and skips the label.
        if(Integer.parseInt(PREF_SERVICEUNIT) > 0){
            lblUnitName.setText("Unidad: " + PREF_SERVICEUNITNAME + " en camino");
        }
        lblTrackerCode.setText(PREF_SERVICEKEY);
        lblStartDirection.setText("Origen: " + PREF_STARTDIRECTION);
        lblReference.setText("Referencia(s): " + PREF_REFERENCE);
        lblDestinationDirection.setText("Destino: " + PREF_DESTINATIONDIRECTION);
        lblServiceCost.setText("Costo del Servicio: $" + PREF_SERVICECOST);

        // The two sections are toggled so that exactly one of them is visible: unit monitoring
        // here, service details on the button below.
        btnUnitMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_Section1.setVisibility(View.GONE);
                LL_Section2.setVisibility(View.VISIBLE);
            }
        });
        btnMyService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_Section1.setVisibility(View.VISIBLE);
                LL_Section2.setVisibility(View.GONE);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertCancelConfirm().show();
            }
        });

        btnServiceComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is built on every click because an AsyncTask instance can be executed
                // only once.
                StartTransaction task = new StartTransaction();
                task.execute("ServiceComplete");
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // PREF_SERVICEUNIT is updated by the background poll, so this check reflects the
                // latest unit assignment rather than the value at startup.
                if(Integer.parseInt(PREF_SERVICEUNIT) > 0) {
                    createMessageDialog().show();
                } else {
                    Toast.makeText(getBaseContext(), "El servicio esta esperando a ser atendido por una unidad", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(Integer.parseInt(PREF_SERVICEUNIT) > 0) {
                        // Numbers of six characters or fewer, including the "-" default, are
                        // refused before any call intent is built.
                        if(PREF_SERVICEUNITTELEPHONE.trim().length() > 6) {
                            Uri numero = Uri.parse("tel:" + PREF_SERVICEUNITTELEPHONE.trim());
                            // ACTION_CALL dials directly rather than opening the dialer; only a
                            // missing handler activity is caught below.
                            Intent intent = new Intent(Intent.ACTION_CALL, numero);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getBaseContext(), "Disculpa los datos del teléfono del taxista son incorrectos", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "El servicio esta esperando a ser atendido por una unidad", Toast.LENGTH_SHORT).show();
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getBaseContext(), "Disculpa no hemos podido establecer la llamada", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The first poll runs at once and then every 10000 ms, that is every ten seconds, each
        // time with a fresh task.
        timerconexion.schedule(new TimerTask() {
            @Override
            public void run() {
                ExecBackgroundTask task = new ExecBackgroundTask();
                task.execute("CheckUnit");
            }
        }, 0, 10000);
    }

    /**
     * Builds, but does not show, a dialog of five preset messages. Each button sends its fixed
     * text through its own StartTransaction and then hides the dialog.
     */
    public AlertDialog createMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.message, null);
        builder.setView(v);
        // Declared final so the click listeners below can hide this dialog.
        final AlertDialog dialogresult = builder.create();


        Button btn_msg_1 = (Button) v.findViewById(R.id.btn_msg_1);
        Button btn_msg_2 = (Button) v.findViewById(R.id.btn_msg_2);
        Button btn_msg_3 = (Button) v.findViewById(R.id.btn_msg_3);
        Button btn_msg_4 = (Button) v.findViewById(R.id.btn_msg_4);
        Button btn_msg_5 = (Button) v.findViewById(R.id.btn_msg_5);

        btn_msg_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartTransaction task = new StartTransaction();
                task.execute("SendMessage", "¿Ya viene en camino?");
                dialogresult.hide();
            }
        });
        btn_msg_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartTransaction task = new StartTransaction();
                task.execute("SendMessage", "¡No lo veo!");
                dialogresult.hide();
            }
        });
        btn_msg_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartTransaction task = new StartTransaction();
                task.execute("SendMessage", "¡Ya lo vi!");
                dialogresult.hide();
            }
        });
        btn_msg_4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartTransaction task = new StartTransaction();
                task.execute("SendMessage", "¡Por favor no tarde!");
                dialogresult.hide();
            }
        });

        btn_msg_5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartTransaction task = new StartTransaction();
                task.execute("SendMessage", "Esta bien");
                dialogresult.hide();
            }
        });

        return dialogresult;
    }

    /**
     * Stopping the timer here means no new poll starts after the activity is gone, but a task that
     * is already running still finishes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timerconexion.cancel();
        timerconexion.purge();
    }

    /**
     * Builds the cancel dialog. The reason field is kept in txtCancelReason so the click handler
     * reads its text at click time; StartTransaction rejects reasons shorter than 15 characters
     * before any server call.
     */
    public AlertDialog AlertCancelConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.cancelconfirm, null);
        builder.setView(v);
        txtCancelReason = (EditText) v.findViewById(R.id.txtCancelReason);
        Button btnCancelService = (Button) v.findViewById(R.id.btnCancelService);
        btnCancelService.setText("CANCELAR AHORA");
        btnCancelService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartTransaction task = new StartTransaction();
                task.execute("CancelService", txtCancelReason.getText().toString().trim());
            }
        });
        return builder.create();

    }
    //****************************************************************************************************************
    // WEB SERVICES
    //****************************************************************************************************************

    public void CheckUnit(String _Id_ApkCustomer_Services) {
        // Asks the server whether a unit has taken the service; the reply is pipe-separated text.
        // A first field of "0" means an error with its message in field 1, and "1" means a unit is
        // assigned, with its id, name and telephone in fields 1 to 3. For example, "1|12|N|T" sets
        // the unit id to 12, the name to N and the telephone to T. Any other first field leaves
        // every field unchanged.
        final String SOAP_ACTION = "http://ridebooking.example/WS/V3/CheckServiceUnit";
        final String METHOD_NAME = "CheckServiceUnit";
        final String NAMESPACE = "http://ridebooking.example/WS/V3/";
        final String URL = "https://ridebooking.example/WS/V3/WS_Customer.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("_Id_ApkCustomer_Services", _Id_ApkCustomer_Services);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 serialise the request in the form an ASP.NET .asmx service expects.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE aht = new HttpTransportSE(URL);

        try {
            // Blocking network call, which is why these SOAP methods are only invoked from the
            // tasks' doInBackground.
            aht.call(SOAP_ACTION, soapEnvelope);
            // If the response is not a primitive, the cast throws, and the catch below reports the
            // exception's message as the error text.
            SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
            String[] CustomerData = resultString.toString().split("\\|");
            if ("0".equals(CustomerData[0])) {
                HasAnError = true;
                ErrorDetails = CustomerData[1];
            } else if ("1".equals(CustomerData[0])) {
                HasAnError = false;
                ErrorDetails = "";
                PREF_SERVICEUNIT = CustomerData[1];
                PREF_SERVICEUNITNAME = CustomerData[2];
                PREF_SERVICEUNITTELEPHONE = CustomerData[3];

            }
        } catch (Exception e) {
            HasAnError = true;
            ErrorDetails = e.getMessage();
        }
    }

    /**
     * Reads the assigned unit's position. A reply of "1|lat|lng" stores the coordinates and sets
     * GPSOK; "-1|message" records an error and clears GPSOK; any other first field returns without
     * changing anything. After a success it asks GoogleMapsDistances for a route from the unit to
     * the pickup point, and a failure there only blanks DistanceAndTime without raising the error
     * flag.
     */
    public void CheckUnitPosition() {
        final String SOAP_ACTION = "http://ridebooking.example/WS/V3/CheckUnitPosition";
        final String METHOD_NAME = "CheckUnitPosition";
        final String NAMESPACE = "http://ridebooking.example/WS/V3/";
        final String URL = "https://ridebooking.example/WS/V3/WS_Customer.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("_IdUnit", PREF_SERVICEUNIT);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE aht = new HttpTransportSE(URL);

        try {
            aht.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
            String[] Data = resultString.toString().split("\\|");
            // The status field is trimmed here before comparing, unlike in the other SOAP methods.
            if ("1".equals(Data[0].trim())) {
                HasAnError = false;
                ErrorDetails = "";
                LastUnitLat = Double.parseDouble(Data[1].trim());
                LastUnitLng = Double.parseDouble(Data[2].trim());
                GPSOK = true;
            } else if ("-1".equals(Data[0].trim())) {
                //POSITION ERROR DETAILS
                HasAnError = true;
                ErrorDetails = Data[1].trim();
                GPSOK = false;
                return;
            } else {
                // Unknown status: HasAnError, GPSOK and the coordinates keep their previous
                // values, and no distance is requested.
                return;
            }
        } catch (Exception e) {
            //ERROR
            HasAnError = true;
            ErrorDetails = e.getMessage();
            GPSOK = false;
            return;
        }
        try {
            String StartLatAndLng = PREF_STARTLAT + "," + PREF_STARTLNG;
            // The unit position is passed as the first point and the pickup as the second, so the
            // estimate runs from the unit to the customer.
            String EndLatAndLng = String.valueOf(LastUnitLat) + "," + String.valueOf(LastUnitLng);
            DistanceAndTime = GoogleMapsDistances.getInstance().getDistanceAndTimeFromPointToPoint(EndLatAndLng, StartLatAndLng);
        } catch (Exception _ex) {
            DistanceAndTime = "";
        }

    }

    /**
     * Sends the cancellation with its reason. "0|message" marks an error; "OK" or any other first
     * field leaves HasAnError false, since StartTransaction cleared it before the call, so
     * onPostExecute treats such a reply as success.
     */
    public void CancelService(String _Id_ApkCustomer_Services, String Reason) {
        final String SOAP_ACTION = "http://ridebooking.example/WS/V3/CancelService";
        final String METHOD_NAME = "CancelService";
        final String NAMESPACE = "http://ridebooking.example/WS/V3/";
        final String URL = "https://ridebooking.example/WS/V3/WS_Customer.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("_Id_ApkCustomer_Services", _Id_ApkCustomer_Services);
        request.addProperty("Reason", Reason);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE aht = new HttpTransportSE(URL);

        try {
            aht.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
            String[] CustomerData = resultString.toString().split("\\|");
            if ("0".equals(CustomerData[0])) {
                HasAnError = true;
                ErrorDetails = CustomerData[1];
            } else if ("OK".equals(CustomerData[0])) {
                HasAnError = false;
                ErrorDetails = "";
            }
        } catch (Exception e) {
            HasAnError = true;
            ErrorDetails = e.getMessage();
        }
    }

    /**
     * Same request and reply handling as CancelService, but it reports the service as finished and
     * sends no reason.
     */
    public void ServiceComplete(String _Id_ApkCustomer_Services) {
        final String SOAP_ACTION = "http://ridebooking.example/WS/V3/ServiceComplete";
        final String METHOD_NAME = "ServiceComplete";
        final String NAMESPACE = "http://ridebooking.example/WS/V3/";
        final String URL = "https://ridebooking.example/WS/V3/WS_Customer.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("_Id_ApkCustomer_Services", _Id_ApkCustomer_Services);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE aht = new HttpTransportSE(URL);

        try {
            aht.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
            String[] CustomerData = resultString.toString().split("\\|");
            if ("0".equals(CustomerData[0])) {
                HasAnError = true;
                ErrorDetails = CustomerData[1];
            } else if ("OK".equals(CustomerData[0])) {
                HasAnError = false;
                ErrorDetails = "";
            }
        } catch (Exception e) {
            HasAnError = true;
            ErrorDetails = e.getMessage();
        }
    }

    /**
     * Posts a customer message to the driver-side endpoint, tagged with "1" as a client message
     * and keyed by the service id. An empty reply or a first field other than "OK" is an error,
     * and any exception is replaced by a fixed connection message instead of the exception text.
     */
    private void SendMessage(String MyMessage) {
        final String SOAP_ACTION = "http://ridebooking.example/WS/V3/SendMessage";
        final String METHOD_NAME = "SendMessage";
        final String NAMESPACE = "http://ridebooking.example/WS/V3/";
        final String URL = "https://ridebooking.example/WS/V3/WS_TaxiDriver.asmx";
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("_IdApkCustomer_Services", PREF_SERVICEID);
        request.addProperty("Message", MyMessage);
        request.addProperty("_IsClientMessage", "1");

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE aht = new HttpTransportSE(URL);

        try {
            aht.call(SOAP_ACTION, soapEnvelope);
            SoapPrimitive resultString = (SoapPrimitive) soapEnvelope.getResponse();
            if (!resultString.toString().trim().isEmpty()) {
                String[] Data = resultString.toString().split("\\|");
                if ("OK".equals(Data[0].trim())) {
                    //DATA RECEIVED
                } else {
                    //ERROR
                    HasAnError = true;
                    // A non-OK reply without a second field throws here and ends in the catch,
                    // which shows the connection message.
                    ErrorDetails = Data[1].trim();
                }
            } else {
                //COULDN'T GET DATA FROM SERVER
                HasAnError = true;
                ErrorDetails = "No se pudieron consultar los datos";
            }
        } catch (Exception e) {
            HasAnError = true;
            ErrorDetails = "Verifica tu conexión de internet";
        }
    }

    //****************************************************************************************************************
    // ASYNC TASKS
    //****************************************************************************************************************
    private class ExecBackgroundTask extends AsyncTask< String, Integer, String>
    {
        @Override
        protected String doInBackground(String... _Method) {
            String Method = _Method[0];
            if(Method.equals("CheckUnit")) {
                // Once CheckUnit has stored a nonzero unit id, later polls switch to position
                // checks. For example, a poll with unit "0" runs CheckUnit and returns
                // "CheckUnit"; if that poll stored unit 12, the next poll runs CheckUnitPosition.
                if (!"0".equals(PREF_SERVICEUNIT.trim())) {
                    CheckUnitPosition();
                    Method = "CheckUnitPosition";
                } else {
                    CheckUnit(PREF_SERVICEID);
                }
            }
            return Method;
        }

        @Override
        protected void onPostExecute(String Method) {
            // A failed position check still reaches its branch below, which reports it once.
            if (!HasAnError || Method.equals("CheckUnitPosition")) {
                // Only reached when there is no error or when this is a position check.
                if(Method.equals("CheckUnit")) {
                    // A unit has just been assigned. The record is saved so a restarted activity
                    // starts with the unit known, and the confirmation is shown. This happens on
                    // one poll only, because the next poll takes the position branch.
                    if (!"0".equals(PREF_SERVICEUNIT.trim())) {
                        MyPreferences.saveServicePreferences(ServiceInProcess.this, PREF_SERVICEID, PREF_SERVICESTATUS,
                                PREF_STARTDIRECTION, PREF_REFERENCE, PREF_DESTINATIONDIRECTION,
                                PREF_STARTLAT, PREF_STARTLNG, PREF_DESTINATIONLAT, PREF_DESTINATIONLNG,
                                PREF_SERVICECOST, PREF_SERVICEUNIT, PREF_SERVICEUNITNAME, PREF_SERVICEUNITTELEPHONE, PREF_SERVICEKEY);
                        lblUnitName.setText("Unidad " + PREF_SERVICEUNITNAME + " atendiendote");
                        Alerts.ShowAlertConfirm("¡La unidad " + PREF_SERVICEUNITNAME + " va en camino!", "¡Servicio Atendido!", ServiceInProcess.this);
                    }
                } else if(Method.equals("CheckUnitPosition")) {
                    if (GPSOK) {
                        lblUnitName.setText("Unidad " + PREF_SERVICEUNITNAME+ " atendiendote");
                        // The map and label are refreshed only when the coordinates differ from
                        // those last drawn; an unchanged position skips them and the arrival
                        // alert.
                        if (LastUnitLatHistoryAux != LastUnitLat || LastUnitLngHistoryAux != LastUnitLng) {
                            if (Map != null) {
                                UnitMarker.setPosition(new LatLng(LastUnitLat, LastUnitLng));
                                UnitMarker.setTitle("Unidad " + PREF_SERVICEUNITNAME);
                                UnitMarker.setVisible(GPSOK);
                                // Zooms to 15 on the unit, closer than the pickup view set in
                                // onCreate.
                                Map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LastUnitLat, LastUnitLng), 15));
                            }
                            String UnitTimeAndDistance;
                            try {
                                String[] DistanceAndTimeSplited = DistanceAndTime.trim().split("\\|");
                                // Worked example: "850|4" gives a distance of 850 metres and an
                                // arrival window from 4 to 9 minutes, since the upper bound is
                                // always the minutes plus five. A missing second field or
                                // non-integer minutes throws into the catch, which shows the
                                // unavailable text instead.
                                UnitTimeAndDistance = "Distancia aproximada: " + DistanceAndTimeSplited[0] + " metros, tiempo estimado de su llegada: de " + DistanceAndTimeSplited[1] + " a " + (Integer.parseInt(DistanceAndTimeSplited[1]) + 5) + " minutos";
                                // The drawn position is recorded only after the split and the
                                // parse succeed, so a failed estimate makes the next poll redraw
                                // even if the unit has not moved.
                                LastUnitLatHistoryAux = LastUnitLat;
                                LastUnitLngHistoryAux = LastUnitLng;
                                // Plays the arrival alert when fewer than 3 minutes remain, and at
                                // most three times over the activity's lifetime.
                                if(Integer.parseInt(DistanceAndTimeSplited[1]) < 3 && ShowAlertUnitArriving < 3) {

                                    // The player releases itself when the tone finishes, so
                                    // nothing holds it after playback.
                                    MediaPlayer reproSonido = MediaPlayer.create(getApplicationContext(), R.raw.tone_2);
                                    reproSonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    reproSonido.start();
                                    Toast.makeText(ServiceInProcess.this, "Tu unidad esta por llegar", Toast.LENGTH_LONG).show();
                                    ShowAlertUnitArriving++;
                                }
                            } catch (Exception ex) {
                                UnitTimeAndDistance = "Distancia y tiempo de llegada no disponibles";
                            }
                            lblUnitDistance.setText(UnitTimeAndDistance);
                        }
                    } else if (HasAnError && !GPSOKChecked) {
                        Toast.makeText(ServiceInProcess.this, ErrorDetails, Toast.LENGTH_LONG).show();
                        lblUnitDistance.setText("");
                        GPSOKChecked = true;
                        timerconexion.cancel();
                        timerconexion.purge();
                    }
                }
            }
        }
    }

    /**
     * Task for user actions. args[0] names the action and args[1] carries the cancel reason or the
     * message text. HasAnError is cleared first so an earlier failure does not mark this action as
     * failed.
     */
    public class StartTransaction extends AsyncTask< String, Integer, String>
    {
        @Override
        protected String doInBackground(String... _Method) {
            HasAnError = false;
            String Method = _Method[0];
            if(Method.equals("CancelService")) {
                // A reason shorter than 15 characters after trimming is rejected locally with no
                // server call, and onPostExecute shows the message.
                if (_Method[1].trim().length() < 15) {
                    HasAnError = true;
                    ErrorDetails = "Por favor ingresa un motivo más amplio para poder evaluar el servicio, gracias";
                } else {
                    CancelService(PREF_SERVICEID, _Method[1].trim());
                }
            } else if(Method.equals("ServiceComplete")) {
                ServiceComplete(PREF_SERVICEID);
            } else if(Method.equals("SendMessage")) {
                SendMessage(_Method[1]);
            }

            return Method;
        }

        @Override
        protected void onPostExecute(String Method) {
            if (HasAnError) {
                Toast.makeText(ServiceInProcess.this, ErrorDetails, Toast.LENGTH_LONG).show();
            } else {
                if(Method.equals("CancelService")) {
                    // On a successful cancel, the stored record is reset in the same positional
                    // order that onCreate reads: ids "0", coordinates "0.0" and telephone "-", so
                    // a later onCreate can still parse it. The menu activity is then opened and
                    // this one finished, and its onDestroy stops polling.
                    MyPreferences.saveServicePreferences(ServiceInProcess.this, "0", "0", "",
                            "", "", "0.0", "0.0", "0.0", "0.0", "0.0","0","","-","");
                    Intent i = new Intent(ServiceInProcess.this, fm_menu.class);
                    // finish only schedules the close, so the startActivity call that follows
                    // still launches the menu.
                    ServiceInProcess.this.finish();
                    startActivity(i);
                } else if(Method.equals("ServiceComplete")) {
                    // Same reset and return to the menu as a cancel, with a thank-you toast added.
                    MyPreferences.saveServicePreferences(ServiceInProcess.this, "0", "0", "",
                            "", "", "0.0", "0.0", "0.0", "0.0", "0.0","0","","-","");
                    Toast.makeText(ServiceInProcess.this, "Gracias por elegir Transportes Ejemplo", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(ServiceInProcess.this, fm_menu.class);
                    ServiceInProcess.this.finish();
                    startActivity(i);
                } else if(Method.equals("SendMessage")){
                    // Only a reply of "OK" reaches here, since every other SendMessage result sets
                    // HasAnError.
                    Toast.makeText(ServiceInProcess.this, "Mensaje enviado correctamente", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

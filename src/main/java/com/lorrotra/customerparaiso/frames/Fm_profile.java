/*
 * Shows the customer's stored profile, lets them edit it in a dialog and sends the change to a
 * SOAP web service. onCreateView loads the eight stored preference values into cached fields and
 * labels, and the edit button builds the dialog through createLoginDialogo. That dialog's update
 * button starts a StartTransaction, which calls UpdateProfile off the main thread. UpdateProfile
 * reports its outcome only through the shared HasAnError and ErrorDetails fields. onPostExecute
 * reads those fields back on the main thread and either shows the error or saves the edited values
 * and refreshes the labels.
 */
package com.lorrotra.customerparaiso.frames;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Fm_profile extends Fragment {
    public int IdUnitInService;

    private Context CurrentContext;

    private TextView lblUserName;
    private TextView lblAccount;
    private TextView lblPhone;
    private TextView lblEmail;
    private TextView lblLastUpdate;

    private EditText txtNewUserName;
    private EditText txtNewAccount;
    private EditText txtNewPassword;
    private EditText txtNewPhone;
    private EditText txtNewEmail;

    /**
     * Built in onCreateView from the OS version, build incremental, device, API level, model and
     * product, in the form "Version: x(y), Dispositivo: d, API: n, Modelo: m (p)".
     */
    public String DeviceData = "";
    /**
     * UpdateProfile writes this flag on the background thread and onPostExecute reads it
     * afterwards. doInBackground clears it before each call, so an earlier failure does not carry
     * into the next run.
     */
    private boolean HasAnError = false;
    private String ErrorDetails = "";
    /**
     * These cache the stored preferences, filled by position from MyPreferences.GetPreferences:
     * index 0 is the user id and index 7 is the last update. They are reloaded after every
     * successful update.
     */
    private String PREF_USERID = "";
    private String PREF_USERNAME = "";
    private String PREF_USERACCOUNT = "";
    private String PREF_USERPASSWORD = "";
    private String PREF_PHONE = "";
    private String PREF_EMAIL = "";
    private String PREF_DEVICEDATA = "";
    private String Pref_LastUpdate = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fm_profile, container, false);
        CurrentContext = rootView.getContext();
        // The array is read at fixed indexes 0 to 7, so it must hold at least eight entries in
        // this order.
        String[] PrefValues = MyPreferences.GetPreferences(CurrentContext);
        PREF_USERID = PrefValues[0];
        PREF_USERNAME = PrefValues[1];
        PREF_USERACCOUNT = PrefValues[2];
        PREF_USERPASSWORD = PrefValues[3];
        PREF_PHONE = PrefValues[4];
        PREF_EMAIL = PrefValues[5];
        PREF_DEVICEDATA = PrefValues[6];
        Pref_LastUpdate = PrefValues[7];

        lblUserName = (TextView) rootView.findViewById(R.id.lblUserName);
        lblAccount = (TextView) rootView.findViewById(R.id.lblAccount);
        lblPhone = (TextView) rootView.findViewById(R.id.lblPhone);
        lblEmail = (TextView) rootView.findViewById(R.id.lblEmail);
        lblLastUpdate = (TextView) rootView.findViewById(R.id.lblLastUpdate);

        lblUserName.setText("Nombre: " + PREF_USERNAME);
        lblAccount.setText("Cuenta: " + PREF_USERACCOUNT);
        lblPhone.setText("Teléfono:" + PREF_PHONE);
        lblEmail.setText("Correo Electrónico: " + PREF_EMAIL);
        lblLastUpdate.setText("Ultima actualizaciòn: " + Pref_LastUpdate);

        Button btnEditProfile = (Button) rootView.findViewById(R.id.btnEditProfile);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every click, so the edit fields always start from the
                // current cached values.
                createLoginDialogo().show();
            }
        });

        DeviceData = "Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        DeviceData += ", Dispositivo: " + Build.DEVICE;
        DeviceData += ", API: " + Build.VERSION.SDK_INT;
        DeviceData += ", Modelo: " + Build.MODEL + " (" + Build.PRODUCT + ")";
        return rootView;
    }

    /**
     * Builds the edit dialog from the signin layout without showing it, prefilled from the cached
     * values. It also rebinds the txtNew fields that StartTransaction later reads, so it must run
     * before any update task starts.
     */
    public AlertDialog createLoginDialogo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentContext);
        View v = getActivity().getLayoutInflater().inflate(R.layout.signin, null);
        builder.setView(v);

        txtNewUserName = (EditText) v.findViewById(R.id.txtNewUserName);
        txtNewAccount = (EditText) v.findViewById(R.id.txtNewAccount);
        txtNewPassword = (EditText) v.findViewById(R.id.txtNewPassword);
        txtNewPhone = (EditText) v.findViewById(R.id.txtNewPhone);
        txtNewEmail = (EditText) v.findViewById(R.id.txtNewEmail);

        txtNewUserName.setText(PREF_USERNAME);
        txtNewAccount.setText(PREF_USERACCOUNT);
        // Account and email are shown but cannot be edited. The task sends PREF_USERACCOUNT as the
        // account rather than this field's text.
        txtNewAccount.setEnabled(false);
        txtNewPassword.setText(PREF_USERPASSWORD);
        txtNewPhone.setText(PREF_PHONE);
        txtNewEmail.setText(PREF_EMAIL);
        txtNewEmail.setEnabled(false);

        Button btnSignIn = (Button) v.findViewById(R.id.btnSignIn);
        // The signin layout is reused here, with its button relabelled for updating.
        btnSignIn.setText("ACTUALIZAR");
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created per click because an AsyncTask instance can execute only
                // once.
                StartTransaction t = new StartTransaction();
                t.execute("UpdateProfile");
            }
        });

        return builder.create();
    }

    /**
     * This is a blocking network call, so it is only started from doInBackground. It sends the six
     * values as properties of an UpdateApkCustomer SOAP 1.1 request. Instead of returning the
     * reply, it maps it onto HasAnError and ErrorDetails.
     */
    public void UpdateProfile(String IdUsers, String CompleteName, String Account, String Password, String Phone, String Email) {
        final String SOAP_ACTION = "http://service-host.example/WS/V3/UpdateApkCustomer";
        final String METHOD_NAME = "UpdateApkCustomer";
        final String NAMESPACE = "http://service-host.example/WS/V3/";
        final String URL = "https://service-host.example/WS/V3/WS_Customer.asmx";
        String[] CustomerData;
        SoapPrimitive resultString;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("IdUsers", IdUsers);
        request.addProperty("CompleteName", CompleteName);
        request.addProperty("Account", Account);
        request.addProperty("Password", Password);
        request.addProperty("Phone", Phone);
        request.addProperty("Email", Email);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Marks the envelope for .NET-style serialization, as an .asmx service expects.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE aht = new HttpTransportSE(URL);
        try {
            aht.call(SOAP_ACTION, soapEnvelope);
            resultString = (SoapPrimitive) soapEnvelope.getResponse();
            // Response is "status|details"
            CustomerData = resultString.toString().split("\\|");
            // A reply of "0|reason" sets the error flag with ErrorDetails "reason", and "OK|..."
            // clears both. Any other first field leaves the flags unchanged, which after the reset
            // in doInBackground counts as success.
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
     * Runs one named operation. The operation name is returned from doInBackground so that
     * onPostExecute knows which branch to take.
     */
    public class StartTransaction extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            HasAnError = false;
            String Method = params[0];
            if (Method.equals("UpdateProfile")) {
                String UserName = txtNewUserName.getText().toString();
                // The account comes from the cache, matching the disabled field in the dialog.
                String Account = PREF_USERACCOUNT;
                String Password = txtNewPassword.getText().toString();
                String Phone = txtNewPhone.getText().toString();
                String Email = txtNewEmail.getText().toString();
                UpdateProfile(PREF_USERID, UserName, Account, Password, Phone, Email);
            }
            return Method;
        }

        @Override
        protected void onPostExecute(String Method) {
            // This runs on the main thread after the call, so showing the toast and updating the
            // labels is allowed here.
            if (HasAnError) {
                Toast.makeText(CurrentContext, ErrorDetails,
                        Toast.LENGTH_LONG).show();
            } else {
                if (Method.equals("UpdateProfile")) {
                    // Saves the edited values, then reloads all eight so the cached fields and
                    // labels match what was stored. The reload includes the last-update value,
                    // which is not among the arguments passed to savePreferences.
                    MyPreferences.savePreferences(CurrentContext, PREF_USERID, txtNewUserName.getText().toString(), PREF_USERACCOUNT, txtNewPassword.getText().toString(), txtNewPhone.getText().toString(), txtNewEmail.getText().toString(), PREF_DEVICEDATA);
                    String[] PrefValues = MyPreferences.GetPreferences(CurrentContext);
                    PREF_USERID = PrefValues[0];
                    PREF_USERNAME = PrefValues[1];
                    PREF_USERACCOUNT = PrefValues[2];
                    PREF_USERPASSWORD = PrefValues[3];
                    PREF_PHONE = PrefValues[4];
                    PREF_EMAIL = PrefValues[5];
                    PREF_DEVICEDATA = PrefValues[6];
                    Pref_LastUpdate = PrefValues[7];

                    lblUserName.setText("Nombre: " + PREF_USERNAME);
                    lblAccount.setText("Cuenta: " + PREF_USERACCOUNT);
                    lblPhone.setText("Teléfono:" + PREF_PHONE);
                    lblEmail.setText("Correo Electrónico: " + PREF_EMAIL);
                    lblLastUpdate.setText("Ultima actualizaciòn: " + Pref_LastUpdate);
                    Toast.makeText(CurrentContext, "¡Tu perfil se ha actualizado correctamente!",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

/*
 * Drives the sign-in screen: background tasks call three SOAP web-service operations (version
 * check, login and registration) and report back to the UI thread through shared fields. onCreate
 * starts the version check and wires the buttons, and each button starts a new AsyncRequests task
 * whose string argument picks the operation. The worker methods only set IsNewVersion,
 * IsLoginCorrect, HasAnError and ErrorDetails. onPostExecute reads those flags to show an alert
 * or, after a successful login, to save the user data and open fm_menu. Server replies are strings
 * split on '|' whose first field is a status code.
 */
package com.lorrotra.customerparaiso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotra.customerparaiso.transactions.User;
import com.lorrotra.customerparaiso.utilities.Alerts;
import com.lorrotra.customerparaiso.utilities.MyPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Login extends FragmentActivity
{
	/**
	 * Build date of this client, parsed as dd/MM/yyyy by CheckVersion and compared with the date
	 * the version service returns.
	 */
	private final String VersionDate = "22/06/2016";
	
	private LinearLayout PricipalTable;
	private EditText txtUser;
	private EditText txtContrasena;
	private EditText txtNewUserName;
	private EditText txtNewAccount;
	private EditText txtNewPassword;
	private EditText txtNewPhone;
	private EditText txtNewEmail;
	
	public int IdUnitInService;
	
	public Point size = new Point();
	private String PREF_USERID = "";
	private String PREF_USERNAME = "";
	private String PREF_USERACCOUNT = "";
	private String PREF_USERPASSWORD = "";
	private String PREF_PHONE = "";
	private String PREF_EMAIL = "";
	private String PREF_DEVICEDATA = "";
	
	/**
	 * Result flags written by the worker methods on the background thread and read in
	 * onPostExecute. IsNewVersion starts true and is only ever set to false, so a failed check
	 * never prompts an update.
	 */
	private boolean IsNewVersion = true;
	private boolean IsLoginCorrect = false;
	/**
	 * HasAnError is cleared at the start of every task; when it is set, onPostExecute shows
	 * ErrorDetails and skips the handling for the specific operation.
	 */
	private boolean HasAnError = false;
	private String ErrorDetails = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		Toast.makeText(this, "Bienvenido a Servicio Ejemplo", Toast.LENGTH_LONG).show();
		
		// Declaramos los componentes.
		PricipalTable = (LinearLayout) findViewById(R.id.PricipalTable);
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fnd_startscreen_apk_taxisparaiso);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
		// Repeating in both directions tiles the image across the whole layout instead of
		// stretching it.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		PricipalTable.setBackgroundDrawable(bitmapDrawable);
		
		// 1. Verificamos si hay una versión más actual.
		AsyncRequests task = new AsyncRequests();
		// The network call runs on a background thread because Android refuses network access on
		// the UI thread. This task reads none of the views, so it can start before
		// instanciarComponentes.
		task.execute("CheckVersion");
		
		instanciarComponentes();
	}
	
	private void instanciarComponentes(){
		TextView lblForgetPassword= (TextView) findViewById(R.id.lblForgetPassword);
		lblForgetPassword.setMovementMethod(LinkMovementMethod.getInstance());
		
		txtUser = (EditText) findViewById(R.id.txtUser);
		txtContrasena = (EditText) findViewById(R.id.txtContrasena);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		Button btnNewUser = (Button) findViewById(R.id.btnNewUser);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncRequests task = new AsyncRequests();
				task.execute("Login");
			}
		});

		btnNewUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createLoginDialogo().show();
			}
		});
		
		// Device description sent with the status change on login and saved with the user
		// preferences: OS version and build, device, API level and model joined into one string.
		PREF_DEVICEDATA = "Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
		PREF_DEVICEDATA += ", Dispositivo: " + Build.DEVICE;
		PREF_DEVICEDATA += ", API: " + Build.VERSION.SDK_INT;
		PREF_DEVICEDATA += ", Modelo: " + Build.MODEL + " (" + Build.PRODUCT + ")";
	}
	
	/**
	 * Runs on the background thread. If the first field of the reply is "0", the credentials were
	 * rejected. Otherwise field 1 is the user id, 2 the name, 3 the account, 5 the phone and 6 the
	 * email. For a reply like "1|7|name|acct|x|phone|mail" the id is "7" and field 4 is ignored.
	 */
	public void Login(String _User, String Password){
		// Create request
		String SOAP_ACTION       = "http://service.example/WS/V3/GetApkCustomer_GetLogin";
		String METHOD_NAME       = "GetApkCustomer_GetLogin";
		String NAMESPACE         = "http://service.example/WS/V3/";
		String URL               = "https://service.example/WS/V3/WS_Customer.asmx";
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("Account", _User);
		request.addProperty("Password", Password);
		
		//Create envelope (set envelope with the soap version regarding the server(client version))
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet=true;// remove this when usen non .net web services
		soapEnvelope.setOutputSoapObject(request);
		
		//Create transport to call the web service
		HttpTransportSE aht = new HttpTransportSE(URL);
		
		//Call the Web Service
		try
		{
			aht.call(SOAP_ACTION, soapEnvelope);
			SoapPrimitive resultString = (SoapPrimitive)soapEnvelope.getResponse(); //dump the data into the String.
		
			String[] CustomerData = resultString.toString().split("\\|");
			
			// Rejected credentials are not an error: HasAnError stays false, and onPostExecute
			// shows the login-incorrect alert instead.
			if("0".equals(CustomerData[0])) { //Error
				IsLoginCorrect = false;
			}
			else{
				IsLoginCorrect = true;
				
				// Cambiamos el estatus del usuario y lo cerramos en todos sus dispositivos virtuales
				String[] StatusData = User.ChangeStatus("1", PREF_DEVICEDATA , CustomerData[1]).split("\\|");
				
				if("0".equals(StatusData[0])) { //Error
					HasAnError = true;
					ErrorDetails = StatusData[1];
				}
				else{
					// Guardamos las preferencias del usuario.
					PREF_USERID = CustomerData[1];
					PREF_USERNAME = CustomerData[2];
					PREF_USERACCOUNT = CustomerData[3];
					// The password that is kept is read again from the password field, not taken
					// from the reply.
					PREF_USERPASSWORD = txtContrasena.getText().toString().trim();
					PREF_PHONE = CustomerData[5];
					PREF_EMAIL = CustomerData[6];
				}
			}
			
		} 
		catch (Exception e) {
			// Network, parsing and index failures all end here and show as the error alert; a
			// success reply with fewer than seven fields is one such case.
			HasAnError = true;
			ErrorDetails = e.getMessage();
		}
	}
	
	/**
	 * Builds the registration dialog but does not show it. Each call rebinds the txtNew* fields to
	 * the new dialog's views, and the InsertNewUser task reads those views when the button is
	 * pressed.
	 */
	public AlertDialog createLoginDialogo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Get the layout inflater
        View v = getLayoutInflater().inflate(R.layout.signin, null);
        builder.setView(v);
        
        txtNewUserName = (EditText) v.findViewById(R.id.txtNewUserName);
        txtNewAccount = (EditText) v.findViewById(R.id.txtNewAccount);
        txtNewPassword = (EditText) v.findViewById(R.id.txtNewPassword);
        txtNewPhone = (EditText) v.findViewById(R.id.txtNewPhone);
        txtNewEmail = (EditText) v.findViewById(R.id.txtNewEmail);
        
        AccountManager accountManager = AccountManager.get(this); // Obtenemos el email registrado en el dispositivo de forma phantom.
        Account myAccount = null;
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (int i = 0; i < accounts.length; i++) {
            myAccount = accounts[0];
        }
        
        // When the device has a Google account, the name of the first one prefills both the
        // account and email fields; with none, both stay empty.
        if (myAccount != null){
        	txtNewAccount.setText(myAccount.name);
        	txtNewEmail.setText(myAccount.name);
        }
        
        Button btnSignIn = (Button) v.findViewById(R.id.btnSignIn);
        btnSignIn.setText("REGISTRARME");

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AsyncRequests task = new AsyncRequests();
        		task.execute("InsertNewUser");
            }
        });

        return builder.create();
    }
	
	/**
	 * Asks the version service for the latest release date, which is the first '|' field of its
	 * reply. Any failure is caught and ignored, which leaves IsNewVersion true so no update prompt
	 * appears.
	 */
	public void CheckVersion(){
		// Create request
		String SOAP_ACTION       = "http://service.example/WS/Version/GetApkCustomer_Version";
		String METHOD_NAME       = "GetApkCustomer_Version";
		String NAMESPACE         = "http://service.example/WS/Version/";
		String URL               = "https://service.example/WS/Version/WS_Version.asmx";
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		
		//Create envelope (set envelope with the soap version regarding the server(client version))
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet=true;// remove this when usen non .net web services
		soapEnvelope.setOutputSoapObject(request);
		
		//Create transport to call the web service
		HttpTransportSE aht = new HttpTransportSE(URL);
		
		//Call the Web Service
		try
		{
			aht.call(SOAP_ACTION, soapEnvelope);
			SoapPrimitive resultString = (SoapPrimitive)soapEnvelope.getResponse(); //dump the data into the String.
		
			String[] VersionData = resultString.toString().split("\\|");

	        SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
            Date ThisVersionDate = formateador.parse(VersionDate);
	        Date LastVersionDate = formateador.parse(VersionData[0]);
	        
	        // Only a strictly later server date marks this build as outdated; an equal date keeps
	        // IsNewVersion true.
	        if(ThisVersionDate.before(LastVersionDate)){
	            IsNewVersion = false;
	        }
		} 
		catch (Exception e) { }
	}
	
	/**
	 * Sends the registration fields exactly as entered, without trimming. A reply starting with
	 * "0" sets the error, with field 1 as its message, and "OK" clears it. Any other status leaves
	 * HasAnError false, as doInBackground set it, so the success alert still shows.
	 */
	public void InsertNewUser(String CompleteName, String Account, String Password, String Phone, String Email){
		// Create request
		String SOAP_ACTION       = "http://service.example/WS/V3/InsertApkCustomer";
		String METHOD_NAME       = "InsertApkCustomer";
		String NAMESPACE         = "http://service.example/WS/V3/";
		String URL               = "https://service.example/WS/V3/WS_Customer.asmx";
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("CompleteName", CompleteName);
		request.addProperty("Account", Account);
		request.addProperty("Password", Password);
		request.addProperty("Phone", Phone);
		request.addProperty("Email", Email);
		
		//Create envelope (set envelope with the soap version regarding the server(client version))
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.dotNet=true;// remove this when usen non .net web services
		soapEnvelope.setOutputSoapObject(request);
		
		//Create transport to call the web service
		HttpTransportSE aht = new HttpTransportSE(URL);
		
		//Call the Web Service
		try
		{
			aht.call(SOAP_ACTION, soapEnvelope);
			SoapPrimitive resultString = (SoapPrimitive)soapEnvelope.getResponse(); //dump the data into the String.
		
			String[] CustomerData = resultString.toString().split("\\|");

	        if("0".equals(CustomerData[0])) { //Error
	        	HasAnError = true;
	        	ErrorDetails = CustomerData[1];
			}
	        else if("OK".equals(CustomerData[0])) { //Todo salió okay
	        	HasAnError = false;
	        	ErrorDetails = "";
			}
		} 
		catch (Exception e) {
			HasAnError = true;
			ErrorDetails = e.getMessage();
		}
	}
	
    /**
     * Runs one named operation per execution off the UI thread and returns that name, so
     * onPostExecute knows which result flags to check. A new instance is created for every request
     * because an AsyncTask can execute only once.
     */
    private class AsyncRequests extends AsyncTask<String, Integer, String>
    {
		@Override
		protected String doInBackground(String... _Method) {
			HasAnError = false;
			String Method = _Method[0];
			
			if(Method.equals("CheckVersion")){
				CheckVersion();
			}
			else if(Method.equals("Login")){
				Login(txtUser.getText().toString().trim(), txtContrasena.getText().toString().trim());
			}
			else if(Method.equals("InsertNewUser")){
				String UserName = txtNewUserName.getText().toString();
				String Account = txtNewAccount.getText().toString();
				String Password = txtNewPassword.getText().toString();
				String Phone = txtNewPhone.getText().toString();
				String Email = txtNewEmail.getText().toString();
				
				InsertNewUser(UserName, Account, Password, Phone, Email);
			}
			// An unknown name does nothing and passes through onPostExecute without any alert.
			return Method;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(String Method) {
			// The error check comes first for every operation, so a failed login or registration
			// never reaches its success branch.
			if(HasAnError){
				Alerts.ShowAlertConfirm(ErrorDetails, "Error", Login.this);
			}
			else if(Method.equals("CheckVersion")){
				if(!IsNewVersion){
					Alerts.SendToGooglePlay(Login.this, "Hay una nueva versión disponible.", "¿Deseas instalarla ahora?", "Si", "No").show();
				}
			}
			else if(Method.equals("Login")){
				if(!IsLoginCorrect){
					Alerts.ShowAlertConfirm("Login incorrecto verifica tu usuario y contraseña", "Login Incorrecto", Login.this);
				}
				else{
					// The user data is saved before fm_menu starts; MainActivity reads these
					// preferences at startup to choose between this screen and fm_menu.
					MyPreferences.savePreferences(getApplicationContext(), PREF_USERID, PREF_USERNAME, PREF_USERACCOUNT, PREF_USERPASSWORD, PREF_PHONE, PREF_EMAIL, PREF_DEVICEDATA);
					Intent i = new Intent(Login.this, fm_menu.class);
					// Finishing removes this screen from the back stack, so Back from fm_menu does
					// not return to the login.
					finish();
		            startActivity(i);
				}
			}
			else if(Method.equals("InsertNewUser")){
				// Shown whenever registration ends without HasAnError, including when the status
				// field was neither "0" nor "OK".
				Alerts.ShowAlertConfirm("¡Te has registrado correctamente! Ahora sólo ingresa a tu correo electrónico para confirmar tu registro", "¡Felicidades!", Login.this);
			}
		}

		@Override
		protected void onCancelled() {
			Toast.makeText(Login.this, "Tarea cancelada!", Toast.LENGTH_SHORT).show();
		}
	}
}

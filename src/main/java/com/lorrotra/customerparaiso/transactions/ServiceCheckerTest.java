/*
 * Runs a one-shot connectivity check off the UI thread. doInBackground reads the unit id from
 * stored preferences, sends it over a plain TCP socket and keeps the first reply line.
 * onPostExecute then shows either that reply or a failure toast on the UI thread. The two methods
 * pass results through the response, HasAnError and ErrorDetails fields, and an AsyncTask instance
 * can be executed only once. A separate helper posts a notification, vibration and sound for a
 * waiting customer.
 */
package com.lorrotra.customerparaiso.transactions;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.fm_menu;
import com.lorrotra.customerparaiso.utilities.MyPreferences;
import com.lorrotra.customerparaiso.utilities.MyVibrator;
import com.lorrotra.customerparaiso.utilities.NotifyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class ServiceCheckerTest extends AsyncTask<Void, Void, Void> {

	/**
	 * VARIABLES DE PREFERENCIAS
	 */
	public static String PREF_UNAME = "";
	/**
	 * These fields are static, so every instance shares them; only PREF_UNITID is written in this
	 * class, at the start of each run.
	 */
	public static String PREF_PASSWORD = "";
	public static String PREF_USERID = "0";
	public static String PREF_UNITID = "0";
	public static String PREF_DEVICEDATA = "";
	
	/**
	 * The endpoint is fixed, so every check goes to this address and port.
	 */
	String dstAddress = "203.0.113.10";
	int dstPort = 20002;
	String response = "";
	
	Context _Context;
	
	/**
	 * Reset to false at the start of each run and set to true on any connection failure or missing
	 * reply; onPostExecute chooses the toast from it.
	 */
	private boolean HasAnError = false;
	/**
	 * On failure this holds the exception text or the no-reply message; it is kept but never shown
	 * to the user.
	 */
	private String ErrorDetails = "";
	
	public ServiceCheckerTest(Context _context)
	{
		this._Context = _context;
	}

	/**
	 * Starts its own thread that posts a notification opening fm_menu, vibrates and plays the
	 * available-customer sound, and returns without waiting for them.
	 */
	private void AlertServiceWaiting()
	{
		Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            	NotifyManager notify = new NotifyManager();
            	notify.playNotification(_Context, fm_menu.class, "Servicio Disponible", "Cliente en espera", R.drawable.ic_expediente);
        		MyVibrator.SetVibrator(_Context);
        		MediaPlayer reproSonido = MediaPlayer.create(_Context, R.raw.availablecustomer);
        		reproSonido.start();
             }
        });
        t.start();
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		
		// Index 3 of the preference array is taken as the unit id; it is read before the socket
		// opens, so the message carries the current value.
		PREF_UNITID = MyPreferences.GetPreferences(_Context)[3];
		Socket socket = null;
		this.HasAnError = false;
		
		try {
			 
			socket = new Socket(dstAddress, dstPort);
			
			OutputStream os  = socket.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			BufferedWriter bw = new BufferedWriter(osw);
			
			// The request is the fixed prefix followed by the unit id, so unit 7 gives "||0||7";
			// no line terminator is written, while the reply is read as a single line.
			String sendMessage = "||0||" + PREF_UNITID;
			bw.write(sendMessage);
			bw.flush();
			
			InputStream is = socket.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			// Blocks until the server sends a line ending or closes the stream; a close with no
			// data yields null, which counts as a failure.
			response = br.readLine();
			if (response == null) {
			    this.HasAnError = true;
			    this.ErrorDetails = "IOException: the server closed the connection without a reply";
			}
			
		} catch (UnknownHostException e) {

		    e.printStackTrace();
		    
		    this.HasAnError = true;
		    this.ErrorDetails = "UnknownHostException: " + e.toString();
		    
		} catch (IOException e) {

		    e.printStackTrace();
		    
		    this.HasAnError = true;
		    this.ErrorDetails = "IOException: " + e.toString();
		    
		} finally {
		    // The socket is closed on every path, including when opening or reading failed; a
		    // failure while closing is only logged.
		    if (socket != null) {
		        try {
		        	socket.close();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
		    }
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		// This runs on the UI thread after doInBackground finishes, so showing a Toast is allowed
		// here.
		if(this.HasAnError){
			Toast.makeText(_Context, "Fallo de conexión", Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(_Context, response, Toast.LENGTH_LONG).show();
		}
		
		super.onPostExecute(result);
	}
	
}

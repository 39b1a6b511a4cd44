/*
 * Shows a splash screen with a tiled background, then after a fixed delay opens either the login
 * screen or the main menu, depending on the stored preferences. The decision runs on the Timer's
 * background thread when the delay ends. onDestroy cancels the timer, so a splash closed early
 * launches nothing.
 */
package com.lorrotra.customerparaiso;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity 
{
	/**
	 * Delay in milliseconds, 2.5 seconds, before the next screen opens.
	 */
	private static final long SPLASH_SCREEN_DELAY = 2500;
	private LinearLayout PricipalTable;
	private Timer timer;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.apkstarting);
		
		// Declaramos los componentes.
		PricipalTable = (LinearLayout) findViewById(R.id.PricipalTable);
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fnd_startscreen_apk_taxisparaiso);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		PricipalTable.setBackgroundDrawable(bitmapDrawable);
		
		// Lanzamos el Login después del SplashScreen
		TimerTask task = new TimerTask() {
 		   @Override
 		   public void run() {
 			  
 			//se obtienen las preferencias de la aplicacion
 			int USERID = Integer.parseInt(MyPreferences.GetPreferences(MainActivity.this)[0]);

			//Si no ha iniciado sesion se pide utilizar el login, de lo contrario se lanza el menu principal.
			if(USERID == 0)
			{
				
 				// A stored user id of 0 means nobody has logged in, so the login screen opens; any
 				// other id goes straight to fm_menu. A stored value that is not a whole number
 				// makes parseInt throw.
 				Intent i = new Intent(MainActivity.this, Login.class);
            	// Finishing the splash keeps it out of the back stack, so Back never returns to
            	// it.
            	finish();
                startActivity(i);
			}
			else
			{
				Intent i = new Intent(MainActivity.this, fm_menu.class);
				finish();
	            startActivity(i);
			}
 		   }
 		};

		// Show the splash screen for a fixed delay before moving on.
 		timer = new Timer();
 		timer.schedule(task, SPLASH_SCREEN_DELAY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops a pending launch if the splash is closed within the delay.
		timer.cancel();
	}
}

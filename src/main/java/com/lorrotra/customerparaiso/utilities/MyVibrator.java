/*
 * Vibrates once if the device has a vibrator: wait 2000 ms, vibrate 2000, pause 1000, vibrate
 * 2000; repeat index -1 plays the pattern once.
 */
package com.lorrotra.customerparaiso.utilities;

import android.content.Context;
import android.os.Vibrator;

public class MyVibrator {
	
	public static void SetVibrator(Context _Context){

		Vibrator v = (Vibrator) _Context.getSystemService(Context.VIBRATOR_SERVICE);
	      
        if ( v.hasVibrator()) {
        	 long[] pattern = {2000,2000, 1000, 2000};
   	      	v.vibrate(pattern, -1);       
        }
	}

}

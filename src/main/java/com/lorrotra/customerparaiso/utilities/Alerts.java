/*
 * Static helpers for prompts shown to the user: a dialog that only dismisses, a dialog whose
 * button ends the activity and the process, a dialog that sends the user to this package's store
 * search, and a high-priority status bar notification that opens fm_menu. The methods are
 * independent and share only the fixed notification id. The dialog methods build and show at once,
 * so they need a Context that can host a window.
 */
package com.lorrotra.customerparaiso.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.fm_menu;

public class Alerts {

	/**
	 * Because the id is fixed, each new notification replaces the previous one instead of adding
	 * another.
	 */
	private static final int NOTIF_ALERTA_ID = 1; 
	
	public static void ShowAlertConfirm(String Message, String Title, Context _Context) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
		// A null listener means the button only closes the dialog.
		builder.setMessage(Message).setTitle(Title).setPositiveButton("Confirmar", null);
		builder.show();
		
	}
	
	public static void ShowAlertClosingAPK(String Message, String Title, Context _Context, final Activity _Activity) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_Context);
		builder.setMessage(Message).setTitle(Title).setPositiveButton("Confirmar", new DialogInterface.OnClickListener() { 
	           public void onClick(DialogInterface dialog, int id)
	           {
	               // finish runs first, then System.exit(0) ends the whole process, not just this
	               // activity.
	               _Activity.finish();
	               System.exit(0);
	           }
	    });
		builder.show();
	}
	
	/**
	 * Returns the dialog already shown, so the caller can dismiss it later.
	 */
	public static AlertDialog SendToGooglePlay(final Activity act, CharSequence title, 
            CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
		
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(message);
		downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// The market scheme asks the store app to search for this package name.
				Uri uri = Uri.parse("market://search?q=pname:" + "com.lorrotra.customerparaiso");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// If no installed app handles the market URI, the exception is caught and the tap
				// does nothing.
				try {
					act.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {

				}
			}
		});
		// The empty listener means this button only closes the dialog.
		downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i)
			{
				
			}
		});
		return downloadDialog.show();
	}
	
	public static void SetNotification_StatusBar(String Title, String Text, String Ticker, Context _Context)
	{
		
		// The cast requires icon_destination to be a bitmap resource, since any other drawable
		// type throws ClassCastException. The vibration pattern waits 100 ms, vibrates 100 ms,
		// pauses 200 ms, then vibrates 300 ms.
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(_Context)
			    .setSmallIcon(android.R.drawable.stat_sys_warning)
			    .setLargeIcon(((BitmapDrawable) _Context.getResources()
		                .getDrawable(R.drawable.icon_destination)).getBitmap())
			    .setContentTitle(Title)
			    .setContentText(Text)
			    .setVibrate(new long[] {100,100,200,300})
			    .setPriority(NotificationCompat.PRIORITY_HIGH);
			    
			    Intent notIntent =  new Intent(_Context, fm_menu.class);
			    // With request code 0 and no flags, an existing matching PendingIntent for this
			    // activity intent is reused across calls.
			    PendingIntent contIntent = PendingIntent.getActivity(
			        _Context, 0, notIntent, 0);

			    mBuilder.setContentIntent(contIntent);
			    
			    // The same intent also serves as the full-screen intent, so the system may launch
			    // fm_menu directly instead of only showing the banner.
			    mBuilder.setFullScreenIntent(contIntent, true);
			    
			// Gets an instance of the NotificationManager service
			NotificationManager mNotificationManager = 
			    (NotificationManager) _Context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Builds the notification and issues it.
			mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
		
	}
	
}

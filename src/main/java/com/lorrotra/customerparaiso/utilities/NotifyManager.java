/*
 * Posts a status-bar notification showing the given title and text. It plays the default sound and
 * lights with its own vibration pattern, and opens the given activity class in a new task when
 * tapped. Tapping it also dismisses it.
 */
package com.lorrotra.customerparaiso.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotifyManager {
	
	public void playNotification(Context context, Class<?> cls, String textNotification, String titleNotification, int drawable)
	{	// get the Notification Manager
		// The fixed id means each call replaces the notification from the previous call instead of
		// adding another.
		final int SIMPLE_NOTIFICATION_ID = 1;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// create the notification
		Notification notification = new Notification(drawable, titleNotification,
				System.currentTimeMillis());

		// Make this notification automatically dismissed when the user touches it
		notification.vibrate = new long[] { 100, 100, 200, 300 };
	      // Only sound and lights come from defaults, and DEFAULT_VIBRATE is left out, so the
	      // custom pattern set above is used: wait 100 ms, vibrate 100, pause 200, vibrate 300.
	      notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(context, cls);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with no flags means calls for the same class reuse an equal existing
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.tickerText = textNotification;
		notification.setLatestEventInfo(context, titleNotification, textNotification, contentIntent);
		notification.contentIntent = contentIntent;

		   try
		   {
			   // Exceptions from notify are caught and discarded, and the caller gets no signal
			   // either way.
			   mNotificationManager.notify(SIMPLE_NOTIFICATION_ID, notification);
		   }catch (Exception e)
		   {
		   }

	}

}

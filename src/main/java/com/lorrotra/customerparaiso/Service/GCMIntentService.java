/*
 * Receives push messages on a worker thread, after a wakeful broadcast receiver hands them over,
 * and turns pipe-delimited payloads into a status-bar notification plus a sound. onHandleIntent
 * keeps only messages of type "gcm" that carry extras, passes their "msg" extra to
 * mostrarNotification, and then releases the receiver's wake lock. The payload's first
 * pipe-separated field picks the alert: "3" and "4" differ only in title and tone, and any other
 * code shows nothing.
 */
package com.lorrotra.customerparaiso.Service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.receivers.GCMBroadcastReceiver;

public class GCMIntentService extends IntentService {

    /**
     * Both message types post under this one ID, so a newer alert replaces the one already shown
     * instead of stacking beside it.
     */
    private static final int NOTIF_ALERTA_ID = 1;

    public GCMIntentService()
    {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();

        // Empty extras skip notifying but still fall through to the wake-lock release below.
        if (!extras.isEmpty())
        {
            if("gcm".equals(messageType))
            {
                mostrarNotification(extras.getString("msg"));
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }



    private void mostrarNotification (String msg){
            // split takes a regex, so the pipe is escaped to match literally; for example "4|Llega
            // en 5 min" gives ["4", "Llega en 5 min"].
            String[] msgsplit = msg.trim().split("\\|");
            String TipoMensaje = msgsplit[0];

            if("3".equals(TipoMensaje)){
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.profile_white);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getBaseContext())
                                .setSmallIcon(android.R.drawable.ic_dialog_email)
                                .setLargeIcon(bmp)
                                .setContentTitle("Transportes Ejemplo")
                                .setContentText(msgsplit.length > 1 ? msgsplit[1] : "")
                                .setVibrate(new long[]{0, 1500, 1500})//Esto también puede asignarse en el caso del LED
                                .setWhen(System.currentTimeMillis());



                mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());

                // The tone plays in addition to the notification, on this worker thread.
                MediaPlayer reproSonido = MediaPlayer.create(getApplicationContext(), R.raw.tone_5);
                reproSonido.start();
            }else if ("4".equals(TipoMensaje)){
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.profile_white);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getBaseContext())
                                .setSmallIcon(android.R.drawable.ic_dialog_email)
                                .setLargeIcon(bmp)
                                .setContentTitle("Unidad en camino")
                                .setContentText(msgsplit.length > 1 ? msgsplit[1] : "")
                                .setVibrate(new long[]{0, 1500, 1500})//Esto también puede asignarse en el caso del LED
                                .setWhen(System.currentTimeMillis());

                mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());

                MediaPlayer reproSonido = MediaPlayer.create(getApplicationContext(), R.raw.tone_1);
                reproSonido.start();
            }
    }

}

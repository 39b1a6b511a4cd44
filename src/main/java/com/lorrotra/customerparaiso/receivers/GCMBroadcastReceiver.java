/*
 * Receives incoming GCM messages and passes each one on to GCMIntentService in this package,
 * holding a wake lock so the device stays awake until that service handles it.
 */
package com.lorrotra.customerparaiso.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lorrotra.customerparaiso.Service.GCMIntentService;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // GCMIntentService atiende el mensaje y libera el wake lock con completeWakefulIntent.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // setComponent retargets the received intent itself, so the message extras reach the
        // service unchanged.
        startWakefulService(context, intent.setComponent(comp));
        // The broadcast is ordered, so the result code is reported back to the sender.
        setResultCode(Activity.RESULT_OK);
    }
}

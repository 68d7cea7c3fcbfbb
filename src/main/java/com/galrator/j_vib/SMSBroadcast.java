/*
 * Receives a broadcast, logs it and stores the Global application object in a field; it takes no
 * further action.
 */
package com.galrator.j_vib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SMSBroadcast extends BroadcastReceiver {

    private String TAG = "SMSBroadcast--------------------";
    Global global;

    public SMSBroadcast() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "SMSReceive[onReceive]");
        global = (Global) context.getApplicationContext();
    }
}

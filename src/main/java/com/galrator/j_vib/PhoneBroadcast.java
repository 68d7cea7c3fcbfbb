/*
 * Registers a call-state listener with TelephonyManager when a broadcast arrives, then drives the
 * phone vibration from call-state changes. The static alreadyListening flag makes registration
 * happen once per process, so only the listener created on the first broadcast is active. Later
 * broadcasts still re-initialise Global and build a listener that is never registered. Ringing
 * calls runPhone() in Global, while idle or answered cancels Global's vibrator and records whether
 * a call is in progress.
 */
package com.galrator.j_vib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneBroadcast extends BroadcastReceiver {

    private String TAG = "PhoneBroadcast--------------------";
    private int vibMode, ringerMode;
    private AudioManager am;
    private PhoneReceiver phoneStateListener;
    private TelephonyManager phoneManager;
    /**
     * Static so it outlives the receiver instance, which the system creates anew for each
     * broadcast; it resets only when the process restarts.
     */
    private static boolean  alreadyListening = false;

    Global global;

    public PhoneBroadcast() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        //毎回globalを初期化
        global = ((Global) context.getApplicationContext());
        global.init();


        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // 通話状態リスナー作成
        phoneStateListener = new PhoneReceiver(context);
        phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        //通話のたびに PhoneState objectは作成されるので初回のみレジスト
        if (alreadyListening == false) {
            phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            alreadyListening = true;
        }

    }


    // 通話状態の変化を受け取るリスナー

    public class PhoneReceiver extends PhoneStateListener {
        Context context;
        public PhoneReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String ph_number) {
            super.onCallStateChanged(state, ph_number);

            // The listener uses the global field of the receiver instance that created it, set in
            // that instance's onReceive.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 鳴った後or通話後or無視なら Vib Stop
                    global.vib.cancel();
                    // isPhoneRunning is false after idle and true after answering; ringing leaves
                    // it unchanged.
                    global.isPhoneRunning = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 取った
                    global.vib.cancel();
                    global.isPhoneRunning = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 鳴った
                    global.packageNameForLog = global.getVibPhonePackageName();
                    global.debugNote = global.getVibPhonePackageName();
                    global.runPhone();
                    break;
            }
        }

    }
}

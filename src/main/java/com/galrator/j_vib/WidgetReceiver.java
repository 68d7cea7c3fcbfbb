/*
 * Handles the widget button broadcast by flipping the stored on/off status, with the same guard as
 * the main toggle: if it is off and required settings are missing, the main screen opens instead.
 * Switching on vibrates 300 ms and calls setNotification, switching off vibrates 50 ms and calls
 * cancelNotification; both paths save the status and refresh the widget.
 */
package com.galrator.j_vib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetReceiver extends BroadcastReceiver {

    private String TAG = "WidgetReceiver--------------------";
    private Global global;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; the expected action name comes from a string resource.
        if (intent.getAction().equals(context.getString(R.string.action_widget_broadcast)) == true) {
            global = (Global) context.getApplicationContext();
            global.init();

            //現在Status格納
            Boolean result = global.isMainBtnStatus();

            // ウィジットボタン押下時に、OFFで
            // 必要な設定も揃っていなければ、メイン画面を開く
            if (result == false && global.isAppSetting() == false) {
                Intent in = new Intent(context, MainActivity.class);
                // A receiver context has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //作成したIntentを用いてActivityを起動
                context.startActivity(in);
            } else {
                //ステータス逆順(ON/OFF)に切替
                result = !result;
                if (result) {
                    global.vib.vibrate(300);
                    global.setNotification();
                } else {
                    global.vib.vibrate(50);
                    global.cancelNotification();
                }
                // ストレージ保存
                global.saveAppStatus(result);
                // ウィジット更新
                AppWidget.pushWidgetUpdate(context.getApplicationContext(), result);
            }
        }
    }

}

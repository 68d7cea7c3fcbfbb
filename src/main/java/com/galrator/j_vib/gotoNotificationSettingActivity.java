/*
 * Shows a screen whose button opens the system notification listener settings, or accessibility
 * settings on older platforms, and closes itself on return once access is reported. The click sets
 * a flag; onStart then asks the shared Global for the notification state, pushes a widget update
 * and finishes.
 */
package com.galrator.j_vib;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

public class gotoNotificationSettingActivity extends Activity {

    private String TAG ="gotoNotificationSettingActivity--------------------";
    private Global global;

    /**
     * Set by the click so onStart acts only after a trip to settings, not on the first launch.
     */
    private Boolean isStartActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_goto_notification_setting);

        global = (Global) this.getApplication();
        global.init();

        Button gotoSystemSettingNA = findViewById(R.id.gotoSystemSettingNA);
        gotoSystemSettingNA.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent;
                // The notification listener settings action exists from API 18 (JELLY_BEAN_MR2);
                // earlier versions fall back to accessibility settings.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                }else{
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                }
                isStartActivity = true;
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the check fails the flag stays set, so every later return to this screen checks
        // again.
        if(isStartActivity){
            if(global.isNotification()){
                AppWidget.pushWidgetUpdate(getApplicationContext(), global.isAppActive);
                // 権限が取れている場合はフラグをリセットして終了
                isStartActivity = false;
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

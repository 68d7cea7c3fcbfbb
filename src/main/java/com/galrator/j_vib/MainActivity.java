/*
 * Hosts the main screen: a toggle that switches the app's vibration feature on or off, buttons
 * that open the app list, help, about and three system permission screens, and a grid of icons for
 * the registered packages. Global, the application object, holds the shared state; onCreate calls
 * its init() and every handler reads or writes it. onStart runs each time the screen becomes
 * visible and re-syncs everything. It rebuilds the icon grid and hides the buttons for permissions
 * already granted. It also brings the toggle in line with the status stored in Global, using the
 * widgetAction flag so that this sync does not vibrate or post again.
 */
package com.galrator.j_vib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private String TAG = "MainActivity--------------------";
    private ToggleButton OnOffTBtn;
    private Global global;
    private GridView gridView;
    private Vibrator vib;
    /**
     * Set by onStart just before it moves the toggle to match Global, so the next listener call
     * only saves and refreshes the widget instead of vibrating and posting; the listener clears it
     * after that one event.
     */
    private Boolean widgetAction = false;

    private Button btnToNotificationSetting;
    private Button btnToPermissionREAD_PHONE_STATE;
    private Button btnToPermissionWRITE_SETTINGS;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any other code is ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The cast requires the app's Application class to be Global; init() runs before the
        // toggle reads isMainBtnStatus below.
        global = (Global) getApplication();
        global.init();
        vib = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);

        OnOffTBtn = findViewById(R.id.toggleButton1);

        // The initial state is set before the listener is attached, so it triggers no listener
        // call.
        OnOffTBtn.setChecked(global.isMainBtnStatus());
        OnOffTBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // 必要な設定が揃っていなければONにしない
                if (isChecked == true && global.isAppSetting() == false) {
                    // 強制CHECK_OFFに
                    OnOffTBtn.setChecked(false);
                    // The setChecked(false) above re-enters this listener with false, which runs
                    // the OFF path first; this outer call then continues as OFF too, so the ON
                    // path never runs while isAppSetting() is false.
                    isChecked = false;
                }

                // Skipped for the single event caused by onStart's sync, since the notification
                // side already matches the stored status.
                if (widgetAction == false) {
                    // Notification ON/OFF
                    if (isChecked == true) {
                        // A 300 ms pulse confirms switching on; switching off gives no pulse here.
                        vib.vibrate(300);
                        global.setNotification();
                    } else {
                        global.cancelNotification();
                    }
                }

                Log.d(TAG, "isChecked=" + isChecked);

                // widgetからOnStart経由できたActionなのでTOGGLE処理しない
                widgetAction = false;

                // ストレージ保存
                global.saveAppStatus(isChecked);
                // ウィジット更新
                AppWidget.pushWidgetUpdate(getApplicationContext(), isChecked);
            }
        });


        // 登録アプリ一覧画面開く
        Button btnToAppList = findViewById(R.id.toAppList);
        btnToAppList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), appList.class);
                startActivity(intent);
            }
        });


        // 説明文画面開く
        Button btnToHelp = findViewById(R.id.toHelp);
        btnToHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
            }
        });


        // About画面開く
        Button btnToAbout = findViewById(R.id.toAbout);
        btnToAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });


        // Opens the system screen where notification access is granted; the intent action depends
        // on the API level, with accessibility settings below JELLY_BEAN_MR2 and notification
        // listener settings from it on.
        btnToNotificationSetting = findViewById(R.id.gotoSystemSettingNA);
        btnToNotificationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //通知読み取りを許可するシステム画面へ
                Intent intent;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS); // api18未満のときのAction
                } else {
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS); // api18以上のときのAction
                }
                startActivity(intent);
            }
        });

        btnToPermissionREAD_PHONE_STATE = findViewById(R.id.gotoPermissionREAD_PHONE_STATE);
        btnToPermissionREAD_PHONE_STATE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens once the permission is held. The rationale check only logs;
                // requestPermissions runs either way, and if the user chose not to be asked again
                // the system answers at once with a denial, which onRequestPermissionsResult turns
                // into a toast.
                if ( global.isPermissionREAD_PHONE_STATE() == false ) {
                    //まだ、許可されていなければ システム画面で許可確認する
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                        Log.d(TAG, "許可ダイアログで今後表示しないにチェックされていない");
                    }
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                }
            }
        });

        btnToPermissionWRITE_SETTINGS = findViewById(R.id.gotoPermissionWRITE_SETTINGS);
        btnToPermissionWRITE_SETTINGS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WRITE_SETTINGS is a special permission with no runtime dialog, so the user is
                // sent to the per-app system screen after a guidance toast.
                if (global.isPermissionWRITE_SETTINGS() == false ) {
                    //まだ、許可されていなければ システム画面で許可確認する
                    //ガイダンス
                    Toast.makeText(getApplicationContext(),
                            "バイブレーションするために「システム設定の書き込み」を許可して下さい!",Toast.LENGTH_LONG).show();

                    //システム設定、書き込み画面へ
                    Intent it = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    startActivity(it);
                }
            }
        });

    }

    // パーミッションの許可結果取得
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the phone-state request code is handled; the result is logged and the button
        // visibility is recomputed from Global in onStart.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                // An empty grantResults array, as after an interrupted request, is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is granted
                    Log.d(TAG, "permission.PHONE_STATE が許可されました");
                } else {
                    // The permission is denied
                    Log.d(TAG, "許可されませんでした");
                }

                // 初回拒否＆「今後表示しない」
                if (!global.isPermissionREAD_PHONE_STATE()
                        && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    // While the permission is denied, a false rationale means the system will not
                    // ask again. The toast points the user to the app's permission settings.
                    Toast.makeText(getApplicationContext(),
                            "設定＞アプリ＞Galrator_Vibの「電話」権限が必要です",Toast.LENGTH_LONG).show();
                }
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilt on every start so packages saved in the app list screen appear when the user
        // comes back.
        createGridViewApp();

        //通知読み取り許可ON/OFFをボタン表示ON/OFFに
        Boolean result = false;
        // result becomes true if any one of the three checks below passes; it only drives the
        // guidance header.
        if (global.isNotification() == true) {
            // ボタン非表示
            btnToNotificationSetting.setVisibility(View.GONE);
            result = true;
        } else {
            btnToNotificationSetting.setVisibility(View.VISIBLE);
        }

        //電話状態の許可ON/OFFをボタン表示ON/OFFに
        if (global.isPermissionREAD_PHONE_STATE() == true ) {

            btnToPermissionREAD_PHONE_STATE.setVisibility(View.GONE);
            result = true;
        } else {
            btnToPermissionREAD_PHONE_STATE.setVisibility(View.VISIBLE);
        }

        if (global.isPermissionWRITE_SETTINGS() == true) {
            btnToPermissionWRITE_SETTINGS.setVisibility(View.GONE);
            result = true;
        } else {
            btnToPermissionWRITE_SETTINGS.setVisibility(View.VISIBLE);
        }

        // 設定アプリのガイダンス TextView より上
        TextView headerText = findViewById(R.id.tv_app_setting);
        // Example: notification access granted but both permissions missing gives result true, so
        // the header hides while the two permission buttons stay visible.
        if (result == true) {
            //どれか一つでも許可されていたらガイダンス非表示
            headerText.setVisibility(View.GONE);
        } else {
            //どれも許可されていない場合はガイダンス表示
            headerText.setVisibility(View.VISIBLE);
        }

        // widgetの更新
        AppWidget.pushWidgetUpdate(getApplicationContext(),global.isMainBtnStatus());

        // アプリ未登録の場合はガイダンス表示
        TextView tv_no_app = findViewById(R.id.tv_no_app);
        if ( global.isAppList() == true) {
            tv_no_app.setVisibility(View.GONE);
        } else {
            tv_no_app.setVisibility(View.VISIBLE);
        }

        // 設定が揃っていない場合はボタンを切り替え、リスナー側で強制OFFにする
        if (global.isAppSetting() == false) {
            // Flipping the toggle always ends on OFF: from checked it goes unchecked and the
            // listener runs the OFF path; from unchecked it goes checked and the listener forces
            // it back off. Returning skips the sync below, which could switch it on.
            OnOffTBtn.setChecked(!OnOffTBtn.isChecked());
            return;
        }

        // Global側のON/OFFステータスとボタンの
        // ON/OFFステータスが異なっていたら Global側に合わせる
        if (global.isMainBtnStatus() != OnOffTBtn.isChecked()) {
            // The button only changes when it differs from Global, so the flag is set only when a
            // listener call will follow and consume it.
            widgetAction = true; // widgetからOnStart経由できたActionなのでTOGGLE処理しない
            OnOffTBtn.setChecked( global.isMainBtnStatus() );
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //GridViewで表示
    // 選択済みのパッケージ表示
    private void createGridViewApp(){
        // PackageManager
        final PackageManager packageManager = this.getPackageManager();

        // GridView に表示するデータのリスト
        final List<AppData> appDatas = new ArrayList<AppData>();
        // Each package name in global.packages yields one cell, in list order; the phone entry
        // uses the icon kept in Global instead of a package icon.
        for (String PName : global.packages) {
            AppData appData = new AppData();
            // 優先機能のPhoneを指す
            if ( PName.equals(global.getVibPhonePackageName()) ) {
                // 通知画面/メイン画面でのアイコンはAPKとは別管理
                appData.icon = global.getVibPhoneIcon_Drawable();
            } else {
                try {
                    // If the package is no longer installed the icon stays null and the cell is
                    // still added, so it shows an empty image.
                    appData.icon = packageManager.getApplicationIcon(PName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            appDatas.add(appData);
        }

        // ArrayAdapter
        final AppGridAdapter adapter = new AppGridAdapter(this, 0, appDatas);

        // GridView
        gridView = this.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
    }

    /**
     * AppGridAdapter
     */
    private class AppGridAdapter extends ArrayAdapter<AppData> {

        /** LayoutInflater */
        private LayoutInflater inflater;

        public AppGridAdapter(Context context, int resource, List<AppData> appDatas) {
            super(context, resource, appDatas);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // holderはgridview_item.xmlのレイアウトに対応させる。
            final ViewHolder holder;
            // A recycled convertView already carries its ViewHolder in the tag, so findViewById
            // runs only once per created cell.
            if (null == convertView) {
                // Viewの参照を保持する
                convertView = inflater.inflate(R.layout.gridview_item, null);
                holder = new ViewHolder();
                holder.imageIcon = convertView.findViewById(R.id.icon);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final AppData appData = getItem(position);

            // Always set, even to null, so a recycled cell never keeps the previous item's icon.
            holder.imageIcon.setImageDrawable(appData.icon); // アイコン
            return convertView;
        }


    }



    /**
     * AppData
     */
    private static class AppData {

        /** アプリケーションアイコン */
        Drawable icon;

    }

    /**
     * ViewHolder
     */
    private static class ViewHolder {

        /** ビュー */
        ImageView imageIcon;

    }


    // Playストアに飛ばす
    public void gotoGooglePlay(Context context,String pkg) {

        Log.d(TAG,"gotoPlayApp");

        // Playストアのアプリページを開く
        String url = "https://play.google.com/store/apps/details?id=" + pkg;
        // Builds a store page view intent from the given package name; a startActivity failure,
        // such as no app to handle it, is caught and only printed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Application subclass that holds the state and helpers shared by the service, widget and
 * activities: the on/off status, the watched package list and the vibration log, kept as a boolean
 * and JSON strings in one private SharedPreferences file. init reloads the status and, when the
 * in-memory list is empty, the package list. runVibrat is the main path: it checks the status and
 * busy flags, appends the package name to the stored log, holds a wake lock, switches ringer
 * settings so vibration can happen, then vibrates and restores the user's settings on Handler
 * timers. The permission and access checks feed isAppSetting.
 */
package com.galrator.j_vib;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class Global extends Application {
    private String TAG = "Global--------------------";

    //宣言(変数)
    public static String prefName = "pref";
    public static String key_packages = "packages";
    public static String key_status = "status";
    public static String key_logs = "logs";
    public static String IS_NL = "enabled_notification_listeners";

    //宣言(可変変数)
    public Boolean isAppActive, isVibrating = false, isPhoneRunning = false;
    /**
     * Watched package names; init loads them from preferences only while this list is empty, and
     * add or remove change memory only until savePackages or clearPackages writes it.
     */
    public ArrayList<String> packages = new ArrayList<>();
    /**
     * Created with the Application object on the main thread, so runVibrat's delayed tasks run on
     * the main looper.
     */
    public Handler handler = new Handler();
    /**
     * Used both as the vibration length and as the delay before settings are restored, so
     * restoring starts as the vibration ends.
     */
    public int vibmsA = 7000; //振動時間(ms)
    public ProgressDialog loading;
    /**
     * Captured by setRingingMode and written back by setUserRingingMode; only the latest capture
     * is kept, so a second capture before restoring would overwrite the user's values.
     */
    private int ringerMode, vibMode;
    private PowerManager pm;
    private PowerManager.WakeLock wakelock;
    public ArrayList<String> logList = new ArrayList<>();
    public String packageNameForLog = "", debugNote = ""; //ログ保存用。パッケージ名、デバッグ用メモ
    private AudioManager am;

    public Vibrator vib;



    /**
     * Called at the start of most entry points; the status is reread every time, but a non-empty
     * package list in memory is kept as is, so a list saved elsewhere is not reloaded until
     * packages is emptied.
     */
    public void init() {

        //読み込み処理
        isAppActive = getAppStatus();

        //リスト
        if (packages.size() == 0) {
            packages = getPackages();
        }

        //振動サービス取得
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    ///////////////////
    ////////////////////////
    //////////////////
    // 動作をするための判定

    public Boolean isMainBtnStatus(){
        return getAppStatus();
    }

    /**
     * && stops at the first failing check, so the later permission checks and their log lines are
     * skipped when notification access is off.
     */
    public Boolean isAppSetting() {

        //通知の許可、パッケージの有無、パーミッションを確認する
        return (isNotification() && isAppList() && isPermissionREAD_PHONE_STATE() && isPermissionWRITE_SETTINGS()) ?true :false;
    }

    ///////////////////
    ////////////////////////
    //////////////////
    // ビブラート通知

    // PHONE(通知時)の定義

    public String getVibPhonePackageName(){
        // For a package x.y this gives x.y_Phone, a name that can sit in the lists beside real
        // package names.
        return getPackageName() + "_Phone";
    }

    public Drawable getVibPhoneIcon_Drawable(){
        return getDrawableResource(R.drawable.galrator_phone);
    }

    //実行メソッド

    public void runPhone(){

        //ビブラート動作
        runVibrat();
    }

    /**
     * Saves the current ringer mode and vibrate_when_ringing (a missing setting reads as 0), then
     * moves silent to vibrate and turns vibrate_when_ringing on when it was below 1. Writing
     * either can throw SecurityException without the needed grant; runVibrat catches that.
     */
    public void setRingingMode(){
        //サイレントモードからマナーモードへ(AudioManager.RINGER_MODE_SILENT → AudioManager.RINGER_MODE_VIBRATE)

        am = (AudioManager)getSystemService(AUDIO_SERVICE);
        ringerMode = am.getRingerMode();
        vibMode = android.provider.Settings.System.getInt(getContentResolver(), "vibrate_when_ringing", 0);

        Log.d(TAG, "RingerMode=" + ringerMode + " / vibMode=" + vibMode);

        //サイレントモードか？
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            Log.d(TAG, "Set:サイレントモード ＞ マナーモード");
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        if(vibMode < 1){
            android.provider.Settings.System.putInt(getContentResolver(), "vibrate_when_ringing", 1);
        }
    }

    /**
     * Uses the am set by setRingingMode, so it must run only after that call.
     */
    public void setUserRingingMode(){
        //元の設定へ戻す
        Log.d(TAG, "Return:RingerMode=" + ringerMode + " / vibMode=" + vibMode);
        am.setRingerMode(ringerMode);
        android.provider.Settings.System.putInt(getContentResolver(), "vibrate_when_ringing", vibMode);
    }

    //NS(通知時)の定義

    public void runNS(){
        //ビブラート動作
        runVibrat();
    }

    //バイブレート振動処理

    public void runVibrat(){

        //設定
        init();

        //動作判定
        if (isAppActive && !isVibrating && !isPhoneRunning) {

            //振動している状態にする
            isVibrating = true;

            //ログ保存（振動させたパッケージ名）
            updateLogList(packageNameForLog);

            //wakeLockを実行（スクリーンロック時に作動させる）
            pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The lock is held from here until the second delayed task releases it, or until
            // setRingingMode is refused. With vibmsA = 7000 that is 500 + 7000 = 7500 ms after
            // the call, so the delays still run while the screen is locked.
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, getString(R.string.app_name));

            //wakeLockを取得する
            wakelock.acquire();

            //振動するための設定
            try {
                // If a write is refused, ringerMode has already been captured, so the catch block
                // can put the ringer back.
                setRingingMode();
            } catch (SecurityException e) {
                //設定を変更できなければ、マナーモードを戻して振動しない
                e.printStackTrace();
                // Undoing the ringer change, the busy flag and the wake lock lets a later
                // notification try again from a clean state.
                am.setRingerMode(ringerMode);
                isVibrating = false;
                wakelock.release();
                return;
            }

            //500ms後に振動を開始する
            handler.postDelayed(() -> {
                // Runs 500 ms after the call on the main looper; vib was refreshed by init at the
                // top of runVibrat.
                vib.vibrate(vibmsA);

                // Until this restore task runs, isVibrating stays true, so notifications arriving
                // during the vibration are ignored rather than queued.
                handler.postDelayed(() -> {
                    //振動やめる
                    setUserRingingMode();
                    isVibrating = false;
                    wakelock.release();
                }, vibmsA);

            }, 500);
        }
    }


    ///////////////////
    ////////////////////////
    //////////////////
    // パッケージ設定

    //起動するパッケージの有無判定

    public Boolean isAppList(){
        getPackages();
        return (packages.size() > 0)?true:false;
    }

    //リストの検索

    public Boolean isPackageListSameData(String data){
        // Exact, case-sensitive match, as in removePackageList.
        return packages.contains(new String(data));
    }


    //リストの追加

    public void addPackageList(String data){

        //パッケージ名がある場合は追加しない。
        if(!isPackageListSameData(data)){
            // Duplicates are skipped by the exact-match check; callers must call savePackages for
            // the addition to survive a restart.
            packages.add(data);
        }
    }

    //リストの削除

    public void removePackageList(String data){
        ArrayList<String> list = packages;
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            final String s = it.next();
            // Only the entry equal to data is removed, so "com.a" leaves "com.ab". The
            // iterator's remove avoids a ConcurrentModificationException. list is the packages
            // object itself, and nothing is saved here; savePackages must be called afterwards.
            if (s.equals(data)) {
                it.remove();
            }
        }
    }

    ///////////////////
    ////////////////////////
    //////////////////
    // その他

    //配列⇔Json変換

    public String arrayListToJsonString(ArrayList data) {
        // Each element is put at its own index, so order is kept: a list of a and b becomes the
        // string ["a","b"]. A put that throws is logged and the loop goes on.
        JSONArray jsonArray = new JSONArray();
        int len = data.size();
        for(int i = 0; i < len; i++) {
            try {
                jsonArray.put(i, data.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * Reverses arrayListToJsonString; optString turns each item into a string, and text that is
     * not a JSON array is logged and gives an empty list, so the result is never null.
     */
    public ArrayList jsonStringToArrayList(String data) {
        ArrayList list = new ArrayList();
        try {
            JSONArray jsonArray = new JSONArray(data);
            int len = jsonArray.length();
            for(int i = 0; i < len; i++) {
                String str = jsonArray.optString(i);
                list.add(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    ///////////////////
    // 通知の判定

    public Boolean isNotification(){
        // Below API 18 notification access is judged from the enabled accessibility services, from
        // 18 on from the enabled notification listeners.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)?isAccessibilityListener():isNotificationListener();
    }

    //SDKバージョン18以上の場合

    public Boolean isNotificationListener() {
        // The secure setting holds enabled listener component names separated by colons; null
        // means none is enabled.
        final String list = android.provider.Settings.Secure.getString(getContentResolver(), IS_NL);

        if (list == null) {
            return false;
        }

        final String[] names = list.split(":");
        for (final String name : names) {
            // A prefix match, so any listed component whose name starts with this package name
            // counts.
            if (name.startsWith(getPackageName())) { //packageNameから始まる文字列があるかを判定する(true or false)
                return true;
            }
        }
        return false;
    }

    //SDKバージョン17以下の場合

    public Boolean isAccessibilityListener(){

        int accessibilityEnabled = 0;
        try {
            // A missing setting leaves the default 0, which counts as disabled.
            accessibilityEnabled = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (android.provider.Settings.SettingNotFoundException e) {
        }

        if (accessibilityEnabled != 1) {
            return false;
        }
        String settingValue = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (settingValue != null && !settingValue.equals("")) {
            String[] names = settingValue.split(":");
            for(String name : names)
                if (name.startsWith(getPackageName())) {
                    return true;
                }
        }
        return false;
    }

    ///////////////////
    // 通知行う

    public void setNotification(){
        // Ongoing notification with fixed id 1 that opens MainActivity when tapped; posting again
        // with id 1 replaces the earlier one instead of adding another.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap large = BitmapFactory.decodeResource(getResources(), R.drawable.icon_large);

        //通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.icon_small);
        builder.setContentTitle(getString(R.string.content_title));
        builder.setContentText(getString(R.string.content_text));
        builder.setLargeIcon(large);
        builder.setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Removes every notification this app has posted, not only id 1.
     */
    public void cancelNotification(){
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    ///////////////////
    //　パーミッション確認

    public Boolean isPermissionREAD_PHONE_STATE(){

        // Below API 23 permissions are granted at install, so the result stays true.
        boolean status = true;

        //パーミッション確認（アンドロイド6以降の場合）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "isPermissionREAD_PHONE_STATE=" + status);

            //パーミッションが許可されていない場合。
            if(!status){
                Log.d(TAG, "permission.READ_PHONE_STATE が許可されていません");
            }
        }
        return status;
    }


    public Boolean isPermissionWRITE_SETTINGS(){
        //システム設定の変更の権限を持っているか

        Boolean status = true;

        //パーミッション確認（アンドロイド6以降の場合）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reports the separate system-settings grant that setRingingMode needs for
            // its putInt calls.
            status = Settings.System.canWrite(getApplicationContext());
            Log.d(TAG, "WRITE_SETTINGS = " + status);

            //パーミッションが許可されていない場合。
            if(!status) Log.d(TAG, "permission.WRITE_SETTINGS が許可されていません");
        }

        return status;
    }

    ///////////////////
    // アプリの状態をプリファレンスへ保存
    public void saveAppStatus(Boolean status){
        savePrefBoolean(key_status, status);
    }

    //プリファレンスからアプリの状態を受け取る

    public Boolean getAppStatus(){
        // getPrefBoolean defaults to false, so the app counts as off until a status has been
        // saved.
        return getPrefBoolean(key_status);
    }

    ///////////////////
    // パッケージをプリファレンスへ保存
    public void savePackages(){
        savePrefString(key_packages, arrayListToJsonString(packages));
    }

    /**
     * Replaces the list object instead of emptying it, so a caller still holding the old reference
     * keeps the old names.
     */
    public void clearPackages(){
        packages = new ArrayList<>();
        savePrefString(key_packages, arrayListToJsonString(packages));
    }

    //プリファレンスからパッケージを受け取る

    public ArrayList getPackages(){

        //プリファレンスからpackagesを取得し、リスト化
        String data = getPrefString(key_packages);
        return (data != "")?jsonStringToArrayList(data):new ArrayList();
    }

    ///////////////////
    // Prefからのデータ挿入

    public void savePrefString(String key, String data){
        // commit writes synchronously, blocking the calling thread until the preference file is
        // stored.
        getSharedPreferences(prefName, MODE_PRIVATE).edit().putString(key, data).commit();
    }

    public String getPrefString(String key){
        return getSharedPreferences(prefName, MODE_PRIVATE).getString(key, "");
    }

    public void savePrefBoolean(String key, Boolean status){
        getSharedPreferences(prefName, MODE_PRIVATE).edit().putBoolean(key, status).commit();
    }

    public Boolean getPrefBoolean(String key){
        boolean ret = getSharedPreferences(prefName, MODE_PRIVATE).getBoolean(key, false);
        Log.d(TAG,  "getPrefBoolean=" + ret);

        return ret;
    }

    ///////////////////
    // ログデータの格納

    public void saveLogList(){
        // Writes the whole in-memory log; updateLogList reloads the stored log before appending,
        // so this write keeps earlier entries. Nothing limits how long the log grows.
        savePrefString(key_logs, arrayListToJsonString(logList));
    }

    //プリファレンスから既存のログデータを受け取る

    public ArrayList getLogList(){

        //プリファレンスからログデータを取得し、リスト化
        String data = getPrefString(key_logs);
        return (data != "")?jsonStringToArrayList(data):new ArrayList();
    }

    //ログデータの中に追加

    public void addLogList(String data){

        //ArrayListにパッケージ名を追加する
        logList.add(data);
    }

    //ログデータの全削除

    public void clearLogList(){

        //ArrayListを破棄
        logList = new ArrayList();

        //clearしたリストをプリファレンスに保存
        savePrefString(key_logs, arrayListToJsonString(logList));
    }

    //プリファレンスから既存のログデータの元にアプリ側から受け取った個々のログデータを追加

    public void updateLogList(String data){

        //プリファレンスより既存のログデータを受け取る
        logList = getLogList();

        //ログデータの中に追加
        addLogList(data);

        //ログデータの格納
        saveLogList();
    }

    ///////////////////
    // 処理中ダイアログの設定

    public void setLoading(Context context){

        //処理中ダイアログ
        loading = new ProgressDialog(context);
        // Only builds the dialog; callers show and dismiss it, and an Activity context is needed
        // for it to be shown.
        loading.setMessage("Loading...");
        loading.setIndeterminate(true);
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading.setCancelable(false); //falseでBackなど押してもキャンセルされない
    }

    ///////////////////
    // Drawableを適切なメソッドで取得

    public Drawable getDrawableResource(int id){
        // Context.getDrawable(int) exists from API 21; older versions fall back to the Resources
        // call.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?getDrawable(id): getResources().getDrawable(id);
    }
}

/*
 * Listens for posted status bar notifications and triggers the notification vibration for
 * registered packages. For each notification it re-initialises Global and stops unless Global
 * marks the app active. It then checks the posting package against the registered list and
 * requires ticker text or a non-empty title. Only then does it record the package and a debug note
 * and call runNS().
 */
package com.galrator.j_vib;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NService extends NotificationListenerService {

    private String TAG = "Notification--------------------";
    Global global;

    //サービスの生成時に呼ばれる
    @Override
    public void onCreate() {
        super.onCreate();

        // Global is fetched once here and reused by every callback; onNotificationPosted still
        // calls init() each time so state saved elsewhere is picked up.
        global = (Global) getApplicationContext();
    }


    // サービスのインテントがスタートする度に呼ばれる
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    //通知をキャッチするたびに毎回呼ばれる
    @Override
    public void onNotificationPosted(StatusBarNotification _sbn) {
        //毎回globalを初期化
        global.init();

        // アプリのアクティブチェック
        if (global.isAppActive == false) {
            return;
        }

        // 許可リストAPKと一致する場合のみ処理開始
        if (global.isPackageListSameData(_sbn.getPackageName())) {


            //ステータスバーに表示される通知オブジェクト
            Notification notification = _sbn.getNotification();

            if (notification == null) {
                return;
            }

            //通知本文
            String sbnTickerText = null;
            if(notification.tickerText != null) {
                sbnTickerText = notification.tickerText.toString();
            }

            //タイトル
            Boolean sbnTitle = false;
            if (notification.extras != null) {
                String str = notification.extras.getString(Notification.EXTRA_TITLE);
                if (str != null && !"".equals(str)) {
                    sbnTitle = true;
                }
            }

            // 本文でもない、タイトルもない場合アクション不要
            // ただし、アプリごとに通知の出方の性質が違うので
            // マッチング出来てない可能性もあるから、タイトル あるなしマッチングを
            // エッジ条件とする
            if (sbnTickerText != null || sbnTitle == true) {

                // Example: a notification with null ticker text but a title still passes; one with
                // null ticker and an empty or missing title is ignored.
                global.packageNameForLog = _sbn.getPackageName();
                // debugNote embeds the raw ticker and title, so a null ticker appears as the text
                // null.
                global.debugNote = _sbn.getPackageName() + "[tickerText=" + notification.tickerText + " / sbnTitle=" + notification.extras.getString(Notification.EXTRA_TITLE) + "]";

                //通知があった時のバイブを開始
                global.runNS();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }



}

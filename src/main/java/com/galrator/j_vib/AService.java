/*
 * Listens for notification-state-changed accessibility events and asks the shared Global object to
 * vibrate, but only when the app is switched on and the posting package is in the stored list.
 * onCreate fetches Global, onServiceConnected narrows the events delivered, and each event first
 * reloads Global's state with init. The package name is stored on Global before runNS so the
 * vibration routine can log which app triggered it.
 */
package com.galrator.j_vib;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.accessibility.AccessibilityEvent;

public class AService extends AccessibilityService {
    private String TAG = "Accessibility--------------------";
    /**
     * Cast from the application context in onCreate, which runs before any event arrives; the cast
     * works only if Global is this app's Application class.
     */
    Global global;

    //起動時

    @Override
    public void onCreate() {
        super.onCreate();

        //変数格納
        global = (Global)getApplicationContext();
    }

    //アクセス許可時

    @Override
    protected void onServiceConnected() {

        //オブジェクトを取得
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        //イベントの管理するタイプ（通知の状態変化）
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        //汎用的なアクセシビリティーフィードバックタイプを割り当てる（フィードバックのタイプは全ての種類）
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

        //アクセシビリティーイベントを処理するまでに待機する時間
        info.notificationTimeout = 100;

        //デフォルトのフラグを設定する
        info.flags = AccessibilityServiceInfo.DEFAULT;

        //ACCESSIBILITY_SERVICESを構成するAccessibilityServiceInfoとして設定する
        setServiceInfo(info);
    }


    //通知時

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        //毎回globalを初期化
        global.init();

        //通知のタイプが状態の変化の場合
        if(event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {

            //動作判定（アプリが起動しているかつ、実行するパッケージと合っているか）
            if (global.isAppActive && global.isPackageListSameData(event.getPackageName().toString())) {

                //イベントの通知時のパッケージ名を取得
                global.packageNameForLog = event.getPackageName().toString();

                //デバッグ用メモ
                global.debugNote = "AService";

                //実行
                global.runNS();
            }
        }
    }

    //割り込み時（何もしない）

    @Override
    public void onInterrupt() {
    }
}

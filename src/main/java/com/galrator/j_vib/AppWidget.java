/*
 * Draws the home-screen widget as one image button whose picture shows whether the app is active,
 * and wires the button to send a broadcast. onUpdate reads the saved status through Global and
 * redraws each widget id the system passes, while pushWidgetUpdate lets other code redraw every
 * placed instance with a status it supplies. Both paths end in updateAppWidget, which builds fresh
 * RemoteViews each time.
 */
package com.galrator.j_vib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {
    private String TAG = "AppWidget";

    private Global global;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        //変数格納
        global = (Global) context.getApplicationContext();
        // init rereads isAppActive from preferences, so the widget shows the saved status.
        global.init();

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, global.isAppActive);
        }
    }

    /**
     * isActive is unboxed in the condition, so it must be non-null; true selects btnstart, false
     * btnstop.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, Boolean isActive) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

        //リソースセットアップ
        views.setInt(R.id.imageBtn, "setImageResource", (isActive)?R.drawable.btnstart:R.drawable.btnstop);

        //クリック設定
        views.setOnClickPendingIntent(R.id.imageBtn, setPendingIntent(context, isActive));

        // Instruct the widget manager to update the widget（更新を実行）
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    //アップデートをした状態でそのウィジェットを表示する場合、下記を呼ぶ

    public static void pushWidgetUpdate(Context context, Boolean isActive) {

        //コンポーネントの設定
        ComponentName myWidget = new ComponentName(context, AppWidget.class);

        //ウィジェットマネージャーを使用して、ウィジェットIDを取得
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Returns every id placed for this provider; with no widget on screen the array is empty
        // and nothing is redrawn.
        int[] appWidgetIds = manager.getAppWidgetIds(myWidget);

        //IDに合った、更新
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, manager, appWidgetId, isActive);
        }
    }

    //クリックイベント取得（Intent）

    public static PendingIntent setPendingIntent(Context context, Boolean isActive){

        //インテントを定義
        Intent intent = new Intent();

        //名前
        intent.setAction(context.getString(R.string.action_widget_broadcast));

        //生成
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //戻り値
        return pendingIntent;
    }
}

/*
 * Shows the stored vibration log as a numbered list of app labels, with buttons to close, reload
 * or clear it. onCreate reads the log once through Global, maps each logged package name to its
 * label from the installed-application list, and joins the lines into one TextView. Refresh and
 * clear both restart the screen by finishing it and starting its own intent, so the list is
 * rebuilt from preferences.
 */
package com.galrator.j_vib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogsActivity extends Activity {
    private String TAG = "LogsActivity--------------------";
    private Global global;
    private ArrayList<String> logList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        //グローバル変数に格納
        global = (Global)getApplication();
        logList = global.getLogList();

        //データがあった場合、表示の準備
        TextView textView = findViewById(R.id.history);
        String value = "";
        // An empty log shows a fixed message and skips the installed-application lookup.
        if (logList.size() < 1) value = "履歴がありません。";
        else {

            //パッケージ名とアプリ名のペアを取得する
            HashMap<String, String> appInfos = new HashMap<>(); //パッケージ名とアプリ名を対で格納する
            // Labels for every installed app are loaded once, so each log entry needs only a map
            // lookup.
            PackageManager manager = getPackageManager();
            List<ApplicationInfo> apps = manager.getInstalledApplications(0);
            for (ApplicationInfo item : apps) {
                appInfos.put(item.packageName, item.loadLabel(manager).toString());
            }

            //アプリ名に変換させて、textBoxに表示する（改行を入れる）
            for (int i = 0; i < logList.size(); i++) {
                if(i > 0) value += "\n";
                // Numbering starts at 1 and lines are joined by newlines: two entries for apps A
                // and B give "1. A", a line break, then "2. B".
                value += (i+1) + ". " + appInfos.get(logList.get(i));
            }
        }
        textView.setText(value);

        //閉じるボタンの設定
        Button close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //更新ボタンの設定
        Button refresh= findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing and restarting with the same intent rereads the log from preferences.
                finish();
                startActivity(getIntent());
            }
        });

        //履歴クリア
        Button clear = findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //履歴を削除して再表示
                global.clearLogList();
                finish();
                startActivity(getIntent());
            }
        });
    }
}

/*
 * Lets the user pick which packages the app reacts to. onCreate shows a loading dialog from
 * Global, then a background thread builds the list and hands an adapter to the UI thread, which
 * attaches it and dismisses the dialog. The list has a phone entry first, then installed apps
 * sorted by package name that pass isPackageFilter. Ticking a row adds or removes its package in
 * Global at once; Save calls savePackages and closes, Clear empties the list and reopens the
 * screen. Each row's tick is read from Global, not from the ListView's own checked state.
 */
package com.galrator.j_vib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class appList extends Activity {

    private String TAG = "MainActivity--------------------";
    private ListView listView;
    private List<ApplicationInfo> applicationInfoList;
    /**
     * Filled only by the background thread before the adapter is built; the click listener indexes
     * it by row position, which matches because the adapter wraps this same list.
     */
    private List<AppData> dataList = new ArrayList<AppData>();
    private AppListAdapter appListAdapter;
    private Global global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);


        global = (Global) getApplicationContext();
        // ロード中画面
        global.setLoading(this);
        // The dialog stays up until the UI-thread runnable at the end of the loading thread
        // dismisses it.
        global.loading.show();

        // ListViewの取得
        listView = findViewById(R.id.listView);

        // チェックボックス(複数選択)、項目フォーカスなし
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);

        // チェックボックスの処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppData appData = dataList.get(position);
                CheckedTextView checkedTextView = view.findViewById(R.id.label);
                // The row's own tick is flipped by hand and then decides the action, so clicking a
                // ticked row removes the package and clicking an unticked one adds it.
                checkedTextView.setChecked(!checkedTextView.isChecked());

                if (checkedTextView.isChecked()) {
                    global.addPackageList(appData.pname);
                } else {
                    global.removePackageList(appData.pname);
                }
            }
        });


        // アプリ取得時間中は
        //  ListView描画処理しないようスレッド化
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // getApplicationList queries PackageManager once per installed app, which is slow,
                // so it runs off the UI thread; the adapter is built here too because it only
                // wraps dataList.
                getApplicationList();
                appListAdapter = new AppListAdapter(getApplicationContext(), 0, dataList);

                // 描画はUIスレッドで
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Views may only be touched from the UI thread, hence runOnUiThread.
                        listView.setAdapter(appListAdapter);
                        global.loading.dismiss();
                    }
                });
            }
        });
        th.start();

        // 保存して閉じる
        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row clicks only changed Global's package list; savePackages is called here
                // before the screen closes.
                global.savePackages();
                finish();
            }
        });

        // クリアして画面を開き直す
        Button btnClear = findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() followed by startActivity(getIntent()) recreates the screen, so the
                // list reloads and every tick is read again from Global after clearPackages.
                global.clearPackages();
                finish();
                startActivity(getIntent());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 一覧に表示するアプリを取得
    private void getApplicationList() {
        // 先頭は電話
        AppData phoneData = new AppData();
        // The phone entry is added first and unconditionally, using Global's package name and icon
        // instead of an installed app.
        phoneData.label = getString(R.string.app_phone);
        phoneData.icon = global.getVibPhoneIcon_Drawable();
        phoneData.pname = global.getVibPhonePackageName();
        dataList.add(phoneData);

        final PackageManager packageManager = getPackageManager();
        // Flags 0 returns every installed application; isPackageFilter narrows them below.
        applicationInfoList = packageManager.getInstalledApplications(0);

        // パッケージ名順に並べる
        Collections.sort(applicationInfoList, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo a, ApplicationInfo b) {
                // Ordering is by package name, not by the label shown, so the visible labels may
                // not read alphabetically.
                return a.packageName.compareTo(b.packageName);
            }
        });

        for (ApplicationInfo info : applicationInfoList) {
            if (isPackageFilter(info.packageName)) {
                AppData appData = new AppData();
                appData.label = info.loadLabel(packageManager).toString();
                appData.icon = info.loadIcon(packageManager);
                appData.pname = info.packageName;
                dataList.add(appData);
            }
        }
    }

    // 通知や着信に関わるパーミッションを持つアプリのみ対象にする
    public Boolean isPackageFilter(String pkg) {
        // 自アプリは除外
        if (pkg.equals(getPackageName())) {
            // The app's own package is never offered.
            return false;
        }

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that disappears between listing and lookup is skipped.
            return false;
        }

        String[] requestedPermissions = packageInfo.requestedPermissions;
        if (requestedPermissions == null) {
            // requestedPermissions is null when an app requests none; such apps are excluded.
            return false;
        }

        List<String> permissions = Arrays.asList(requestedPermissions);
        String prefix = "android.permission.";

        // 電話アプリ
        if (permissions.contains(prefix + "CONTROL_INCALL_EXPERIENCE")) {
            // CONTROL_INCALL_EXPERIENCE counts as a dialer only together with one of these four
            // further permissions; with none of them the app falls through to the later checks.
            if (permissions.contains(prefix + "INTERNAL_SYSTEM_WINDOW")) {
                return true;
            }
            if (permissions.contains(prefix + "SEND_RESPOND_VIA_MESSAGE")) {
                return true;
            }
            if (permissions.contains(prefix + "READ_PRECISE_PHONE_STATE")) {
                return true;
            }
            if (permissions.contains(prefix + "STOP_APP_SWITCHES")) {
                return true;
            }
        }
        // MODIFY_PHONE_STATE on its own qualifies only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && permissions.contains(prefix + "MODIFY_PHONE_STATE")) {
            return true;
        }
        // SMS / MMS
        if (permissions.contains(prefix + "RECEIVE_SMS")) {
            return true;
        }
        if (permissions.contains(prefix + "RECEIVE_MMS")) {
            return true;
        }
        // カレンダー
        if (permissions.contains(prefix + "READ_CALENDAR")) {
            return true;
        }
        // プッシュ通知
        if (permissions.contains("com.google.android.c2dm.permission.RECEIVE")) {
            // Any app requesting the cloud-to-device receive permission is included.
            return true;
        }
        // Gmail
        if (permissions.contains("com.google.android.gm.permission.READ_GMAIL")
                && permissions.contains("com.google.android.gm.permission.WRITE_GMAIL")) {
            // Both Gmail permissions are required; either one alone does not qualify.
            return true;
        }
        // Example: an app requesting only INTERNET and CAMERA reaches here and is excluded, while
        // adding READ_CALENDAR would have returned true earlier.
        return false;
    }

    /**
     * AppListAdapter
     */
    private class AppListAdapter extends ArrayAdapter<AppData> {

        /** LayoutInflater */
        private LayoutInflater inflater;

        /**
         * Resource 0 is passed because getView inflates listview_item itself.
         */
        public AppListAdapter(Context context, int resource, List<AppData> appDatas) {
            super(context, resource, appDatas);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // holderはlistview_item.xmlのレイアウトに対応させる。
            final ViewHolder holder;
            if (null == convertView) {
                // Viewの参照を保持する
                convertView = inflater.inflate(R.layout.listview_item, null);
                holder = new ViewHolder();
                holder.textLabel = convertView.findViewById(R.id.label);
                holder.imageIcon = convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AppData appData = getItem(position);

            holder.textLabel.setText(appData.label); // ラベル
            holder.imageIcon.setImageDrawable(appData.icon); // アイコン

            // 登録済みならチェックON
            holder.textLabel.setChecked(false);
            // The tick is cleared first because a recycled row may carry the previous item's tick;
            // it is then set only when Global holds this package.
            if (global.isPackageListSameData(appData.pname)) {
                holder.textLabel.setChecked(true);
            }
            return convertView;
        }
    }

    /**
     * ViewHolder
     */
    private static class ViewHolder {

        /** アイコン */
        ImageView imageIcon;

        /** ラベル */
        CheckedTextView textLabel;

    }

    /**
     * AppData
     */
    private static class AppData {

        /** アプリケーションアイコン */
        Drawable icon;

        /** アプリケーションラベル */
        String label;

        /** パッケージ名 */
        String pname;

    }
}

package com.galrator.j_vib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

/**
 * The state of the phone that a test starts from, set through Android's own settings.
 */
final class Device {

    private Device() {
    }

    static Global app() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    /** A new install: writing system settings not allowed; the rest is as a new app starts. */
    static Global fresh() {
        return writeSettings(AppOpsManager.MODE_DEFAULT);
    }

    private static Global writeSettings(int mode) {
        Global global = app();
        shadowOf((AppOpsManager) global.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), global.getPackageName(), mode);
        return global;
    }

    /** All four settings of isAppSetting met, with packages saved. */
    static Global ready(String... packages) {
        Global global = writeSettings(AppOpsManager.MODE_ALLOWED);
        Settings.Secure.putString(global.getContentResolver(), Global.IS_NL,
                global.getPackageName() + "/" + NService.class.getName());
        shadowOf(global).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        for (String p : packages) {
            global.addPackageList(p);
        }
        global.savePackages();
        return global;
    }

    /** An installed app labelled with the last part of its name, asking for these permissions. */
    static void install(String pkg, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.RED));
    }

    /** A placed widget of AppWidget; returns its id. */
    static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(AppWidget.class, R.layout.app_widget);
    }

    /** The drawable resource that the widget's button shows. */
    static int widgetImage(int widgetId) {
        ImageView button = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(R.id.imageBtn);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}

/*
 * Drives MainActivity against states that Device prepares. The toggle, with all settings met,
 * vibrates, posts ongoing notification 1 and switches the widget image between btnstart and
 * btnstop. With settings incomplete, the toggle is refused. The grant buttons cover notification
 * access, the phone permission and write-settings. Other buttons open the help screen, the about
 * screen and the Play page. Outgoing screens are checked through the intent Robolectric records,
 * and the help and about screens are built from that intent.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The main switch, the grant buttons, the help and about screens, and the Play page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private NotificationManager notifications(Global global) {
        return (NotificationManager) global.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void switchOnIsRefusedWhileSettingsAreIncomplete() {
        Global global = Device.app();
        // The list is saved but no setting is granted, so the toggle must stay off and nothing is
        // posted.
        global.addPackageList(global.getVibPhonePackageName());
        global.savePackages();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton toggle = main.findViewById(R.id.toggleButton1);

        toggle.performClick();

        assertFalse(toggle.isChecked());
        assertFalse(global.getAppStatus());
        assertEquals(0, shadowOf(notifications(global)).size());
    }

    @Test
    public void switchTurnsOnAndOffWithAllSettings() {
        Global global = Device.ready(Device.app().getVibPhonePackageName());
        // A placed widget lets the test read the image the toggle sets on it.
        int widget = Device.placeWidget();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton toggle = main.findViewById(R.id.toggleButton1);

        toggle.performClick();

        assertTrue(toggle.isChecked());
        assertTrue(global.getAppStatus());
        Vibrator vib = (Vibrator) global.getSystemService(Context.VIBRATOR_SERVICE);
        // Turning on runs a 300 ms vibration.
        assertEquals(300, shadowOf(vib).getMilliseconds());
        Notification n = shadowOf(notifications(global)).getNotification(1);
        assertEquals(global.getString(R.string.content_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(global.getString(R.string.content_text), n.extras.getString(Notification.EXTRA_TEXT));
        // The notification is marked ongoing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.btnstart, Device.widgetImage(widget));

        toggle.performClick();

        assertFalse(global.getAppStatus());
        // Turning off cancels notification 1 and restores btnstop.
        assertNull(shadowOf(notifications(global)).getNotification(1));
        assertEquals(R.drawable.btnstop, Device.widgetImage(widget));
    }

    @Test
    public void onStartFollowsStatusChangedElsewhereWithoutTouchingTheNotification() {
        Global global = Device.ready(Device.app().getVibPhonePackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The status changes while the screen runs. After the restart, the toggle follows it, but
        // no notification is posted.
        global.saveAppStatus(true);

        controller.pause().stop().restart().start().resume();

        assertTrue(((ToggleButton) controller.get().findViewById(R.id.toggleButton1)).isChecked());
        assertTrue(global.getAppStatus());
        assertEquals(0, shadowOf(notifications(global)).size());
    }

    @Test
    public void grantButtonsOpenTheirScreensAndHideOnceGranted() {
        // Device.fresh leaves every grant button visible.
        Global global = Device.fresh();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        main.findViewById(R.id.gotoSystemSettingNA).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());

        main.findViewById(R.id.gotoPermissionREAD_PHONE_STATE).performClick();
        // Robolectric shows no permission dialog, so the captured request is answered by hand with
        // a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows a toast naming the phone permission.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("「電話」権限"));

        main.findViewById(R.id.gotoPermissionWRITE_SETTINGS).performClick();
        // The write-settings button shows a toast first and then opens the system screen.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("システム設定の書き込み"));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());

        // With every setting met, the hint and all three buttons are hidden after the restart.
        Device.ready();
        controller.pause().stop().restart().start().resume();
        for (int id : new int[] {R.id.tv_app_setting, R.id.gotoSystemSettingNA,
                R.id.gotoPermissionREAD_PHONE_STATE, R.id.gotoPermissionWRITE_SETTINGS}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    /**
     * Expects the content root's first child to be a container whose first child is the text view,
     * and compares that view's text with the string resource.
     */
    private void assertOpensScreenWithText(int button, Class<? extends Activity> screen, int text) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, started).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(opened.getString(text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void helpButtonOpensHelp() {
        assertOpensScreenWithText(R.id.toHelp, HelpActivity.class, R.string.help_text);
    }

    @Test
    public void aboutButtonOpensAbout() {
        assertOpensScreenWithText(R.id.toAbout, AboutActivity.class, R.string.about_text);
    }

    @Test
    public void playPageOpensItsUrlAndSurvivesNoHandler() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds an ACTION_VIEW intent for the store's details URL, with the package as id.
        main.gotoGooglePlay(main, "com.example.chat");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.chat", started.getDataString());

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent. The second call must return quietly, with no start recorded.
        shadowOf(Device.app()).checkActivities(true);
        main.gotoGooglePlay(main, "com.example.chat");
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

/*
 * Checks gotoNotificationSettingActivity. Its button opens the system notification-listener
 * settings, and on each restart it finishes once this app's NService is named in the listener
 * setting. The placed widget shows btnstart while the screen stays open and btnstop after it
 * closes.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The notification-access screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {

    @Test
    public void buttonOpensListenerSettingsAndScreenClosesOnceGranted() {
        Global global = Device.app();
        // The widget is placed while the status is on, and the status is turned off before the
        // screen opens.
        global.saveAppStatus(true);
        int widget = Device.placeWidget();
        global.saveAppStatus(false);
        ActivityController<gotoNotificationSettingActivity> controller =
                Robolectric.buildActivity(gotoNotificationSettingActivity.class).setup();
        gotoNotificationSettingActivity screen = controller.get();

        screen.findViewById(R.id.gotoSystemSettingNA).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());

        // Without listener access, the restart leaves the screen open.
        controller.pause().stop().restart().start().resume();
        assertFalse(screen.isFinishing());
        assertEquals(R.drawable.btnstart, Device.widgetImage(widget));

        // Writes "package/class" for NService into the secure setting named by Global.IS_NL. The
        // next restart then finishes the screen.
        Settings.Secure.putString(global.getContentResolver(), Global.IS_NL,
                global.getPackageName() + "/" + NService.class.getName());
        controller.pause().stop().restart().start().resume();
        assertTrue(screen.isFinishing());
        assertEquals(R.drawable.btnstop, Device.widgetImage(widget));
    }
}

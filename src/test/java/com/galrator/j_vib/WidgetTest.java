/*
 * Checks AppWidget's button. A tap, or the widget's broadcast action, flips Global's saved status.
 * Turning off vibrates 50 ms, clears notification 1 and shows btnstop. Turning on vibrates 300 ms,
 * posts notification 1 and shows btnstart. When the status is off and settings are incomplete, a
 * tap opens MainActivity and the status stays off.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The widget, and a tap on it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Clicks the button in the widget's rendered view, then idles the main looper so the work the
     * click starts runs before the asserts.
     */
    private static void tap(int widget) {
        shadowOf(AppWidgetManager.getInstance(Device.app())).getViewFor(widget)
                .findViewById(R.id.imageBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapFlipsStatusAndWidgetShowsIt() {
        Global global = Device.ready(Device.app().getVibPhonePackageName());
        global.saveAppStatus(true);
        Vibrator vib = (Vibrator) global.getSystemService(Context.VIBRATOR_SERVICE);
        NotificationManager nm = (NotificationManager) global.getSystemService(Context.NOTIFICATION_SERVICE);

        // the widget's action in a process where nothing has run yet
        global.sendBroadcast(new Intent(global.getString(R.string.action_widget_broadcast)));
        // Idling delivers the broadcast that flips the saved status from on to off.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(global.getAppStatus());
        // Turning off vibrates 50 ms.
        assertEquals(50, shadowOf(vib).getMilliseconds());
        // A widget placed while the status is off shows btnstop.
        int widget = Device.placeWidget();
        assertEquals(R.drawable.btnstop, Device.widgetImage(widget));

        tap(widget);

        assertTrue(global.getAppStatus());
        assertEquals(300, shadowOf(vib).getMilliseconds());
        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(R.drawable.btnstart, Device.widgetImage(widget));

        tap(widget);

        assertFalse(global.getAppStatus());
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(R.drawable.btnstop, Device.widgetImage(widget));
    }

    @Test
    public void tapWhileOffWithSettingsIncompleteOpensMainScreen() {
        // Device.fresh leaves the settings incomplete, so the tap opens the main screen instead of
        // switching on.
        Global global = Device.fresh();
        int widget = Device.placeWidget();
        assertEquals(R.drawable.btnstop, Device.widgetImage(widget));

        tap(widget);

        assertEquals(MainActivity.class.getName(),
                shadowOf(global).getNextStartedActivity().getComponent().getClassName());
        assertFalse(global.getAppStatus());
    }
}

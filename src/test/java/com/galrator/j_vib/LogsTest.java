/*
 * Checks LogsActivity, which shows Global's log list as numbered lines of app labels, and its
 * refresh, clear and close buttons. Entries are added with updateLogList before the screen is
 * built. Refresh and clear each finish the screen and start a new LogsActivity. Robolectric only
 * records that start, so the test builds each new instance itself.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The vibration history screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private static String shown(LogsActivity logs) {
        return ((TextView) logs.findViewById(R.id.history)).getText().toString();
    }

    @Test
    public void historyListsAppNamesAndItsButtonsWork() {
        Global global = Device.app();
        Device.install("com.example.chat");
        // Logging the same package twice gives two numbered lines. "chat" is the label
        // Device.install takes from the last name part.
        global.updateLogList("com.example.chat");
        global.updateLogList("com.example.chat");

        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        assertEquals("1. chat\n2. chat", shown(logs));

        logs.findViewById(R.id.refresh).performClick();
        assertTrue(logs.isFinishing());
        assertEquals(LogsActivity.class.getName(), shadowOf(logs).getNextStartedActivity().getComponent().getClassName());

        logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        logs.findViewById(R.id.clear).performClick();
        assertTrue(global.getLogList().isEmpty());
        assertTrue(logs.isFinishing());
        assertEquals(LogsActivity.class.getName(), shadowOf(logs).getNextStartedActivity().getComponent().getClassName());

        logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        // After clear, the screen shows its fixed empty-history text.
        assertEquals("履歴がありません。", shown(logs));
        logs.findViewById(R.id.close).performClick();
        assertTrue(logs.isFinishing());
    }
}

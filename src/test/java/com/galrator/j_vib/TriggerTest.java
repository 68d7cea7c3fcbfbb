/*
 * Feeds each trigger to the app. NService gets notifications, AService gets accessibility events,
 * and phone-state and SMS broadcasts are sent. The device is made ready with the chat and phone
 * packages saved and the status on. Tests follow Global's shared vibration state: isVibrating,
 * ringer mode, the vibrate_when_ringing setting, a wake lock and the log list. The vibrator runs
 * only after 500 ms on the main looper, so idleFor advances the looper clock to each step.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * The notification, accessibility, call and SMS triggers, and the vibration they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {

    private static final String CHAT = "com.example.chat";

    private static Global active() {
        Global global = Device.ready(CHAT, Device.app().getVibPhonePackageName());
        global.saveAppStatus(true);
        return global;
    }

    /**
     * Sets only the title and ticker, on channel "c". The package given here is what gets compared
     * with the saved list.
     */
    private static StatusBarNotification posted(String pkg, String title, String ticker) {
        Notification n = new Notification.Builder(Device.app(), "c").setContentTitle(title).build();
        n.tickerText = ticker;
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, 0);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Vibrator vibrator() {
        return (Vibrator) Device.app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void notificationRunsTheWholeVibrationOnce() {
        Global global = active();
        AudioManager am = (AudioManager) global.getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        NService service = Robolectric.setupService(NService.class);

        service.onNotificationPosted(posted(CHAT, "hello", null));

        // Right away the ringer is switched to vibrate, the setting is set to 1 and the wake lock
        // is held, but the vibrator has not started.
        assertTrue(global.isVibrating);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        assertEquals(1, Settings.System.getInt(global.getContentResolver(), "vibrate_when_ringing", 0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(vibrator()).isVibrating());
        // After 500 ms, the vibrator runs for vibmsA ms.
        idleFor(500);
        assertEquals(global.vibmsA, shadowOf(vibrator()).getMilliseconds());

        // A second notification during the vibration adds nothing. After vibmsA more ms, the
        // silent ringer, setting 0 and released wake lock are back, and CHAT is logged once.
        service.onNotificationPosted(posted(CHAT, "again", null));
        idleFor(global.vibmsA);

        assertFalse(global.isVibrating);
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertEquals(0, Settings.System.getInt(global.getContentResolver(), "vibrate_when_ringing", 0));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Collections.singletonList(CHAT), global.getLogList());
    }

    /** Android's settings provider: writing a system setting needs WRITE_SETTINGS access. */
    @Implements(Settings.System.class)
    public static class ShadowGuardedSystem extends ShadowSettings.ShadowSystem {
        /**
         * Throws SecurityException unless Settings.System.canWrite is true, which the test
         * switches through Device.fresh and Device.ready. Otherwise it writes as Robolectric
         * normally does.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver cr, String name, String value, int userHandle) {
            if (!Settings.System.canWrite(Device.app())) {
                throw new SecurityException("WRITE_SETTINGS not allowed");
            }
            return ShadowSettings.ShadowSystem.putStringForUser(cr, name, value, userHandle);
        }
    }

    @Test
    @Config(shadows = ShadowGuardedSystem.class)
    public void refusedSettingsReleaseEverythingSoTheNextNotificationVibrates() {
        Global global = active();
        AudioManager am = (AudioManager) global.getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        NService service = Robolectric.setupService(NService.class);
        // Write access is removed after setup, so the system-setting write in the first vibration
        // is refused.
        Device.fresh();

        service.onNotificationPosted(posted(CHAT, "hello", null));

        // After the refusal, nothing is held: no vibration, a released wake lock and an untouched
        // ringer. That lets the next notification start.
        assertFalse(global.isVibrating);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());

        Device.ready();
        service.onNotificationPosted(posted(CHAT, "again", null));
        assertTrue(global.isVibrating);
    }

    @Test
    public void notificationsThatDoNotQualifyAreIgnored() {
        Global global = active();
        NService service = Robolectric.setupService(NService.class);

        // Ignored cases are a null title, an empty title, an unsaved package, and a saved status
        // of off. A ticker with a null title is enough to start.
        service.onNotificationPosted(posted(CHAT, null, null));
        service.onNotificationPosted(posted(CHAT, "", null));
        service.onNotificationPosted(posted("com.example.other", "hello", null));
        assertFalse(global.isVibrating);

        global.saveAppStatus(false);
        service.onNotificationPosted(posted(CHAT, "hello", null));
        assertFalse(global.isVibrating);

        global.saveAppStatus(true);
        service.onNotificationPosted(posted(CHAT, null, "ticker"));
        assertTrue(global.isVibrating);
    }

    @Test
    public void accessibilityEventFromRegisteredAppVibrates() {
        Global global = active();
        AService service = Robolectric.setupService(AService.class);
        // A notification-state event carrying a saved package is enough to vibrate and log.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(CHAT);

        service.onAccessibilityEvent(event);

        assertTrue(global.isVibrating);
        assertEquals(Collections.singletonList(CHAT), global.getLogList());
    }

    @Test
    public void callStatesDriveTheVibration() throws Exception {
        // The flag is static, so it is reset by reflection to make the first broadcast here
        // register a listener.
        Field listening = PhoneBroadcast.class.getDeclaredField("alreadyListening");
        listening.setAccessible(true);
        listening.set(null, false);
        Global global = active();
        TelephonyManager tm = (TelephonyManager) global.getSystemService(Context.TELEPHONY_SERVICE);
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        global.sendBroadcast(phoneState);
        shadowOf(Looper.getMainLooper()).idle();
        PhoneStateListener listener = shadowOf(tm).getListener();
        assertNotNull(listener);
        // A second broadcast must keep the same listener and not register another.
        global.sendBroadcast(phoneState);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(listener, shadowOf(tm).getListener());

        // Ringing starts the vibrator for vibmsA ms after 500 ms.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleFor(500);
        assertEquals(global.vibmsA, shadowOf(vibrator()).getMilliseconds());

        // Off-hook cancels the vibrator at once. After vibmsA ms and runNS, isVibrating is false.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(shadowOf(vibrator()).isCancelled());
        idleFor(global.vibmsA);
        global.runNS();
        assertFalse(global.isVibrating);

        // Idle, followed by runNS, sets isVibrating again. The log then holds the phone package
        // twice.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        global.runNS();
        assertTrue(global.isVibrating);
        assertEquals(Arrays.asList(global.getVibPhonePackageName(), global.getVibPhonePackageName()),
                global.getLogList());
    }

    @Test
    public void smsIsReceivedAndOnlyLogged() {
        Global global = active();

        // The SMS broadcast only writes a log line under this tag and starts no vibration.
        global.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("SMSReceive[onReceive]",
                ShadowLog.getLogsForTag("SMSBroadcast--------------------").get(0).msg);
        assertFalse(global.isVibrating);
    }
}

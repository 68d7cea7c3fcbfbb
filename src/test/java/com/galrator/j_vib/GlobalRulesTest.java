/*
 * Calls Global directly, with no activity built. The first test covers the in-memory package list
 * and its add and remove rules. The second saves that list to preferences as JSON and reads it
 * back. The third checks isAppSetting: it is true only with write-settings access, this app's
 * NService in the listener setting, READ_PHONE_STATE, and a saved list that is not empty. Device
 * switches each condition on and off.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules in Global that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalRulesTest {

    @Test
    public void packageListSkipsDuplicatesAndRemovesTheExactName() {
        Global global = Device.app();
        // The second "com.a" is skipped. "com.ab" and "org.com.a", which contain it, stay as
        // separate entries.
        for (String p : new String[] {"com.a", "com.a", "com.ab", "org.com.a"}) {
            global.addPackageList(p);
        }
        assertEquals(Arrays.asList("com.a", "com.ab", "org.com.a"), global.packages);

        // Removal matches the whole name, so names that only contain "com.a" remain.
        global.removePackageList("com.a");

        assertEquals(Arrays.asList("com.ab", "org.com.a"), global.packages);
    }

    @Test
    public void packageListSurvivesItsJsonRoundTripThroughPreferences() {
        Global global = Device.app();
        global.addPackageList("com.example.chat");
        // Non-ASCII text and embedded quotes must be escaped and restored by the JSON round trip.
        global.addPackageList("電話\"quoted\"");
        global.savePackages();

        assertEquals(Arrays.asList("com.example.chat", "電話\"quoted\""), global.getPackages());
        // Text that does not parse gives an empty list instead of an exception.
        assertEquals(new ArrayList<>(), global.jsonStringToArrayList("not json"));
    }

    @Test
    public void appSettingNeedsAllFourConditions() {
        Global global = Device.ready("com.example.chat");
        assertTrue(global.isAppSetting());

        // Each block breaks one condition and checks false. Device.ready() with no arguments then
        // restores the settings and re-saves the in-memory list, which still holds the chat
        // package.
        Settings.Secure.putString(global.getContentResolver(), Global.IS_NL, "other.app/.Listener");
        assertFalse(global.isAppSetting());
        Device.ready();
        assertTrue(global.isAppSetting());

        shadowOf(global).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(global.isAppSetting());
        Device.ready();

        // Device.fresh sets the write-settings op back to MODE_DEFAULT, which isAppSetting treats
        // as not granted.
        Device.fresh();
        assertFalse(global.isAppSetting());
        Device.ready();

        global.clearPackages();
        assertFalse(global.isAppSetting());
    }
}

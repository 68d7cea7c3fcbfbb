/*
 * Drives the app picker through Robolectric. Device installs packages that request chosen
 * permissions, the picker is opened from the main screen, and the helper waits until background
 * loading fills the ListView. Rows and buttons are then tapped, and the results are checked in
 * Global's package list and on the main screen's grid. The last test calls isPackageFilter
 * directly with permission combinations. All state is shared through the Robolectric application,
 * which is Global, and Device prepares it before any activity is built.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app list, and the permission rules that choose the apps it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    /**
     * Prefix joined to short permission names, so P + "RECEIVE_SMS" gives
     * "android.permission.RECEIVE_SMS".
     */
    private static final String P = "android.permission.";

    /** Opens the list from the main screen and waits for its thread to hand the rows over. */
    private static appList open(MainActivity main) throws InterruptedException {
        // Robolectric records the intent from this click instead of launching it, so the next
        // lines take that intent and build the picker by hand from it.
        main.findViewById(R.id.toAppList).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        appList list = Robolectric.buildActivity(appList.class, intent).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        // Polls at most 500 times, 10 ms apart, which is about 5 s. The adapter is set only after
        // work posted to the main looper runs, and idling the looper runs that work. If the limit
        // passes, the list comes back without an adapter and the caller's asserts fail.
        for (int i = 0; i < 500 && listView.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    /**
     * Makes a fresh row view for the position and clicks its parent, passing the position as the
     * id too. The label is returned so the caller can read its checked state after the click
     * handler ran.
     */
    private static CheckedTextView tap(ListView listView, int position) {
        CheckedTextView row = listView.getAdapter().getView(position, null, listView).findViewById(R.id.label);
        listView.performItemClick((View) row.getParent(), position, position);
        return row;
    }

    @Test
    public void listChoosesAppsAndSaveShowsThemOnTheMainScreen() throws Exception {
        Global global = Device.app();
        Device.install("org.example.sms", P + "RECEIVE_SMS");
        Device.install("com.example.calendar", P + "READ_CALENDAR");
        // Only INTERNET is requested, so this package must not appear among the labels below.
        Device.install("com.example.plain", P + "INTERNET");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        appList list = open(main.get());
        ListView listView = list.findViewById(R.id.listView);

        ListAdapter adapter = listView.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((CheckedTextView) adapter.getView(i, null, listView).findViewById(R.id.label)).getText().toString());
        }
        // The phone entry comes first, and "calendar" precedes "sms" even though sms was installed
        // first.
        assertEquals(Arrays.asList(global.getString(R.string.app_phone), "calendar", "sms"), labels);

        // Position 2 is "sms" in the order just asserted. The first tap checks it and puts it in
        // Global's list, and the second unchecks it and takes it out.
        assertTrue(tap(listView, 2).isChecked());
        assertTrue(global.isPackageListSameData("org.example.sms"));
        assertFalse(tap(listView, 2).isChecked());
        assertFalse(global.isPackageListSameData("org.example.sms"));
        // Leaves the phone entry and sms checked before saving.
        tap(listView, 0);
        tap(listView, 2);

        list.findViewById(R.id.btnSave).performClick();

        assertTrue(list.isFinishing());
        // The saved list reads back in tap order, phone package first.
        assertEquals(Arrays.asList(global.getVibPhonePackageName(), "org.example.sms"), global.getPackages());
        // The grid is checked only after this stop and restart cycle of the main screen.
        main.pause().stop().restart().start().resume();
        GridView grid = main.get().findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        ImageView phone = grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon);
        // The phone entry shows the app's own drawable, while sms shows the red ColorDrawable that
        // Device.install gave it.
        assertEquals(R.drawable.galrator_phone, shadowOf(phone.getDrawable()).getCreatedFromResId());
        ImageView sms = grid.getAdapter().getView(1, null, grid).findViewById(R.id.icon);
        assertEquals(Color.RED, ((ColorDrawable) sms.getDrawable()).getColor());
    }

    @Test
    public void clearEmptiesTheSavedListAndReopens() throws Exception {
        // Device.ready meets every setting and saves the phone package, so the list is not empty
        // before Clear.
        Global global = Device.ready(Device.app().getVibPhonePackageName());
        appList list = open(Robolectric.buildActivity(MainActivity.class).setup().get());

        list.findViewById(R.id.btnClear).performClick();

        assertTrue(global.getPackages().isEmpty());
        assertTrue(list.isFinishing());
        // Clear also finishes the picker and starts a new picker, as the recorded intent shows.
        assertEquals(appList.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void packageFilterFollowsThePermissionRules() throws Exception {
        // Installed with no permissions, so requestedPermissions is null. "a.uninstalled" is never
        // installed.
        Device.install("a.none");
        Device.install("a.incall", P + "CONTROL_INCALL_EXPERIENCE");
        Device.install("a.incall2", P + "CONTROL_INCALL_EXPERIENCE", P + "STOP_APP_SWITCHES");
        Device.install("a.modify", P + "MODIFY_PHONE_STATE");
        Device.install("a.push", "com.google.android.c2dm.permission.RECEIVE");
        Device.install("a.gmail", "com.google.android.gm.permission.READ_GMAIL");
        Device.install("a.gmail2", "com.google.android.gm.permission.READ_GMAIL",
                "com.google.android.gm.permission.WRITE_GMAIL");
        appList list = Robolectric.buildActivity(appList.class).setup().get();

        assertFalse(list.isPackageFilter(list.getPackageName()));
        assertFalse(list.isPackageFilter("a.none"));
        assertFalse(list.isPackageFilter("a.uninstalled"));
        // One CONTROL_INCALL_EXPERIENCE or one READ_GMAIL is rejected, but each is accepted once a
        // second permission is added. MODIFY_PHONE_STATE alone is rejected, and the push RECEIVE
        // permission alone is accepted.
        assertFalse(list.isPackageFilter("a.incall"));
        assertTrue(list.isPackageFilter("a.incall2"));
        assertFalse(list.isPackageFilter("a.modify"));
        assertTrue(list.isPackageFilter("a.push"));
        assertFalse(list.isPackageFilter("a.gmail"));
        assertTrue(list.isPackageFilter("a.gmail2"));
    }
}

/*
 * Resolves the app's launcher entry through the package manager and checks that it names
 * MainActivity. It then starts that activity with the same intent on a fresh install. The switch
 * and saved status must be off, and the empty-list notice, the settings hint and the three grant
 * buttons must all be shown.
 */
package com.galrator.j_vib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts as Android starts it, from the launcher entry of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenOnFreshInstall() throws Exception {
        Global global = Device.fresh();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(global.getPackageName());
        ResolveInfo info = global.getPackageManager().resolveActivity(launcher, 0);
        // Loads whichever activity the manifest's launcher entry declares, so the start follows
        // the manifest and not a hard-coded class.
        Class<? extends Activity> cls =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        assertEquals(MainActivity.class, cls);

        Activity main = Robolectric.buildActivity(cls, launcher).setup().get();

        assertFalse(((ToggleButton) main.findViewById(R.id.toggleButton1)).isChecked());
        assertFalse(global.getAppStatus());
        for (int id : new int[] {R.id.tv_no_app, R.id.tv_app_setting, R.id.gotoSystemSettingNA,
                R.id.gotoPermissionREAD_PHONE_STATE, R.id.gotoPermissionWRITE_SETTINGS}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }
}

/*
 * An empty-logic screen that, once the base activity is created, shows the about layout and
 * nothing else.
 */
package com.galrator.j_vib;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from MainActivity.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}

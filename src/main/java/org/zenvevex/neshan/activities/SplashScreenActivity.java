package org.zenvevex.neshan.activities;

import android.app.Activity;
import android.os.Bundle;

import app.core.ActivityNavigator;

/**
 * The launcher: hands the intent that opened the app (with the extras a notification put on it) on to MainActivity2.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityNavigator.startMainActivity(this, getIntent());
        // Finished at once so back from the main screen does not return here.
        finish();
    }
}

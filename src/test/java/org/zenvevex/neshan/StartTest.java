package org.zenvevex.neshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    @Test
    public void launcherHandsOnToTheMapScreen() {
        // Every device has an ANDROID_ID (the app falls back to it for its token); Robolectric leaves it unset.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a1f0c93be27d841");
        assertTrue(RuntimeEnvironment.getApplication() instanceof NeshanApplication);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        assertNotNull(main.getFloatMapFragment());
        assertNotNull(main.getFloatMapFragment().getView());
    }
}

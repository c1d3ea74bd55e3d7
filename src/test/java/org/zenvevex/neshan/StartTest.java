/*
 * Checks the start from the launcher. The launcher activity runs under the app's
 * NeshanApplication, asks for MainActivity2 and finishes itself. MainActivity2, built from that
 * same intent, then has a view for its floating map fragment and a map view. Before the test,
 * AppTest sets the device's ANDROID_ID and drops the singletons of earlier tests.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.core.NeshanApplication;

public class StartTest extends AppTest {

    @Test
    public void launcherHandsOnToTheMapScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof NeshanApplication);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        assertNotNull(main.getFloatMapFragment().getView());
        assertNotNull(main.getMapView());
    }
}

package org.zenvevex.neshan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;

/**
 * Base of the tests that run the app as Android would: the device has an ANDROID_ID (the app falls back to it for its
 * token; Robolectric leaves it unset), then the real Application is created when first used.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    @Before
    public void bootDevice() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a1f0c93be27d841");
        // Retrofit runs its callbacks on the main thread only on Android's VM, which it tells by this name.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** Opens the app from its launcher, as a tap on its icon does, and returns the screen it hands on to. */
    protected MainActivity2 startApp() {
        return startApp(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
    }

    /** Opens the app with the given intent on its launcher (as a notification does). */
    protected MainActivity2 startApp(Intent intent) {
        return startApp(Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get());
    }

    private MainActivity2 startApp(SplashScreenActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The guided tour a first start shows over the screen (back stays blocked while it runs), tapped through as a user would. */
    protected static void skipTour(MainActivity2 main) {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        while (main.backPressHandled)
            decor.getChildAt(decor.getChildCount() - 1).performClick();
    }
}

package org.zenvevex.neshan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;

import app.core.RouteCache;
import app.core.SearchCache;
import app.core.WhereIsCache;
import app.data.DatabaseHelper;
import app.jobs.JobQueue;
import app.location.LocationTracker;
import app.map.PrefsStore;
import app.map.layer.LayerController;
import app.network.ImageCache;
import app.points.command.CommandHandler;
import app.profile.UserProfile;
import app.sync.jobs.SyncManager;
import app.travel.TravelStateStore;
import standin.StandInServer;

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

    /** Each test is a new process of the app: the singletons an earlier test made (with its device's context) go. */
    @Before
    public void freshProcess() {
        LocationTracker.release();
        LayerController.resetInstance();
        UserProfile.instance = null;
        PrefsStore.instance = null;
        WhereIsCache.instance = null;
        CommandHandler.instance = null;
        SyncManager.instance = null;
        DatabaseHelper.instance = null;
        RouteCache.instance = null;
        SearchCache.instance = null;
        TravelStateStore.instance = null;
        // Clears all three image caches at once.
        ImageCache.lruCache = ImageCache.singleSlotCache = ImageCache.diskBitmapCache = null;
        // Jobs an earlier test left would otherwise count as still running.
        JobQueue.runningJobs.clear();
        // The server's record starts empty, so waitFor's failure message lists only this test's
        // requests.
        StandInServer.clearReceived();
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
        // Robolectric only records the activity the splash starts, so the test builds it from that
        // intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        // Runs the main-looper tasks posted while the screen was set up.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The guided tour a first start shows over the screen (back stays blocked while it runs), tapped through as a user would. */
    protected static void skipTour(MainActivity2 main) {
        // Runs tasks due within the next 600 ms before the tour is looked for.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The looper is not idled between taps, so each tap must end its step within performClick;
        // the loop only ends once back is no longer blocked.
        while (main.backPressHandled)
            decor.getChildAt(decor.getChildCount() - 1).performClick();
    }

    /** Lets the app's threads run for the given time (at least one step), the main looper and the device's clock going along. */
    protected static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while makes idle(0) one step: 50 ms of device clock per 20 ms of real time, so
        // idle(100) moves the clock about 250 ms.
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected static <T> T waitFor(Supplier<T> value) {
        return waitFor("a condition", value);
    }

    /** Lets time pass (see idle) until the value is there (not null, not false), while background work and server calls finish. */
    protected static <T> T waitFor(String what, Supplier<T> value) {
        // 30 seconds of real time, not device time.
        long end = System.currentTimeMillis() + 30000;
        // idle(0) between checks lets the app's threads and the clock move on.
        for (T v; ; idle(0)) {
            ShadowLooper.idleMainLooper();
            // Only null and Boolean.FALSE mean "not yet"; an empty string or 0 is returned.
            if ((v = value.get()) != null && !Boolean.FALSE.equals(v)) {
                // Runs the tasks that the change posted before the test looks at the screen.
                ShadowLooper.idleMainLooper();
                return v;
            }
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + "; the server received " + StandInServer.received());
        }
    }

    /** The texts of the visible text views under a view, in layout order, each followed by " | ". */
    protected static String texts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return "";
        // An empty text view adds nothing; children are visited in child order, giving for example
        // "Home | Search | ".
        StringBuilder b = new StringBuilder(v instanceof TextView && ((TextView) v).length() > 0 ? ((TextView) v).getText() + " | " : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    protected static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The visible view under v that shows this text, or null. */
    protected static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares the characters, so styled text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the visible view under root that shows the given text (or the row holding it). */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs to the nearest ancestor with a click listener but not past root; with none, root
        // itself is tapped.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View && view != root)
            view = (View) view.getParent();
        tap(view);
    }

    /** Taps the view and lets the screen handle it. */
    protected static void tap(View view) {
        assertNotNull(view);
        view.performClick();
        // Runs what the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}

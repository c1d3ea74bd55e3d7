package org.zenvevex.neshan.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.AppTest;

import app.core.AppUtils;
import app.map.layer.LayerController;
import app.profile.UserProfile;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.traffic.tehran.R;

/** What the drawer and screen tests share: waiting for the app, following the screens it opens, logging in. */
abstract class Screens extends AppTest {

    /** A new process starts without the singletons an earlier test's run left behind. */
    @Before
    public void newProcess() {
        SCREENS.clear();
        UserProfile.instance = null;
        LayerController.resetInstance();
    }

    /** Runs the main thread until the condition holds (the app's requests run on their own threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end) {
                System.out.println("DEBUG received " + standin.StandInServer.received());
                System.out.println("DEBUG toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screens opened so far, to bring one back to the front. */
    static final Map<Activity, ActivityController<?>> SCREENS = new HashMap<>();

    /** Opens the app from its launcher, as a tap on its icon does. */
    static MainActivity2 openApp() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        MainActivity2 main = follow(MainActivity2.class);
        // The map screen starts the ping service; Android would run it.
        for (Intent service; (service = shadowOf(main.getApplication()).getNextStartedService()) != null; )
            if (service.getComponent().getClassName().equals(PingService.class.getName()))
                Robolectric.buildIntentService(PingService.class, service).create().handleIntent();
        waitFor("the ping", () -> AppUtils.isPingOnline(main));
        return main;
    }

    /** The screen the app started last, opened as Android would. */
    static <T extends Activity> T follow(Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        SCREENS.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Brings a screen back to the front after the one above it closed. */
    static void returnTo(Activity activity) {
        SCREENS.get(activity).pause().resume();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the left drawer and waits until its header shows the stored player (a guest has a player id but no name). */
    static void openLeftDrawer(MainActivity2 main) {
        tap(main, R.id.ibLeftMenu);
        waitFor("the drawer's header", () -> app.profile.UserProfile.getInstance(main).getPlayerId() > 0
                && text(main, R.id.nameTextView).equals(app.profile.UserProfile.getInstance(main).getFullName()));
    }

    /** Logs in from the drawer as a user does: a guest's header opens the login screen; then the header opens the own profile. */
    static ProfileActivity logIn(MainActivity2 main, String user, String password) {
        openLeftDrawer(main);
        tap(main, R.id.flHeader);
        LoginActivity login = follow(LoginActivity.class);
        login.userNameText.setText(user);
        login.passwordText.setText(password);
        tap(login, R.id.btnLogin);
        waitFor("the login screen to close", login::isFinishing);
        waitFor("the stored login", () -> app.core.SessionHelper.hasStoredKey(main));
        tap(main, R.id.flHeader);
        return follow(ProfileActivity.class);
    }
}

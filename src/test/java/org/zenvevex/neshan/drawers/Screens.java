package org.zenvevex.neshan.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.AppTest;

import app.core.AppUtils;
import app.core.SessionHelper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.traffic.tehran.R;

/** What the drawer and screen tests share: opening the app, following the screens it opens, logging in. */
abstract class Screens extends AppTest {

    /** A new process starts without the singletons an earlier test's run left behind. */
    @Before
    public void newProcess() {
        // SCREENS is static and outlives a test, so the last test's controllers are dropped here
        // and leaveApp does not close them a second time.
        SCREENS.clear();
        Guide.RUNNING_GUIDES.clear();
    }

    /** The screens opened so far, to bring one back to the front. */
    static final Map<Activity, ActivityController<?>> SCREENS = new LinkedHashMap<>();

    /** The user leaves the app: the screens still open are closed. */
    @After
    public void leaveApp() {
        // The map keeps the order screens were opened in. Reversing a copy closes the newest
        // screen first, down to the map screen.
        List<ActivityController<?>> open = new ArrayList<>(SCREENS.values());
        Collections.reverse(open);
        for (ActivityController<?> screen : open)
            screen.pause().stop().destroy();
    }

    /** Opens the app from its launcher, as a tap on its icon does. */
    static MainActivity2 openApp() {
        // The splash screen is only set up. It never goes into SCREENS, so leaveApp does not close
        // it.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        MainActivity2 main = follow(MainActivity2.class);
        // The map screen starts the ping service; Android would run it.
        for (Intent service; (service = shadowOf(main.getApplication()).getNextStartedService()) != null; )
            if (service.getComponent().getClassName().equals(PingService.class.getName()))
                Robolectric.buildIntentService(PingService.class, service).create().handleIntent();
        // a guest gets a player id but no name (the login gate reads the name)
        waitFor("the ping and the player's profile", () -> AppUtils.isPingOnline(main) && app.profile.UserProfile.getInstance(main).getPlayerId() > 0);
        return main;
    }

    /** The screen the app started last, opened as Android would. */
    static <T extends Activity> T follow(Class<T> screen) {
        // Peeking leaves the intent queued for the next line to take. Waiting here makes a slow
        // start fail with the screen's name rather than an empty queue.
        waitFor(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // a permission prompt on the way is answered "deny"
        if (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        // An intent with no component is compared as its whole text, so a wrong implicit intent
        // fails showing its content.
        assertEquals(screen.getName(), String.valueOf(intent.getComponent() == null ? intent : intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Keyed by the activity so returnTo can find the controller that drives it.
        SCREENS.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Brings a screen back to the front after the one above it closed. */
    static void returnTo(Activity activity) {
        // The activity must have been opened through follow, or there is no controller to resume.
        SCREENS.get(activity).pause().resume();
        ShadowLooper.idleMainLooper();
    }

    static void openLeftDrawer(MainActivity2 main) {
        tap(main.findViewById(R.id.ibLeftMenu));
    }

    /** Logs in from the drawer as a user does (a guest's header opens the login screen, a player's its profile), then opens the own profile. */
    static ProfileActivity logIn(MainActivity2 main, String user, String password) {
        openLeftDrawer(main);
        // Read before the tap, because what the header opens depends on whether a key is already
        // stored.
        boolean guest = !SessionHelper.hasStoredKey(main);
        tap(main.findViewById(R.id.flHeader));
        // a logged-in player switches accounts from the own profile's edit button
        if (!guest)
            tap(follow(ProfileActivity.class).findViewById(R.id.editFloatingActionButton));
        LoginActivity login = follow(LoginActivity.class);
        login.userNameText.setText(user);
        login.passwordText.setText(password);
        tap(login.findViewById(R.id.btnLogin));
        // The header is tapped again only after the key is stored, so it opens the profile rather
        // than the login screen.
        waitFor("the login screen to close", login::isFinishing);
        waitFor("the stored login", () -> app.core.SessionHelper.hasStoredKey(main));
        tap(main.findViewById(R.id.flHeader));
        return follow(ProfileActivity.class);
    }
}

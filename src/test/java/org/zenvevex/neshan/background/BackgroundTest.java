package org.zenvevex.neshan.background;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.traffic.tehran.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** Helpers of the background-work tests: services run as Android runs them, login, another phone. */
public abstract class BackgroundTest extends AppTest {

    protected static Application app() {
        // The Robolectric application of the current test.
        return RuntimeEnvironment.getApplication();
    }

    /** The intent the app last started a service of this class with (Android runs it next). */
    protected static Intent started(Class<? extends Service> service) {
        Intent found = null;
        // Drains the whole queue and keeps the last match, so a later call sees only services
        // started after this one.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                found = intent;
        if (found == null)
            fail(service.getSimpleName() + " was not started");
        return found;
    }

    /** Starts the service with the intent as Android delivers it and waits until it has stopped itself. */
    @SuppressWarnings("unchecked")
    protected static <T extends Service> T runService(Intent intent) {
        try {
            // The class comes from the intent's component, so T is whatever the caller assigns the
            // result to.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // No start flags and start id 1, as for a first start.
            T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // The test goes on only once the service has called stopSelf, so a service that never
            // stops itself leaves the wait unmet.
            waitFor(type.getSimpleName() + " to finish", () -> shadowOf(service).isStoppedBySelf());
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap on a notification or its button: a service it names is run; returns the intent it delivers. */
    protected static Intent tap(PendingIntent pendingIntent) {
        ShadowPendingIntent pi = shadowOf(pendingIntent);
        // The last saved intent is the one the pending intent fires when it holds several.
        Intent intent = pi.getSavedIntents()[pi.getSavedIntents().length - 1];
        // Cleared so the caller's getNextStartedActivity sees only what this tap started.
        shadowOf(app()).clearNextStartedActivities();
        // Activity and broadcast intents are only returned; the caller starts or sends them.
        if (pi.isServiceIntent())
            runService(intent);
        return intent;
    }

    /** Logs in on the app's login screen with a new account of the server, which has added the given number of places before. */
    protected static int logIn(String username, int placesAdded) {
        // The password is "secret-" plus the username, the same text typed into the login screen
        // below.
        int id = StandInServer.addAccount(username, "secret-" + username, username);
        StandInServer.addActions(id, "AddPoint", placesAdded);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret-" + username);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the login", login::isFinishing);
        return id;
    }

    /** A request another player's phone sends to the game gateway (a form POST, through the proxy to the stand-in server). */
    protected static String otherPhone(String method, String... keyValues) {
        try {
            // Every form starts with the fixed resName and a uuid unlike this device's, so the
            // server sees a different phone.
            StringBuilder form = new StringBuilder("resName=res&uuid=other-phone");
            // Keys and values come in pairs; an unpaired trailing key is ignored. Both are
            // URL-encoded as UTF-8 so Persian text and spaces survive.
            for (int k = 0; k + 1 < keyValues.length; k += 2)
                form.append('&').append(URLEncoder.encode(keyValues[k], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[k + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://v4.gateway.example/ZurichMobileV10/" + method).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            // Reading the reply sends the request; an error status makes HttpURLConnection throw
            // an IOException, which fails the test.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

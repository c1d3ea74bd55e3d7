package org.zenvevex.neshan.contrib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.AppTest;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.traffic.tehran.R;

import app.data.ServiceFactory;
import app.profile.UserProfile;
import standin.StandInServer;

/** The contribution jobs' tests: new accounts, the app's own login, other devices, started services. */
public abstract class ContribTest extends AppTest {
    /**
     * This counter and nanoTime keep user names distinct within a run and across runs.
     */
    private static int accounts;

    /** A new account on the server; returns its user name (password "pw-" + name). */
    protected static String newAccount(String fullName) {
        // For example "tester1-" followed by the nano time, with the password "pw-tester1-" and
        // the same time.
        String user = "tester" + (++accounts) + "-" + System.nanoTime();
        StandInServer.addAccount(user, "pw-" + user, fullName);
        return user;
    }

    /** A new account whose player has reached level 2 (ten places of their own, added from another device). */
    protected static String levelTwoAccount(String fullName) {
        String user = newAccount(fullName);
        // A made-up device id serves as the uuid for the login; the reply's data carries the new
        // token.
        String token = otherDevice("device-" + System.nanoTime(), "login", "username", user, "password", "pw-" + user).optString("token");
        // The token is confirmed before any further request uses it.
        otherDevice(token, "confirmToken", "newToken", token);
        // Ten places on layer 20000, with latitudes 35.680 to 35.689 in steps of 0.001, so no two
        // coincide.
        for (int i = 0; i < 10; i++)
            otherDevice(token, "addPoint", "layer_id", "20000", "metadata[1]", "خانه " + i, "geo[long]", "51.39", "geo[lat]", String.valueOf(35.68 + i / 1000.0));
        return user;
    }

    /**
     * Answers the login dialog the screen shows: "log in" opens the app's LoginActivity, the user
     * types a new account's name and password, and comes back to the screen once logged in.
     */
    protected String logInThroughDialog(ActivityController<? extends Activity> screen, String fullName) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the login dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts LoginActivity; its intent is taken before the screen pauses.
        Intent login = shadowOf(screen.get()).getNextStartedActivity();
        // Pausing, then resuming after the login, lets the screen's resume see the new session.
        screen.pause();
        String user = newAccount(fullName);
        logIn(login, user);
        screen.resume();
        // Runs the work the resume posted to the main looper.
        ShadowLooper.idleMainLooper();
        return user;
    }

    /** Runs the background service the app asked Android to start (the map screen starts its senders). */
    protected static void runStartedService(Class<? extends IntentService> type) {
        // Only the first matching start is run. If the app never started the service, the test
        // fails.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (started.getComponent().getClassName().equals(type.getName())) {
                // handleIntent runs the service's work on the test thread and returns when it is
                // done.
                Robolectric.buildIntentService(type, started).create().handleIntent();
                return;
            }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** A request another player's device sends to the gateway (ZurichMobileV10); returns the reply's data. */
    protected static JSONObject otherDevice(String token, String method, String... keyValues) {
        try {
            // The token travels as "uuid" without encoding, and "resName=res" is why the reply is
            // read under "res".
            StringBuilder form = new StringBuilder("uuid=" + token + "&resName=res");
            // keyValues are key, value pairs. An odd count fails with an index error, which is
            // rethrown as an AssertionError.
            for (int k = 0; k < keyValues.length; k += 2)
                form.append('&').append(URLEncoder.encode(keyValues[k], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[k + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://v4.gateway.example/ZurichMobileV10/" + method)
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", StandInServer.port())));
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                // The reply must contain "res"; a missing "data" gives null.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("res").optJSONObject("data");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the LoginActivity the intent opens: types the account's name and password. */
    protected void logIn(Intent login, String user) {
        // The map screen asks for the device's own profile when it starts; a reply landing after the login's would overwrite it.
        waitFor("the start's profile", () -> UserProfile.getInstance(RuntimeEnvironment.getApplication()).getPlayerId() > 0);
        // Built only after the start's profile has arrived (see above).
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.etUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.etPassword)).setText("pw-" + user);
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor("the login", activity::isFinishing);
        // The profile's fields are stored one by one, "can log out" last.
        waitFor("the whole profile", () -> UserProfile.getInstance(activity).isCanLogout());
    }

    /** The first column of the first row the query gives for this argument in the app's database, or 0 for none. */
    static int queryInt(String sql, Object arg) {
        try {
            PreparedStatement s = ServiceFactory.getConnection(RuntimeEnvironment.getApplication()).prepareStatement(sql);
            s.setObject(1, arg);
            ResultSet rs = s.executeQuery();
            // An empty result and a stored 0 both give 0.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

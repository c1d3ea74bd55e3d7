package org.zenvevex.neshan.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.services.PingService;

import app.core.AppUtils;
import org.zenvevex.neshan.AppTest;

/** What the map screen's tests share: waiting for the app's background work, and the texts a view shows. */
public abstract class MapTest extends AppTest {

    /** Runs the main looper until the condition holds (background tasks and server calls finish meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the visible text views under a view, in layout order, separated by " | ". */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Taps the visible view under root that shows the given text, and lets the screen handle it. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the ping service the map screen started, as Android would; the server's answer puts the app online. */
    protected static void runStartedPing() {
        Intent ping;
        do ping = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!PingService.class.getName().equals(ping.getComponent().getClassName()));
        Robolectric.buildIntentService(PingService.class, ping).create().handleIntent();
        waitFor(() -> AppUtils.isPingOnline(RuntimeEnvironment.getApplication()));
    }
}

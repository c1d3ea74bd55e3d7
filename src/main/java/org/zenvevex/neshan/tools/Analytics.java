package org.zenvevex.neshan.tools;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.zenvevex.neshan.core.NeshanApplication;

/**
 * Sends the screens' usage events (category and action) to the application's analytics tracker.
 * Nothing is sent when the application has no tracker.
 */
public class Analytics {
    private static Analytics instance;

    private final Context context;

    private Analytics(Context context) {
        // The application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized Analytics getInstance(Context context) {
        // Synchronized, so concurrent first calls make one instance; later calls ignore their
        // context.
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void sendEvent(String category, String action) {
        // Requires the application to be a NeshanApplication; any other throws ClassCastException.
        Tracker tracker = ((NeshanApplication) context).getTracker();
        if (tracker == null) {
            return;
        }
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(category);
        event.setAction(action);
        tracker.send(event.build());
    }
}

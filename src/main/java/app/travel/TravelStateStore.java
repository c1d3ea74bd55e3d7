package app.travel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State of the trip tracking kept across runs (preferences "TRAVEL"): until when the
 * "stopped near places, please review" prompt stays postponed.
 */
public class TravelStateStore {
    public static TravelStateStore instance;
    public final SharedPreferences preferences;

    public TravelStateStore(Context context) {
        preferences = context.getSharedPreferences("TRAVEL", Context.MODE_PRIVATE);
    }

    /**
     * One store per process, built on the application context when there is one, so the static
     * field never holds a short-lived activity.
     */
    public static synchronized TravelStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new TravelStateStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * The prompt is not shown again before this time (milliseconds since the epoch).
     */
    public void setDismissApproveTime(long time) {
        preferences.edit().putLong("dismissApproveTime", time).apply();
    }

    public long getDismissApproveTime() {
        // 0 when never set, so every current time is later and the prompt is not postponed.
        return preferences.getLong("dismissApproveTime", 0);
    }
}

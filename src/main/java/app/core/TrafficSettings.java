/*
 * Reads the traffic refresh time from the SETTINGS preferences file, returning 2 when it is unset.
 */
package app.core;

import android.content.Context;

@Deprecated
public class TrafficSettings {

    @Deprecated
    public static int getRefreshTime(Context context) {
        return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getInt("TRAFFIC_REFRESH_TIME", 2);
    }
}

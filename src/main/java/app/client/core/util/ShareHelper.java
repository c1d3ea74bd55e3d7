package app.client.core.util;

import android.app.Activity;

import com.carto.core.MapPos;

import app.core.AppUtils;
import app.location.GeoParser;
import transit.overlay.GamePoint;

/**
 * Shares a place from a detail sheet as text: its title on the first line, then a map link built
 * by GeoParser (with the point's server id when a point is shared, the bare position otherwise).
 */
public class ShareHelper {

    /**
     * isLocation shares the bare position even when a point is given.
     */
    public static void shareLocation(Activity activity, MapPos pos, GamePoint point, String title, boolean isLocation) {
        String text = buildText(pos, point, title, isLocation);
        // Without a position nothing is shared and nothing is shown.
        if (text != null) {
            AppUtils.shareText(activity, text);
        }
    }

    public static void shareToTelegram(Activity activity, MapPos pos, GamePoint point, String title, boolean isLocation) {
        String text = buildText(pos, point, title, isLocation);
        if (text != null) {
            AppUtils.shareToTelegram(activity, text);
        }
    }

    /**
     * Returns null when there is no position to share.
     */
    public static String buildText(MapPos pos, GamePoint point, String title, boolean isLocation) {
        // The server id is kept in the point's priority field.
        GeoParser parser = (isLocation || point == null) ? new GeoParser(pos) : new GeoParser(pos, point.getPriority());
        String url = parser.buildShareUrl();
        // No URL means no position to share, so the caller gets null.
        if (url == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Without a title the text is the URL alone. With title "A" it is "A", a line break, then
        // the URL.
        if (title != null) {
            text.append(title).append('\n');
        }
        return text.append(url).toString();
    }
}

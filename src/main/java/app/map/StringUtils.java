package app.map;

import android.content.Context;

import com.carto.core.MapPos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * Text helpers shared by the app: emptiness checks, preference keys, hashes, Persian text
 * normalisation, position/distance/duration texts and reading text resources.
 */
public final class StringUtils {

    /**
     * Left-to-right mark put before a position so its numbers keep their order inside RTL text.
     */
    public static final String LTR_MARK = "\u200E";

    private static final Pattern LINK_PATTERN = Pattern.compile("(https?://|www\\.)[^\\s<>\"']+");
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * The longest leading part of a numeric id that always fits in an int.
     */
    private static final int INT_ID_DIGITS = 9;

    private StringUtils() {
    }

    /**
     * True for a text that is neither null nor empty.
     */
    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    /**
     * True for a non-empty text made only of ASCII digits.
     */
    public static boolean isNumeric(String text) {
        if (!isNotEmpty(text))
            return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII digits pass. Persian or Arabic digits do so only after normalize.
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * A non-empty absolute file path.
     */
    public static boolean isValidPath(String path) {
        return isNotEmpty(path) && path.startsWith("/");
    }

    /**
     * A non-empty http or https address.
     */
    public static boolean checkUrl(String url) {
        return isNotEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Preference key for a display name (e.g. a menu item or routing option title): trimmed,
     * runs of white space turned into one '_', lower case. The same name always gives the same
     * key.
     */
    public static String toKey(String name) {
        if (name == null)
            return "";
        // Locale.US keeps lower-casing the same on every device. For example, "  Avoid  Tolls "
        // gives "avoid_tolls". Changing this rule changes every key already stored.
        return name.trim().replaceAll("\\s+", "_").toLowerCase(Locale.US);
    }

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits (cache file names, preference keys,
     * request hashes).
     */
    public static String hash(String text) {
        // Null is hashed as the empty text, so null and "" give the same hash.
        if (text == null)
            text = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The mask turns a negative byte into 0..255 so each byte prints as exactly two
                // digits, e.g. -1 gives "ff".
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plain form of a Persian text for searching, parsing and copying: Persian and Arabic digits
     * become ASCII digits, Arabic yeh and kaf become the Persian letters, and direction marks are
     * removed.
     */
    public static String normalize(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits are mapped by
            // their offset, e.g. U+06F5 gives '5'.
            if (c >= '\u06F0' && c <= '\u06F9')
                sb.append((char) ('0' + (c - '\u06F0')));
            else if (c >= '\u0660' && c <= '\u0669')
                sb.append((char) ('0' + (c - '\u0660')));
            else if (c == '\u064A')
                sb.append('\u06CC');
            else if (c == '\u0643')
                sb.append('\u06A9');
            else if (c == '\u200E' || c == '\u200F')
                continue;
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * "lat, lng" (WGS84, six decimals) of a map position given in the map projection
     * (EPSG:3857).
     */
    public static String convertPosition(MapPos mapPos) {
        MapPos wgs84 = MapView.PROJECTION.toWgs84(mapPos);
        // getY is the latitude, so it comes first. Locale.US keeps '.' as the decimal point and
        // the digits ASCII under a Persian locale.
        return String.format(Locale.US, "%.6f, %.6f", wgs84.getY(), wgs84.getX());
    }

    /**
     * Display text of a map position (EPSG:3857): its "lat, lng" kept left to right.
     */
    public static String formatPosition(MapPos mapPos) {
        return formatPosition(convertPosition(mapPos));
    }

    /**
     * Display text of a "lat, lng" text: kept left to right inside RTL text. Formatting twice
     * gives the same text.
     */
    public static String formatPosition(String position) {
        // Null is returned unchanged. The check for a leading mark keeps the mark from being added
        // twice.
        if (position == null || position.startsWith(LTR_MARK))
            return position;
        return LTR_MARK + position;
    }

    /**
     * Distance text from metres: whole metres below one kilometre, otherwise kilometres with one
     * decimal.
     */
    public static String formatDistance(double meters) {
        // The switch to kilometres uses the unrounded value, so 999.6 prints "1000 متر" and 1000
        // prints "1.0 کیلومتر".
        if (meters < 1000)
            return String.format(Locale.US, "%d متر", Math.round(meters));
        return String.format(Locale.US, "%.1f کیلومتر", meters / 1000.0);
    }

    /**
     * Area text from square metres, for a "مربع" to follow: whole metres below one square
     * kilometre, otherwise kilometres with one decimal.
     */
    public static String formatNumber(double squareMeters) {
        // As in formatDistance, 999999.6 prints "1000000 متر" while 1000000 prints "1.0 کیلومتر".
        if (squareMeters < 1000000)
            return String.format(Locale.US, "%d متر", Math.round(squareMeters));
        return String.format(Locale.US, "%.1f کیلومتر", squareMeters / 1000000.0);
    }

    /**
     * Duration text from seconds: hours and minutes, or minutes only under an hour (at least one
     * minute is shown).
     */
    public static String formatDuration(long seconds) {
        // Seconds are rounded to the nearest minute, with one minute as the least. So 0 and 89
        // seconds give 1 minute, 90 seconds give 2, and 3599 seconds give "1 ساعت".
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        minutes = minutes % 60;
        if (hours == 0)
            return String.format(Locale.US, "%d دقیقه", minutes);
        if (minutes == 0)
            return String.format(Locale.US, "%d ساعت", hours);
        return String.format(Locale.US, "%d ساعت و %d دقیقه", hours, minutes);
    }

    /**
     * Time text as a server sends it: a number of seconds becomes a duration text, any other text
     * (e.g. a clock time "12:30") is shown as it is.
     */
    public static String formatTime(String time) {
        if (!isNotEmpty(time))
            return time;
        // The text is normalised so Persian digits count, and trimmed so spaces around a number
        // don't stop it from being read.
        String plain = normalize(time).trim();
        if (isNumeric(plain))
            return formatDuration(Long.parseLong(plain));
        return time;
    }

    /**
     * Every web link (http, https or www.) in the text, in order of appearance.
     */
    public static List<String> findLinks(String text) {
        List<String> links = new ArrayList<>();
        if (text == null)
            return links;
        // A link ends at white space, '<', '>' or a quote. Trailing punctuation such as '.' or ')'
        // stays part of it.
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String randomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The int part of a long numeric id: its first nine digits. The rest is given by toIdName,
     * and the two written one after the other give the full id back.
     */
    public static int toIntId(String id) {
        String plain = normalize(id).trim();
        // A null id throws NullPointerException, and any non-digit throws NumberFormatException.
        // For example, "12345678901" gives 123456789 here and "01" from toIdName.
        return Integer.parseInt(plain.length() > INT_ID_DIGITS ? plain.substring(0, INT_ID_DIGITS) : plain);
    }

    /**
     * The digits of a long numeric id after its first nine, or null when there are none.
     */
    public static String toIdName(String id) {
        String plain = normalize(id).trim();
        // The rest is kept as text so its leading zeros survive.
        return plain.length() > INT_ID_DIGITS ? plain.substring(INT_ID_DIGITS) : null;
    }

    /**
     * The whole stream as UTF-8 text. The stream is closed.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        // The stream is closed even when reading fails, so the caller must not use it again.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a multi-byte character from breaking where it is
            // split between two reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Text of a raw resource; an empty text when it can't be read.
     */
    public static String readRawResource(Context context, int resId) {
        try {
            return readStream(context.getResources().openRawResource(resId));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Text of an asset file; an empty text when it can't be read.
     */
    public static String readAssetText(Context context, String fileName) {
        try {
            return readStream(context.getAssets().open(fileName));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}

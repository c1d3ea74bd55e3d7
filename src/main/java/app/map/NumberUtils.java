/*
 * Rounds a double to a given number of decimal places: scale by a power of ten, round to a long,
 * divide back.
 */
package app.map;

public class NumberUtils {
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        // Math.round rounds halves upward, so round(-1.25, 1) gives -12.5 → -12 → -1.2.
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}

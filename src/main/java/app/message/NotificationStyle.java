/*
 * Display styles for a Message2, saved and restored by constant name.
 */
package app.message;

public enum NotificationStyle {
    normal,
    bigtext, @Deprecated bigimage, @Deprecated custom
}

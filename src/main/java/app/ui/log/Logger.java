package app.ui.log;

import android.util.Log;

/**
 * Error log of the app.ui helpers: the message (where it happened) and the throwable go to the
 * Android log.
 */
public class Logger
{
    public static final String TAG = "app.ui";

    public static void error(String message, Throwable t)
    {
        // Every helper logs under the one TAG, so filter the log by it.
        Log.e(TAG, message, t);
    }
}

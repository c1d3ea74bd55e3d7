package app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;

import app.core.ActivityNavigator;
import app.core.SessionHelper;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Tells the user that the action needs a login and offers to open the login screen. The action
 * runs only when the user comes back to the same activity logged in (SessionHelper.hasStoredKey).
 */
public class LoginRequiredDialog {

    public final Activity activity;
    public final Runnable onLoggedIn;

    public LoginRequiredDialog(Activity activity, Runnable onLoggedIn) {
        this.activity = activity;
        this.onLoggedIn = onLoggedIn;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.login_required_message)
                .setPositiveButton(R.string.login, (dialog, which) -> {
                    // The callback is registered before the login screen starts, so the return to
                    // this activity can't be missed.
                    waitForLogin();
                    ActivityNavigator.startLogin(activity);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Watches for the activity's next resume; the action runs then only if a login was stored.
     */
    public final void waitForLogin() {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Resumes of other activities, the login screen among them, are ignored.
                if (resumed != activity) return;
                // The callback is removed on the first resume whatever the outcome, so the action
                // runs at most once for each tap on login.
                application.unregisterActivityLifecycleCallbacks(this);
                // If the user backs out of the login, no key is stored and the action is dropped.
                if (SessionHelper.hasStoredKey(activity) && onLoggedIn != null) onLoggedIn.run();
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // Without this the application would keep the callback, and with it the activity,
                // after the activity is gone.
                if (destroyed == activity) application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}

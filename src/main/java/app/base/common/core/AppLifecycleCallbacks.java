package app.base.common.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.zenvevex.neshan.tools.guide.Guide;

/**
 * The activity counterpart of GuideFragmentCallbacks: when an activity starts, Guide is asked
 * whether a guide belongs to it (e.g. the layers screen).
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * The interface requires every callback; only onActivityStarted does anything.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Runs on every start, including a return from another activity, so the guide check
        // repeats each time the activity comes to the front.
        Guide.getInstance().checkForHandlingGuide(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

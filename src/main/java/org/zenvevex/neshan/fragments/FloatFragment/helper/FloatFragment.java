/*
 * Base for screens that, each time they start, ask the hosting MainActivity2 to hide its loading
 * indicator and report a screen view to the application's analytics Tracker.
 */
package org.zenvevex.neshan.fragments.FloatFragment.helper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.core.NeshanFragment;

public abstract class FloatFragment extends NeshanFragment {

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity2) getActivity()).hideLoading();

        NeshanApplication mApplication = (NeshanApplication) getActivity().getApplication();
        Tracker mTracker = mApplication.getTracker();
        // getTracker() may return null, and then no hit is sent.
        if (null != mTracker) {
            // The screen is named after the concrete subclass, so every subclass is reported under
            // its own name.
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }
}

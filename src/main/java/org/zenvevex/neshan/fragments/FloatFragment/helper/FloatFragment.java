package org.zenvevex.neshan.fragments.FloatFragment.helper;

import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.core.NeshanFragment;

/**
 * Base for fragments that notify the host activity when started and report the screen to
 * analytics; the host activity must be a MainActivity2 or the cast in onStart fails.
 */
public abstract class FloatFragment extends NeshanFragment {

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity2) getActivity()).onFloatFragmentStarted();

        NeshanApplication mApplication = (NeshanApplication) getActivity().getApplication();
        i mTracker = mApplication.getTracker();
        // The tracker may be null, in which case analytics is skipped and only the host
        // notification happens.
        if (null != mTracker) {
            mTracker.a(getClass().getSimpleName());
            mTracker.a(new f.d().a());
        }

    }
}

/*
 * Fragment lifecycle callbacks that pass fragment events to the Guide singleton. Only the started
 * and detached events do any work; every other override only calls super. When a fragment starts,
 * Guide is asked to check that fragment. When a fragment detaches from a MainActivity2, the check
 * runs against the activity instead.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;

public class GuideFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fm, f, savedInstanceState);

    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentCreated(fm, f, savedInstanceState);

    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        super.onFragmentPaused(fm, f);

    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        super.onFragmentResumed(fm, f);

    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        super.onFragmentStarted(fm, f);

        // This runs on every start of every fragment these callbacks observe, including restarts
        // after the fragment was stopped.
        Guide.getInstance().checkForHandlingGuide(f);
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        super.onFragmentStopped(fm, f);

    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentViewDestroyed(fm, f);

    }

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        super.onFragmentAttached(fm, f, context);

    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment f) {
        super.onFragmentDetached(fm, f);
        // A null activity fails the instanceof test, so no check runs in that case. Fragments
        // hosted by any other activity are ignored on detach.
        if (f.getActivity() instanceof MainActivity2)
            Guide.getInstance().checkForHandlingGuide(f.getActivity());
    }

    @Override
    public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        super.onFragmentSaveInstanceState(fm, f, savedInstanceState);

    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentDestroyed(fm, f);

    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, f, v, savedInstanceState);

    }
}

/*
 * Base fragment that fixes the order of view setup: onCreateView asks the subclass for its view,
 * applies fonts across it, then calls setupViews, loadArguments and onViewReady in that order, so
 * subclasses can bind view fields in createView and fill them later. When hosted by MainActivity2
 * it hides that activity's loading state on resume and can ask it to handle back navigation.
 */
package org.zenvevex.neshan.core;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenvevex.neshan.activities.MainActivity2;
import app.map.TypefaceHelper;

public abstract class NeshanFragment extends Fragment {
    protected static String appName = "ExampleCo";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater);

        // The cast requires createView to return a ViewGroup; a plain View as the root would throw
        // here.
        TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) view);

        setupViews();
        loadArguments();
        onViewReady();

        return view;
    }

    public boolean allowsBackNavigation() {
        return true;
    }
    public boolean dispatchIntent(Intent intent, Runnable onSuccess) {
        return true;
    }

    protected abstract View createView(LayoutInflater inflater);
    protected abstract void setupViews();
    protected abstract void loadArguments();
    protected abstract void onViewReady();

    protected void refreshActivity() {
        if (isActivityReady())
            if (getActivity() instanceof MainActivity2)
                ((MainActivity2) getActivity()).handleBackNavigation();
    }

    protected boolean isActivityReady() {
        return getActivity() != null && getContext() != null && isAdded();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getActivity() instanceof MainActivity2)
            ((MainActivity2) getActivity()).hideLoading();
    }
}

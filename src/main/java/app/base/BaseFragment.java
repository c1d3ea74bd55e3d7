/*
 * Fragment base that inflates a subclass view, applies shared fonts, then runs initData,
 * initListeners and initViews in that order before returning the view. It keeps the attach context
 * in its own field, which getContext returns, and talks to MainActivity2 when that is the host.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.map.TypefaceHelper;

import org.zenvevex.neshan.activities.MainActivity2;

/**
 * Base fragment that applies fonts to its view and drives view setup.
 */
public abstract class BaseFragment extends Fragment {

  /**
   * Set in onAttach and not cleared by this class, so getContext keeps returning it.
   */
  public Context context;

  public abstract View inflateView(LayoutInflater inflater);

  public abstract void initData();

  @Override
  public void onResume() {
    super.onResume();
    if (getActivity() != null && getActivity() instanceof MainActivity2) {
      ((MainActivity2) getActivity()).hideLoading();
    }
  }

  public abstract void initViews();
  public abstract void initListeners();

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflateView(inflater);
    // The cast requires inflateView to return a ViewGroup.
    TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) view);

    initData();
    initListeners();
    initViews();

    return view;
  }

  @Override
  public Context getContext() {
    return context;
  }

  public void refreshMain() {
    if (isReady() && getActivity() instanceof MainActivity2) {
      MainActivity2 activity = (MainActivity2) getActivity();
      activity.handleBackNavigation();
    }
  }

  public boolean isReady() {
    // isAdded is checked too because the stored context alone outlives detachment.
    return getActivity() != null && getContext() != null && isAdded();
  }

  /**
   * The default accepts every intent and does not run onReady.
   */
  public boolean handleIntent(Intent intent, Runnable onReady) {
    return true;
  }

  public boolean canNavigate() {
    return true;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    this.context = context;
  }
}

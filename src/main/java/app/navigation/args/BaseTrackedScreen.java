/*
 * On every resume, puts the MainActivity2 host into its fragment mode and, when the application
 * supplies an analytics tracker, sends a screen-view hit named after the concrete subclass.
 */
package app.navigation.args;

import app.base.BaseFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;

public abstract class BaseTrackedScreen extends BaseFragment {
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2) getActivity()).enterFragmentMode();
        Tracker tracker = ((NeshanApplication)getActivity().getApplication()).getTracker();
        // With no tracker, nothing is sent.
        if(tracker!=null) {
            // report the screen view under this fragment's class name
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

}

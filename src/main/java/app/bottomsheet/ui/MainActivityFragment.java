/*
 * Gives fragments empty sheet hooks for size, hidden, shown and state changes that subclasses can
 * override. It also offers a helper that clears MainActivity2's detailOpening flag.
 */
package app.bottomsheet.ui;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;

/**
 * Base fragment that reports an "Open" event with its class name to the tracker
 */
public abstract class MainActivityFragment extends Fragment {

    public void resetMainActivityFlag() {
        // Only a MainActivity2 host has the flag; any other activity, or no activity, is skipped.
        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).detailOpening = false;
        }
    }

    public void onSheetSize(int w, int h) {
    }

    public void onSheetHidden() {
    }

    public void onSheetShown() {
    }

    public void onSheetState(int state) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null tracker skips the event. The category is the concrete subclass name, so each
        // subclass is reported separately.
        Tracker t =
                ((NeshanApplication) getActivity().getApplication()).getTracker();
        if (t != null) {
            HitBuilders.EventBuilder e = new HitBuilders.EventBuilder();
            e.setCategory(getClass().getSimpleName());
            e.setAction("Open");
            t.send(e.build());
        }
    }
}

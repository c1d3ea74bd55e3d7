package app.navigation.args;

import app.base.BaseFragment;

import e.c.a.b.b.h_2;
import e.c.a.b.b.k_2;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;

public abstract class BaseTrackedScreen extends BaseFragment {
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2) getActivity()).enterFragmentMode();
        k_2 tracker = ((NeshanApplication)getActivity().getApplication()).getTracker();
        // The tracker may be null, in which case nothing is reported.
        if(tracker!=null) {
            // report the screen view under this fragment's class name
            tracker.h(this.getClass().getSimpleName());
            tracker.a(new h_2().a());
        }
    }

}

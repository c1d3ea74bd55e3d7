package app.bottomsheet.ui;

import androidx.fragment.app.Fragment;

import e.c.a.b.b.k_2;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;

/**
 * Base fragment that reports an "Open" event with its class name to the tracker
 */
public abstract class MainActivityFragment extends Fragment {

    /**
     * Clears detailOpening only when the host is a MainActivity2.
     */
    public void resetMainActivityFlag() {
        if (g() != null && g() instanceof MainActivity2) {
            ((MainActivity2) g()).detailOpening = false;
        }
    }

    /**
     * Empty hooks, so subclasses override only the sheet events they need.
     */
    public void onSheetSize(int w, int h) {
    }

    public void onSheetHidden() {
    }

    public void onSheetShown() {
    }

    public void onSheetState(int state) {
    }

    @Override
    public void Y() {
        super.Y();
        // Needs the host's application to be a NeshanApplication, or the cast throws. The event is
        // skipped when there is no tracker.
        k_2 t =
                ((NeshanApplication) g().getApplication()).getTracker();
        if (t != null) {
            e.c.a.b.b.e_2 e = new e.c.a.b.b.e_2();
            e.b(getClass().getSimpleName());
            e.a("Open");
            t.a(e.a());
        }
    }
}

/*
 * Abstract parent for the add-point step fragments; onCreate only delegates to Fragment.
 */
package app.addpoint.metadata;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

abstract public class AddPointBaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}

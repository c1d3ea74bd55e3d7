/*
 * Abstract fragment base for the add-point steps; its b override only forwards to the superclass.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class AddPointBaseFragment extends Fragment {

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }
}

/*
 * A dialog action that first dismisses its dialog and then detaches the stored view from its
 * parent. The fragment argument is not kept.
 */
package app.bus;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.MessageDialog;

public class DismissAndRemoveTask extends MessageDialog.DialogAction {
    public final View view;

    public DismissAndRemoveTask(Fragment fragment, View view) {
        this.view = view;
    }

    @Override
    public void run() {
        getDialog().dismiss();
        ((ViewGroup) view.getParent()).removeView(view);
    }
}

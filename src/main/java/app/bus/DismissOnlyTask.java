/*
 * A dialog action that only dismisses its dialog. The fragment argument is ignored.
 */
package app.bus;

import androidx.fragment.app.Fragment;

import app.core.MessageDialog;

public class DismissOnlyTask extends MessageDialog.DialogAction {

    public DismissOnlyTask(Fragment fragment) {
    }

    @Override
    public void run() {
        getDialog().dismiss();
    }
}

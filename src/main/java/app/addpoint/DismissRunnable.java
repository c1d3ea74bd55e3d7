/*
 * Dialog action whose run() dismisses the dialog it belongs to; the constructor ignores its
 * fragment argument.
 */
package app.addpoint;

import app.core.MessageDialog;

public class DismissRunnable extends MessageDialog.DialogAction {

    public DismissRunnable(WhereIsFragment whereIsFragment) {
    }

    @Override
    public void run() {
        getDialog().dismiss();
    }
}

/*
 * Dialog action that dismisses the dialog it belongs to when run.
 */
package app.addpoint.metadata;

import app.core.MessageDialog;

public class DismissDialogTask extends MessageDialog.DialogAction {

    public DismissDialogTask(MetadataStepFragment fragment) {

    }

    @Override
    public void run() {
        getDialog().dismiss();
    }
}

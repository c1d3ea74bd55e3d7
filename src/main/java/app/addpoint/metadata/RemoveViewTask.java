/*
 * Dialog action that dismisses its dialog, then detaches the stored view from its parent, which
 * must be a ViewGroup.
 */
package app.addpoint.metadata;

import android.view.View;
import android.view.ViewGroup;

import app.core.MessageDialog;

public class RemoveViewTask extends MessageDialog.DialogAction {

    public final View view;

    public RemoveViewTask(MetadataStepFragment fragment, View view) {
        this.view = view;
    }

    @Override
    public void run() {
        getDialog().dismiss();
        ((ViewGroup) view.getParent()).removeView(view);
    }
}

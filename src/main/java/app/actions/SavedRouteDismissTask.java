/*
 * Dialog action whose run only dismisses the dialog it belongs to and leaves saved routes
 * untouched.
 */
package app.actions;

import app.core.MessageDialog;

import org.zenvevex.neshan.activities.SavedRouteActivity;

public class SavedRouteDismissTask extends MessageDialog.DialogAction {

	public SavedRouteDismissTask(SavedRouteActivity activity) {

	}

	@Override
	public void run() {
		getDialog().dismiss();
	}

}

/*
 * Dialog action that empties the activity's notification store, dismisses the dialog, switches to
 * the empty view and detaches the list adapter so no old rows stay on screen.
 */
package app.actions.plugins;

import app.core.MessageDialog;

import org.zenvevex.neshan.activities.drawers.NotificationActivity;

public class NotificationClearTask extends MessageDialog.DialogAction {

	public final NotificationActivity activity;

	public NotificationClearTask(NotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		NotificationActivity.getNotificationStore(activity).clearAll();
		getDialog().dismiss();
		NotificationActivity.showEmptyView(activity);
		NotificationActivity.getListView(activity).setAdapter(null);
	}

}

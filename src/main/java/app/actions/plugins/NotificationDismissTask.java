/*
 * Dialog action on the notification screen whose run only closes its dialog and changes no stored
 * notifications.
 */
package app.actions.plugins;

import app.core.MessageDialog;

import org.zenvevex.neshan.activities.drawers.NotificationActivity;

public class NotificationDismissTask extends MessageDialog.DialogAction {

	public NotificationDismissTask(NotificationActivity activity) {
	}

	@Override
	public void run() {
		getDialog().dismiss();
	}

}

package app.actions.plugins;

import android.content.Intent;

import app.core.MessageDialog;
import app.message.NotificationAction;

import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;

/**
 * "Update" in the dialog for a plugin that needs a newer app: opens this app's store page (Bazaar
 * when installed, otherwise any market app).
 */
public class PluginUpdateTask extends MessageDialog.DialogAction {

	public final PluginManagerActivity2 activity;

	public PluginUpdateTask(PluginManagerActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Closed first, so the dialog is gone whatever happens with the store.
		getDialog().dismiss();
		Intent intent = NotificationAction.market.buildIntent(activity, activity.getPackageName());
		// market gives no intent when Bazaar is not installed; any market app is tried then.
		if (intent == null)
			intent = NotificationAction.allMarket.buildIntent(activity, activity.getPackageName());
		try {
			// A failure to open a store is only logged.
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

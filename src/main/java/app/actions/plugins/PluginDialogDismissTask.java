/*
 * Plugin manager dialog action that only dismisses its dialog and leaves every plugin item and row
 * as it was.
 */
package app.actions.plugins;

import app.core.MessageDialog;

import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;

public class PluginDialogDismissTask extends MessageDialog.DialogAction {

	public PluginDialogDismissTask(PluginManagerActivity2 activity) {

	}

	@Override
	public void run() {
		getDialog().dismiss();
	}

}

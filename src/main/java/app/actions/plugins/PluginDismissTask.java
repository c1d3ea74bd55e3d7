/*
 * Dialog action for the plugin manager whose run just closes the dialog and has no other effect on
 * plugins.
 */
package app.actions.plugins;

import app.core.MessageDialog;

import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;

public class PluginDismissTask extends MessageDialog.DialogAction {

	public PluginDismissTask(PluginManagerActivity2 activity) {

	}

	@Override
	public void run() {
		getDialog().dismiss();
	}

}

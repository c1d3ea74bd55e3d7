/*
 * Dialog action on the plugin manager screen whose run only closes the dialog and changes no
 * plugin state.
 */
package app.actions.plugins;

import app.core.MessageDialog;

import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;

public class PluginCancelTask extends MessageDialog.DialogAction {

	public PluginCancelTask(PluginManagerActivity2 activity) {
	}

	@Override
	public void run() {
		getDialog().dismiss();
	}

}

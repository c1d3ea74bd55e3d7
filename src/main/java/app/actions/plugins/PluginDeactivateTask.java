/*
 * Dialog action that deactivates one plugin. After closing the dialog, it resets the stored
 * version for the plugin's tag, marks the item NotActive and rebinds the given row view, so the
 * list shows the new state right away.
 */
package app.actions.plugins;

import android.view.View;

import app.core.MessageDialog;
import app.core.PluginManager;

import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;

public class PluginDeactivateTask extends MessageDialog.DialogAction {

	public final PluginManagerActivity2 activity;

	public final View v;

	public final PluginItem item;

	public PluginDeactivateTask(PluginManagerActivity2 activity, PluginItem item, View v) {
		this.activity = activity;
		this.item = item;
		this.v = v;
	}

	@Override
	public void run() {
		getDialog().dismiss();
		PluginManager.resetPluginVersion(activity.getBaseContext(), item.tag);
		item.status = PluginItem.PluginStatus.NotActive;
		activity.bindRowState(v, item);
	}

}

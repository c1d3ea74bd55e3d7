/*
 * Dialog action that cancels a plugin download: it sets the manager's cancel flag, stops the
 * download service, then restores the row's status from the plugin record found by tag.
 */
package app.actions.plugins;

import android.content.Intent;
import android.view.View;

import app.core.MessageDialog;
import app.core.PluginManager;

import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.services.PluginDownloadService;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;

public class PluginRemoveTask extends MessageDialog.DialogAction {

	public final PluginManagerActivity2 activity;

	public final PluginItem item;

	public final View v;

	public PluginRemoveTask(PluginManagerActivity2 activity, PluginItem item, View v) {
		this.activity = activity;
		this.item = item;
		this.v = v;

	}

	@Override
	public void run() {
		getDialog().dismiss();
		PluginManager.setCancelFlag(activity);
		activity.stopService(new Intent(activity, PluginDownloadService.class));
		PluginItem i = PluginManager.findPlugin(activity, item.tag);
		// With no record for the tag, the plugin counts as not active; either way, progress drops
		// to zero before the row is rebound.
		if (i != null)
			item.status = i.status;
		else
			item.status = PluginItem.PluginStatus.NotActive;

		item.progress = 0;
		activity.bindRowState(v, item);
	}

}

/*
 * Dialog action that clears the routes held by RouteCache, dismisses its dialog and then finishes
 * the saved-route activity, in that order.
 */
package app.actions;

import app.core.MessageDialog;
import app.core.RouteCache;

import org.zenvevex.neshan.activities.SavedRouteActivity;

public class SavedRouteFinishTask extends MessageDialog.DialogAction {

	public final SavedRouteActivity activity;

	public SavedRouteFinishTask(SavedRouteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		RouteCache.getInstance(activity).clearRoutes();
		getDialog().dismiss();
		activity.finish();
	}

}

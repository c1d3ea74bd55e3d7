/*
 * Adapts MainActivity to the RoutingUI interface that routing code uses to reach its views. View
 * getters look each view up by resource id on every call, so they return null when that id is not
 * in the activity's current content view. Layout getters inflate a fresh detached view on each
 * call, and id getters return resource ids for the caller to find inside views. The remaining
 * methods forward threading, content replacement and back navigation to the activity.
 */
package org.zenvevex.map.traffic.tehran;

import androidx.drawerlayout.widget.DrawerLayout;
import android.view.View;
import android.widget.ViewFlipper;

import org.zenvevex.neshan.RoutingUI;
import org.zenvevex.neshan.traffic.tehran.R;

public class UIElement implements RoutingUI {
    MainActivity activity;

    public UIElement(MainActivity act) {
        activity = act;
    }

    @Override
    public ViewFlipper getToolbarHolder() {
        return (ViewFlipper) activity.findViewById(R.id.toolbarHolder);
    }

    @Override
    public ViewFlipper getNotificationToolbar() {
        return (ViewFlipper) activity.findViewById(R.id.notificationToolbar);
    }

    @Override
    public ViewFlipper getResultToolbar() {
        return (ViewFlipper) activity.findViewById(R.id.resultoolbar);
    }

    @Override
    public View getRouteNotfication() {
        return activity.findViewById(R.id.getRoutNotification);
    }

    @Override
    public View getRouteDescription() {
        return activity.findViewById(R.id.btnroute_description);
    }

    @Override
    public View getBackRouting() {
        return activity.findViewById(R.id.routing_back_icon);
    }

    @Override
    public View getSwitchRouting() {
        return activity.findViewById(R.id.btnSwitchRouting);
    }

    /**
     * Returns null, so callers receive no re-routing view from this adapter;
     * getBackRouteDescription behaves the same way.
     */
    @Override
    public View getReRouting() {
        return null;
    }

    @Override
    public View getRadioBus() {
        return activity.findViewById(R.id.routing_bottom_bus);
    }

    @Override
    public View getRadioCar() {
        return activity.findViewById(R.id.routing_bottom_car);

    }

    @Override
    public View getNextRoute() {
        return activity.findViewById(R.id.nextrrr);
    }

    @Override
    public View getPreviousRoute() {
        return activity.findViewById(R.id.pevtrr);
    }

    @Override
    public View getRouteButtom() {
        return activity.findViewById(R.id.route_buttom);
    }

    /**
     * Inflated with no parent, so each call yields a new view whose root layout attributes take
     * effect only once it is added to a parent.
     */
    @Override
    public View getRouteDescriptionLayout() {
        return activity.getLayoutInflater().inflate(R.layout.route_description, null);
    }

    @Override
    public View getRouteInstructionLayout() {
        return activity.getLayoutInflater().inflate(R.layout.x, null);
    }

    @Override
    public int getTextInstructionId() {

        return R.id.routeIns;
    }

    @Override
    public int getImageInstructionId() {
        return R.id.image;
    }

    @Override
    public int getRouteTitleId() {
        return R.id.rout_description_title;
    }

    @Override
    public View getSuggestToolbarLayout() {
        return activity.getLayoutInflater().inflate(R.layout.busresult, null);
    }

    @Override
    public String getRouteTitle() {
        return activity.getResources().getString(R.string.route_title);
    }

    @Override
    public void restoreMainView() {
    }

    /**
     * Forwards to the activity so routing code running on other threads can post work to its main
     * thread.
     */
    @Override
    public void runOnUiThread(Runnable run) {
        activity.runOnUiThread(run);

    }

    /**
     * Replaces the activity's whole content view, after which the view getters above search the
     * new hierarchy.
     */
    @Override
    public void setContentView(View v) {
        activity.setContentView(v);

    }

    /**
     * Back navigation from routing is handled by the activity's showLayers.
     */
    @Override
    public void back() {
        activity.showLayers();

    }

    @Override
    public int getTextResultTitleId() {
        return R.id.textResultTitle;
    }

    @Override
    public View getResultToolbarHolder() {
        return activity.findViewById(R.id.resultToolbarHolder);
    }

    @Override
    public int getLineRouteDescriptionId() {
        return R.id.LineRouteDesc;
    }

    @Override
    public View getBackRouteDescription() {
        return null;
    }

    @Override
    public View getBackRoutingSuggestion() {
        return activity.findViewById(R.id.routing_suggesstion_back_icon);
    }

    @Override
    public View getButtomLayout() {
        return activity.findViewById(R.id.bottom_layout);
    }

    @Override
    public DrawerLayout getSlidingMenu() {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    @Override
    public int get_bullet_drawable() {
        return R.drawable.bl;
    }

    @Override
    public View getRoutingButtomLayout() {
        return activity.findViewById(R.id.routing_bottom_layout);
    }
}

/*
 * Contract that the host screen implements for Routing: it supplies the views, flippers and drawer
 * that Routing shows, hides and wires, the layout ids Routing looks up in inflated rows, and the
 * callbacks for leaving routing and for running work on the UI thread.
 */
package org.zenvevex.neshan;

import androidx.drawerlayout.widget.DrawerLayout;
import android.view.View;
import android.widget.ViewFlipper;

public interface RoutingUI {

    public View getNextRoute();

    public View getPreviousRoute();

    public int get_bullet_drawable();

    public View getRoutingButtomLayout();

    public void setContentView(View view);

    public View getButtomLayout();

    public void back();

    public View getRouteButtom();

    public DrawerLayout getSlidingMenu();

    public void restoreMainView();

    public View getRouteDescription();

    public View getBackRouteDescription();

    public View getRouteNotfication();

    public View getSwitchRouting();

    public ViewFlipper getToolbarHolder();

    public ViewFlipper getNotificationToolbar();

    public View getResultToolbarHolder();

    public View getBackRouting();

    public View getReRouting();

    public View getBackRoutingSuggestion();

    public View getRadioBus();

    public View getRadioCar();

    /**
     * Routing adds each returned view to a container, so every call must return a new view without
     * a parent.
     */
    public View getRouteInstructionLayout();

    public View getRouteDescriptionLayout();

    public ViewFlipper getResultToolbar();

    public int getTextResultTitleId();

    public int getTextInstructionId();

    public int getLineRouteDescriptionId();

    public int getImageInstructionId();

    public int getRouteTitleId();

    public String getRouteTitle();

    /**
     * Its result is added to the result flipper once per alternative, so each call must return a
     * new view.
     */
    public View getSuggestToolbarLayout();

    /**
     * Routing's worker thread and timer depend on this to run result handling on the UI thread.
     */
    public void runOnUiThread(Runnable routineUIThread);
}

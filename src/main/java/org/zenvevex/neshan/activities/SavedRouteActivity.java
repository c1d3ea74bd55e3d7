/*
 * Lists the routes stored in RouteCache and lets the user reopen one, delete one or clear them
 * all. initViews must run before initData, because initData reads listView. initData builds one
 * adapter over the cached routes, or refreshes the existing one. Each row's delete button removes
 * that route from the cache and calls initData again to redraw the list. Choosing a row returns
 * its storeId to the caller as an "id" extra with RESULT_OK. When the cache is empty the screen
 * shows a toast and finishes, with a message that depends on whether a list had already been
 * shown.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.actions.SavedRouteDismissTask;
import app.actions.SavedRouteFinishTask;
import app.base.BaseActivity;
import app.base.ListAdapter;
import app.core.MessageDialog;
import app.core.RouteCache;
import app.map.TypefaceHelper;
import app.routing.model.RoutingHelper;

import org.zenvevex.neshan.traffic.tehran.R;

public class SavedRouteActivity extends BaseActivity {

    public ListView listView;

    @Override
    public void initListeners() {
        findViewById(R.id.tvBack).setOnClickListener(view -> finish());

        // Clear asks for confirmation first. The two buttons hand the activity to
        // SavedRouteDismissTask and SavedRouteFinishTask, which carry out the choice, so this
        // listener removes nothing itself.
        findViewById(R.id.tvClear).setOnClickListener(view -> new MessageDialog(
                SavedRouteActivity.this,
                "حذف همه",
                "آیا می\u200cخواهید تمام مسیریابی\u200cهای ذخیره شده حذف شود؟",
                null,
                null,
                new MessageDialog.DialogButton("خیر", new SavedRouteDismissTask(SavedRouteActivity.this)),
                new MessageDialog.DialogButton("بله", R.color.theme_color, new SavedRouteFinishTask(SavedRouteActivity.this)),
                null
        ));

    }

    @Override
    public void initToolbar() {

    }

    @Override
    public void initViews() {
        setContentView(R.layout.saved_route_activity);

        listView = (ListView) findViewById(R.id.lvMain);
    }

    @Override
    public void initData() {
        // The routes are re-read from the cache on every call, so after a delete the list matches
        // the cache rather than the adapter's old items.
        final List routes = RouteCache.getInstance(this).getRoutes();

        if (routes.size() > 0) {
            // An existing adapter is reused and given the new items, so each delete does not build
            // a second adapter and the list keeps its state.
            if (listView.getAdapter() != null && listView.getAdapter() instanceof ListAdapter) {
                ((ListAdapter) listView.getAdapter()).setItems(routes);
                ((ListAdapter) listView.getAdapter()).notifyDataSetChanged();
            } else {
                listView.setAdapter(new ListAdapter(routes) {
                    @Override
                    public View getView(final int position, View view, ViewGroup parent) {
                        // Rows are recycled. Fonts are applied once, when a row is inflated, while
                        // the texts, icon and listeners below are set on every bind so a reused
                        // row never keeps another route's data.
                        if (view == null) {
                            view = LayoutInflater.from(SavedRouteActivity.this).inflate(R.layout.saved_route_activity_row, parent, false);

                            TypefaceHelper.applyFontsToViews(SavedRouteActivity.this, (ViewGroup) view);
                        }

                        ((TextView) view.findViewById(R.id.tvFrom))
                                .setText(((app.routing.model.RouteCache) getItems().get(position)).from);
                        ((TextView) view.findViewById(R.id.tvTo))
                                .setText(((app.routing.model.RouteCache) getItems().get(position)).to);

                        ImageButton ibDelete = (ImageButton) view.findViewById(R.id.ibDelete);

                        ibDelete.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        // The position is captured per bind, and the route is removed by its
                        // storeId. Rerunning initData then rebuilds the items, so later binds use
                        // fresh positions. If this removes the last route, initData finds the
                        // cache empty with an adapter present and closes the screen with the
                        // all-removed toast.
                        ibDelete.setOnClickListener(view1 -> {
                            RouteCache.getInstance(SavedRouteActivity.this).removeRoute(((app.routing.model.RouteCache) getItems().get(position)).storeId);

                            initData();
                        });

                        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);

                        ivIcon.setImageResource(getRouteIcon(((app.routing.model.RouteCache) getItems().get(position)).type));
                        ivIcon.setColorFilter(getResources().getColor(getRouteColor(((app.routing.model.RouteCache) getItems().get(position)).type)), PorterDuff.Mode.SRC_ATOP);

                        view.setOnClickListener(view12 -> {
                            Intent intent = new Intent();

                            // The caller receives the route's storeId rather than its list
                            // position, so it can look the route up in the cache.
                            intent.putExtra("id", ((app.routing.model.RouteCache) getItems().get(position)).storeId);

                            setResult(RESULT_OK, intent);

                            finish();
                        });

                        return view;
                    }

                    // type must be the exact name of a RoutingHelper.RoutingMode constant.
                    // Enum.valueOf throws IllegalArgumentException for any other string and
                    // NullPointerException for null. Modes without their own case, including bike,
                    // fall through to the bike icon.
                    public final int getRouteIcon(String type) {
                        switch (RoutingHelper.RoutingMode.valueOf(type)) {
                            case ROUTING_TYPE_HYBRID:
                                return R.drawable.ic_directions_hybrid_white_24dp;
                            case ROUTING_TYPE_BUS:
                                return R.drawable.ic_directions_bus_white_24dp;
                            case ROUTING_TYPE_CAR:
                                return R.drawable.ic_directions_car_white_24dp;
                            case ROUTING_TYPE_TAXI:
                                return R.drawable.ic_directions_taxi_white_24dp;
                            case ROUTING_TYPE_WALK:
                                return R.drawable.ic_directions_walk_white_24dp;
                            default:
                                return R.drawable.ic_directions_bike_white_24dp;
                        }
                    }

                    // Unlike the icon lookup, bike has its own color here, and only modes with no
                    // case fall back to the theme color.
                    public final int getRouteColor(String type) {
                        switch (RoutingHelper.RoutingMode.valueOf(type)) {
                            case ROUTING_TYPE_HYBRID:
                                return R.color.routing_hybrid;
                            case ROUTING_TYPE_BIKE:
                                return R.color.routing_bike;
                            case ROUTING_TYPE_BUS:
                                return R.color.routing_bus;
                            case ROUTING_TYPE_CAR:
                                return R.color.routing_car;
                            case ROUTING_TYPE_TAXI:
                                return R.color.routing_taxi;
                            case ROUTING_TYPE_WALK:
                                return R.color.routing_walk;
                            default:
                                return R.color.theme_color;
                        }
                    }
                });
            }
        } else {
            // A null adapter means no list was ever built, so the cache was already empty when the
            // screen opened. Otherwise routes existed and have all been deleted.
            if (listView.getAdapter() == null)
                Toast.makeText(this, "هیج مسیری ذخیره نشده است", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "تمام مسیرها حذف شده است", Toast.LENGTH_SHORT).show();

            finish();
        }
    }
}

/*
 * Shows the fare cost groups of the first route in a route list. onCreateView inflates the layout,
 * binds the list and costs container, and starts a RoutingLoadTask with this fragment. setRoutes
 * stores a route list. When that list is non-empty, renderCosts rebuilds the costs container with
 * one row per cost group and one nested row per cost. The typeface loaded in a(Bundle) is applied
 * to every text view built there.
 */
package org.zenvevex.neshan.fragments.routing;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.adapters.routing.RouteListAdapter;
import org.zenvevex.neshan.models.Route;
import org.zenvevex.neshan.models.RouteCostGroup;
import org.zenvevex.neshan.traffic.tehran.R;

public class RoutingInnerFragment extends Fragment {

	ListView routeListView;
	RouteListAdapter routeListAdapter;
	List<Route> routes;
	private LinearLayout costsContainer;
	private Typeface typeface;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		// The typeface is built once here and reused for every title and cost row that renderCosts
		// creates.
		typeface = Typeface.createFromAsset(k().getAssets(), l().getString(R.string.font_path));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateLayout(inflater);
	}

	private View inflateLayout(LayoutInflater inflater) {
		// The layout is inflated with no parent, so the root's XML layout params are not resolved
		// against the container.
		View view = inflater.inflate(R.layout.fragment_routing, null);
		routeListView = (ListView) view.findViewById(R.id.listView);
		costsContainer = (LinearLayout) view.findViewById(R.id.costsLinearLayout);

		// The task is started on every view creation, after costsContainer is bound, because
		// rendering writes into that container.
		new RoutingLoadTask(this).execute();


		return view;
	}

	public void setRoutes(List<Route> routes) {
		this.routes = routes;
		// A null or empty list is only stored; nothing is rendered, and any earlier rows stay on
		// screen.
		if (routes != null && !routes.isEmpty()) {
			renderCosts();
		}
	}

	private void renderCosts() {
		// Rendering is skipped unless o() is true and k() is non-null; in that case the routes are
		// stored but not drawn.
		if (o() && k() != null) {
			LayoutInflater inflater = LayoutInflater.from(k());
			// Only the first route's cost groups are shown, whatever the other routes carry.
			List<RouteCostGroup> routesCosts = routes.get(0).getCostGroups();
			// Clearing first makes repeated calls replace the rows instead of appending to them.
			costsContainer.removeAllViews();
			if (routesCosts != null && routesCosts.size() > 0) {
				for (int i = 0; i < routesCosts.size(); i++) {
					View tmp = inflater.inflate(R.layout.row_routing_cost_list, null);
					TextView titleTextView = (TextView) tmp.findViewById(R.id.titleTextView);
					LinearLayout costsLinearView = (LinearLayout) tmp.findViewById(R.id.costsContainerLinearLayout);

					titleTextView.setTypeface(typeface);
					// The title is the taxi string, a space, the group title, and a trailing " :".
					titleTextView.setText(a(R.string.taxi) + " " + routesCosts.get(i).title + " :");
					costsLinearView.removeAllViews();
					for (int j = 0; j < routesCosts.get(i).costs.size(); j++) {
						View costTmp = inflater.inflate(R.layout.row_routing_cost, null);
						TextView costTextView = (TextView) costTmp.findViewById(R.id.costTextView);
						costTextView.setTypeface(typeface);
						// Each cost's toString() is parsed as HTML, so any markup in it renders as
						// styled text.
						costTextView.setText(Html.fromHtml(routesCosts.get(i).costs.get(j).toString()));
						costsLinearView.addView(costTmp);
					}

					costsContainer.addView(tmp);
				}


				costsContainer.setVisibility(View.VISIBLE);
			} else {
				// A null or empty cost group list hides the whole container.
				costsContainer.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Shows one page of nearby places, either grouped into expandable sections or as a flat list
 * trimmed by score. newInstance stores the page's mode in the arguments, and initListeners copies
 * it into action before results arrive. showResults picks a grouping or a filter from that mode
 * and installs one of two anonymous adapters on lvMain. Tapping an entry asks the host
 * MainActivity2 and its map fragment to show the chosen point. Expanded state and built child rows
 * live on each ExpandableGroup, so they survive list scrolling.
 */
package app.ixlafen.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.base.ListAdapter;
import app.maptiles.LayerHelper;
import transit.overlay.BusLine;
import transit.overlay.GamePoint;
import transit.overlay.LineOverlay;
import transit.overlay.MetroLine;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Fragment for a single page; the host activity must be a MainActivity2, because several methods
 * cast getActivity() to it without checking.
 */
public class NearbyPageFragment extends BaseFragment {

    /**
     * View references filled in by inflateView; showResults relies on them, so they must be set
     * before results are shown.
     */
    public ListView lvMain;
    public ProgressBar pbMain;
    public View vDataNotFind;

    /**
     * Page mode read from the arguments; showResults switches on it and the grouped adapter reads
     * it through getAction.
     */
    public String action;

    /**
     * Keeps the mode in the arguments Bundle rather than a field, so it is still there when the
     * fragment is recreated; initListeners reads it back.
     */
    public static NearbyPageFragment newInstance(String action) {
        NearbyPageFragment nearbyPagerFragment = new NearbyPageFragment();
        Bundle args = new Bundle();
        args.putString("action", action);
        nearbyPagerFragment.setArguments(args);
        return nearbyPagerFragment;
    }

    /**
     * While the fragment is ready, leaving it tells the host activity to bring back its main UI.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isReady())
            ((MainActivity2)getActivity()).showMainUi();
    }

    /**
     * Keeps only the points whose score is at least half of the highest score; for scores 10, 6
     * and 4 the threshold is 5, so 10 and 6 remain.
     */
    public final List<GamePoint> filterNearest(List<GamePoint> points) {

        // Starts below any non-negative score, so an empty list leaves it at -1.
        float maxImportance = -1;
        for (GamePoint point : points)
            if (point.getScore() > maxImportance)
                maxImportance = point.getScore();

        // When the best score is zero or less, including an empty list, no threshold is applied
        // and the input list itself is returned.
        if (maxImportance > 0) {
            List<GamePoint> filteredPoints = new ArrayList<>();
            float thresImp = maxImportance / 2;
            for (GamePoint point : points)
                if (point.getScore() >= thresImp)
                    filteredPoints.add(point);

            return filteredPoints;
        }

        return points;
    }

    /**
     * Must run before showResults, because the switch there reads action.
     */
    @Override
    public void initListeners() {
        action = getArguments().getString("action");
    }

    /**
     * Fills the list from points. Modes CATEGORY and PUBLIC_TRANSPORT give expandable groups, ROAD
     * and DISTANCE give a filtered flat list, and dataSource is only passed on to the map fragment
     * when a group's show button is tapped.
     */
    public void showResults(List<GamePoint> points, final String dataSource) {

        // Quits when the fragment is not ready, because the views below may not exist yet.
        if (!isReady())
            return;

        pbMain.setVisibility(View.GONE);
        // An empty result only shows the not-found view; the list adapter is left as it was.
        if (points.size() > 0) {
            final List<GamePoint> finalListData;
            final List<ExpandableGroup> groups;
            // Exactly one of groups and finalListData ends up non-null for the four known modes.
            switch (action) {
                case "CATEGORY":
                    groups = groupByType(points);
                    finalListData = null;
                    break;

                case "PUBLIC_TRANSPORT":
                    groups = groupByVehicle(points);
                    finalListData = null;
                    break;

                case "ROAD":
                    finalListData = filterNearest(points);
                    groups = null;
                    break;
                case "DISTANCE":
                    finalListData = filterNearest(points);
                    groups = null;
                    break;

                // An unknown mode leaves both null, so no adapter is set, yet the progress bar is
                // still hidden.
                default:
                    groups = null;
                    finalListData = null;
                    break;
            }

            // Grouped adapter: each row is a header for one ExpandableGroup, with its child rows
            // inside a LinearLayout instead of separate list items.
            if (groups != null )

                lvMain.setAdapter(new ListAdapter(groups) {

                    // Builds or reuses a header row and applies the group's stored state to it. A
                    // recycled convertView may still show another group's children, so the
                    // expanded state is re-applied every time.
                    @Override
                    public View getView(final int position, View convertView, final ViewGroup parent) {

                        // Reads the mode through the static accessor on every call, so the adapter
                        // always follows the fragment's current action.
                        final boolean hasDynamicIcons = getAction(NearbyPageFragment.this)
                                .equals("PUBLIC_TRANSPORT");
                        final boolean isCategory = getAction(NearbyPageFragment.this)
                                .equals("CATEGORY");

                        View vr;
                        // A new row gets the app fonts once; recycled rows already have them.
                        if (convertView == null) {
                            vr = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_expander, parent, false);
                            TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) vr);

                        } else
                            vr = convertView;

                        // Items of this adapter are the groups from groupByType or groupByVehicle.
                        final ExpandableGroup exGr = (ExpandableGroup) this.getItems().get(position);

                        final View vHeader = vr.findViewById(R.id.vHeader);
                        final TextView tvTitle = (TextView) vr.findViewById(R.id.tvTitle);
                        final ImageView ivIcon = (ImageView) vr.findViewById(R.id.ivIcon);
                        final ProgressBar pbLoadData = (ProgressBar) vr.findViewById(R.id.pbLoadData);
                        final TextView tvShow = (TextView) vr.findViewById(R.id.tvShow);
                        final View vSeparator = vr.findViewById(R.id.vSeparator);
                        final LinearLayout llChild = (LinearLayout) vr.findViewById(R.id.llChild);

                        // Only category pages show the tinted show button that puts the whole
                        // group on the map.
                        if (isCategory) {
                            tvShow.getBackground().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            tvShow.setVisibility(View.GONE);
                        }
                        tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                        // On transit pages, bus and bus-station groups get fixed labels and layer
                        // icons; other transit groups use the title and icon set by
                        // groupByVehicle.
                        if (hasDynamicIcons) {
                            if (exGr.type.equals("bus")) {
                                tvTitle.setText("خطوط اتوبوس");
                                ivIcon.setImageDrawable(LayerHelper.getLayerDrawable(getContext(), exGr.type));
                            } else if (exGr.type.equals("busstations")) {
                                tvTitle.setText("ایستگاه های اتوبوس");
                                ivIcon.setImageDrawable(LayerHelper.getLayerDrawable(getContext(), exGr.type));
                            } else {
                                tvTitle.setText(exGr.title);
                                ivIcon.setImageDrawable(exGr.icon);
                            }

                        } else {
                            // On other pages, name and icon come from the layer lookup keyed by
                            // the group's type.
                            tvTitle.setText(LayerHelper.getLayerName(getContext(), exGr.type));
                            ivIcon.setImageDrawable(LayerHelper.getLayerDrawable(getContext(), exGr.type));
                        }

                        // Hands every item of the group, plus the data source given to
                        // showResults, to the map fragment.
                        tvShow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity2)getActivity()).getFloatMapFragment().showNearbyResults(exGr.items, dataSource);
                            }
                        });

                        // Restores the stored state: expanded groups get their children re-added
                        // and an up arrow, collapsed ones are emptied and get a down arrow.
                        if (exGr.expanded) {

                            llChild.setVisibility(View.VISIBLE);
                            addChildren(exGr, llChild);
                            ViewUtils.expand(llChild, 200);
                            vSeparator.setVisibility(View.VISIBLE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null,
                                    null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);

                        } else {

                            llChild.removeAllViews();
                            llChild.setVisibility(View.GONE);
                            vSeparator.setVisibility(View.GONE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null,
                                    null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                        }
                        // The arrow drawable was just replaced, so the gray tint is applied again
                        // to the new drawable.
                        tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                        // Toggles the group and stores the new state on exGr, so later getView
                        // calls for this position show the same state.
                        vHeader.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!exGr.expanded) {

                                    exGr.expanded = true;
                                    llChild.setVisibility(View.VISIBLE);
                                    // Children are built only when the container is empty; after a
                                    // collapse it has been emptied, so addChildren runs again and
                                    // reuses the cached views.
                                    if (llChild.getChildCount() == 0) {
                                        // The spinner appears only for groups with more than five
                                        // items, for example six or more, where building rows may
                                        // take a moment.
                                        if (exGr.items.size() > 5)
                                            pbLoadData.setVisibility(View.VISIBLE);
                                        addChildren(exGr, llChild);
                                    }
                                    // The spinner is hidden once the 200 ms expand animation
                                    // finishes.
                                    ViewUtils.expand(llChild, 200, () -> pbLoadData.setVisibility(View.GONE));
                                    vSeparator.setVisibility(View.VISIBLE);
                                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(null,
                                            null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);

                                } else {

                                    exGr.expanded = false;
                                    // Views are removed and the arrow swapped only after the
                                    // collapse animation ends, so the content stays visible while
                                    // it shrinks.
                                    ViewUtils.collapse(llChild, 200, () -> {
                                        llChild.removeAllViews();
                                        llChild.setVisibility(View.GONE);
                                        vSeparator.setVisibility(View.GONE);
                                        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null,
                                                null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                                    });
                                }
                                tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                            }
                        });
                        return vr;
                    }

                    // Fills llChild with one row per item. The first call inflates the rows and
                    // caches them in exGr.childViews; later calls re-attach the cached rows.
                    public final void addChildren(ExpandableGroup exGr, LinearLayout llChild) {

                        // Clears the container first so rows are never added twice, for example
                        // when getView runs again for an expanded group.
                        llChild.removeAllViews();

                        // An empty cache means this group has never been built.
                        if (exGr.childViews.size() == 0) {

                            for (int ii = 0; ii < exGr.items.size(); ii++) {

                                final GamePoint dx = exGr.items.get(ii);
                                View xv = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_expander_child, null);
                                TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) xv);
                                final TextView tvTitle = (TextView) xv.findViewById(R.id.tvTitle);
                                final TextView tvDescription = (TextView) xv.findViewById(R.id.tvDescription);
                                final TextView tvDistance = (TextView) xv.findViewById(R.id.tvDistance);
                                final TextView tvTransparentWarning = (TextView) xv.findViewById(R.id.tvTransparentWarning);
                                final View vIcon = xv.findViewById(R.id.vIcon);

                                // Row height in dp: 52 by default, 64 when a description is shown,
                                // plus 12 when emphasized; a described, emphasized point gets 76
                                // dp.
                                int iconHeight = 52;

                                tvTitle.setText(dx.getDisplayName());

                                String description = dx.getDescription();
                                // Null descriptions, and descriptions equal to either of the two
                                // fixed place names, show as empty text.
                                if (description == null)
                                    tvDescription.setText("");
                                else if(description.trim().compareTo("مشهد") != 0 && description.trim().compareTo("مشهد مقدس") != 0) {
                                    tvDescription.setText(description.trim());
                                    tvDescription.setVisibility(View.VISIBLE);
                                    iconHeight = 64;
                                } else
                                    tvDescription.setText("");

                                // Road, street and neighbourhood types show no distance.
                                String type = dx.getType();
                                if ("highway".equals(type) || "street".equals(type) || "mahalat".equals(dx.getType())) {
                                    tvDistance.setText("");

                                } else {
                                    // getWeight is treated as a distance; a NaN value also fails
                                    // the range test below and shows as "here".
                                    double dst = dx.getWeight();
                                    // Zero or out-of-range distances are shown as "here"
                                    if (dst == 0 || !(dst < 3E06)) {
                                        tvDistance.setText(getContext().getString(R.string.Here));

                                    } else {
                                        // Rounds up to whole meters first, so 50.2 becomes 51 and
                                        // takes the rounded branch.
                                        int distance = (int) Math.ceil(dst);
                                        // Subtracting one before rounding keeps exact multiples:
                                        // 100 becomes 99 and shows 100, while 121 becomes 120 and
                                        // shows 150.
                                        if (distance > 50) {
                                            --distance;
                                            // Round up to the next multiple of 50
                                            tvDistance.setText(String.format("%s م", String.valueOf(distance - distance % 50 + 50)));
                                        } else if (distance > -1) {
                                            tvDistance.setText(getContext().getString(R.string.AroundHere));
                                        } else {
                                            // Whole values of -1 or less hide the distance text.
                                            tvDistance.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                if (dx.isEmphasized()) {
                                    tvTransparentWarning.setVisibility(View.VISIBLE);
                                    iconHeight += 12;
                                }

                                // Converts the dp height to pixels for this device and applies it
                                // with a new layout pass.
                                vIcon.getLayoutParams().height = ViewUtils.dpToPx(getContext(), iconHeight);
                                vIcon.requestLayout();

                                // The row carries its point as a tag, which the click handler
                                // reads back.
                                xv.setTag(dx);

                                // Navigates back and clears the POI layer before showing the
                                // chosen point.
                                xv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View gxc) {

                                        ((MainActivity2)getActivity())
                                                .handleBackNavigation();
                                        ((MainActivity2)getActivity())
                                                .getFloatMapFragment().clearPoiLayer();

                                        GamePoint dxx = (GamePoint) gxc.getTag();

                                        // Bus lines and bus stations are sent as a SELECT_POI
                                        // intent to the top handler instead of going straight to
                                        // the map.
                                        if (dxx.getType().equals("bus") || dxx.getType().equals("busstations") ) {
                                            Intent intent = new Intent();
                                            intent.setAction("SELECT_POI");
                                            // This putExtra call only compiles because GamePoint
                                            // is Serializable or Parcelable.
                                            intent.putExtra("poiNode", dxx);
                                            ((MainActivity2)getActivity()).dispatchIntentToTop(intent);
                                        } else if (dx instanceof MetroLine || dx instanceof BusLine || dx instanceof LineOverlay)
                                            ((MainActivity2)getActivity())
                                                    .getFloatMapFragment().showGamePoint(dx);
                                        else
                                            ((MainActivity2)getActivity())
                                                    .getFloatMapFragment().showGamePoint(LayerHelper.getPointById(getContext(), dx.getPointId()));


                                    }
                                });
                                // Each new row is attached and also cached, so later expansions
                                // skip inflation.
                                llChild.addView(xv);
                                exGr.childViews.add(xv);
                            }

                        } else {

                            // Cached rows are reused in their original order.
                            for (View child : exGr.childViews) {
                                // A View can have only one parent, and addView throws if it still
                                // has one, so each row is detached first.
                                if (child.getParent() != null)
                                    ((ViewGroup) child.getParent()).removeView(child);
                                llChild.addView(child);
                            }
                        }
                    }
                });

            else if(finalListData != null )

                lvMain.setAdapter(new ListAdapter(finalListData) {
                    // Flat adapter: one row per point from filterNearest, built or reused from
                    // convertView.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View vr;
                        // New rows get the app fonts; recycled rows already have them.
                        if (convertView == null) {
                            vr = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_row, parent, false);
                            TypefaceHelper.applyFontsToViews(getContext(), (ViewGroup) vr);
                        }   else
                            vr = convertView;

                        final GamePoint dx = (GamePoint) this.getItems().get(position);

                        final TextView tvTitle = (TextView) vr.findViewById(R.id.tvTitle);
                        final TextView tvDescription = (TextView) vr.findViewById(R.id.tvDescription);
                        final TextView tvDistance = (TextView) vr.findViewById(R.id.tvDistance);
                        final TextView tvTransparentWarning = (TextView) vr.findViewById(R.id.tvTransparentWarning);
                        final ImageView ivIcon = (ImageView) vr.findViewById(R.id.ivIcon);
                        final View vIcon = vr.findViewById(R.id.vIcon);

                        // Same dp heights as the child rows: 52 by default, 64 with a description,
                        // plus 12 when emphasized.
                        int iconHeight = 52;

                        tvTitle.setText(dx.getDisplayName());

                        // Shows the trimmed description unless it is empty or equals either fixed
                        // place name; otherwise it is hidden, which also resets recycled rows.
                        if (StringUtils.isNotEmpty(dx.getDescription()) &&
                                dx.getDescription().trim().compareTo("مشهد") != 0 && dx.getDescription().trim().compareTo("مشهد مقدس") != 0) {
                            tvDescription.setText(dx.getDescription().trim());
                            tvDescription.setVisibility(View.VISIBLE);
                            iconHeight = 64;
                        }
                        else
                            tvDescription.setVisibility(View.GONE);

                        // The row icon comes from the layer lookup for the point's type.
                        ivIcon.setImageDrawable(LayerHelper.getLayerDrawable(getContext(), dx.getType()));

                        // Distance is shown only for a non-empty type that is not a road, street
                        // or neighbourhood.
                        if (StringUtils.isNotEmpty(dx.getType()) &&
                                !"highway".equals(dx.getType()) &&
                                !"street".equals(dx.getType()) &&
                                !"mahalat".equals(dx.getType())) {

                            double dst = dx.getWeight();
                            // Zero or out-of-range distances are shown as "here"
                            if (dst == 0 || !(dst < 3E06)) {
                                tvDistance.setText(getContext().getString(R.string.Here));
                                tvDistance.setVisibility(View.VISIBLE);

                            } else {
                                // Same rounding as the child rows: 121 is shown as 150, and values
                                // from 0 to 50 are shown as "around here".
                                int distance = (int) Math.ceil(dst);

                                if (distance > 50) {
                                    --distance;
                                    // Round up to the next multiple of 50
                                    tvDistance.setText(String.format("%s م", String.valueOf(distance - distance % 50 + 50)));
                                    tvDistance.setVisibility(View.VISIBLE);

                                } else if (distance > -1) {
                                    tvDistance.setText(getContext().getString(R.string.AroundHere));
                                    tvDistance.setVisibility(View.VISIBLE);
                                }
                            }

                        } else
                            tvDistance.setVisibility(View.GONE);

                        // Emphasized points get a warning icon beside the distance, warning text
                        // and a taller icon area.
                        if (dx.isEmphasized()) {
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    getResources().getDrawable(R.drawable.ic_warning_orange_18dp), null);
                            tvTransparentWarning.setVisibility(View.VISIBLE);
                            iconHeight += 12;
                        } else {
                            // The other branch clears the icon and warning explicitly, because a
                            // recycled row may still show them.
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    null, null);
                            tvTransparentWarning.setVisibility(View.GONE);
                        }

                        vIcon.getLayoutParams().height = ViewUtils.dpToPx(getContext(), iconHeight);

                        vIcon.requestLayout();

                        // Complete points go to the map as they are; others are looked up again by
                        // id through LayerHelper before showing.
                        vr.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dx.isComplete())
                                    ((MainActivity2)getActivity())
                                            .getFloatMapFragment().showGamePoint(dx);
                                else
                                    ((MainActivity2)getActivity())
                                        .getFloatMapFragment().showGamePoint(LayerHelper.getPointById(getContext(), dx.getPointId()));
                            }
                        });

                        return vr;
                    }
                });
        
        } else
            vDataNotFind.setVisibility(View.VISIBLE);
    }

    /**
     * Groups points by getType, keeping the order in which each type first appears; items keep
     * their input order inside each group.
     */
    public final List<ExpandableGroup> groupByType(List<GamePoint> points) {
        List<ExpandableGroup> groups = new ArrayList<>();
        
        for (GamePoint point : points) {
            
            // The first point always starts a group, since there is nothing yet to compare with.
            if (groups.size() == 0) {
                ExpandableGroup group = new ExpandableGroup();
                group.type = point.getType();
                group.items.add(point);
                groups.add(group);
            
            } else {
                boolean added = false;
                // A new group is made only when no match exists, so types are unique and at most
                // one group matches.
                for (int ii = 0; ii < groups.size(); ii++)
                    if (groups.get(ii).type.equals(point.getType())) {
                        groups.get(ii).items.add(point);
                        added = true;
                    }
                if (!added) {
                    ExpandableGroup group = new ExpandableGroup();
                    group.type = point.getType();
                    group.items.add(point);
                    groups.add(group);
                }
            }
        }
        
        return groups;
    }

    /**
     * Same grouping by getType as groupByType, but each new group also gets a title and icon
     * chosen from the class of the first point that created it.
     */
    public final List<ExpandableGroup> groupByVehicle(List<GamePoint> points) {
        List<ExpandableGroup> groups = new ArrayList<>();

        for (GamePoint point : points) {

            if (groups.size() == 0) {
                ExpandableGroup group = new ExpandableGroup();

                // A first point that is not a MetroLine, BusLine or LineOverlay leaves the group's
                // title and icon null.
                if (point instanceof MetroLine) {
                    group.title = getContext().getString(R.string.metro);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                } else if (point instanceof BusLine) {
                    group.title = getContext().getString(R.string.bus);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                } else if (point instanceof LineOverlay) {
                    group.title = getContext().getString(R.string.taxi);
                    group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                }

                group.type = point.getType();
                group.items.add(point);
                groups.add(group);

            } else {
                boolean added = false;
                for (int ii = 0; ii < groups.size(); ii++)
                    if (groups.get(ii).type.equals(point.getType())) {
                        groups.get(ii).items.add(point);
                        added = true;
                    }
                if (!added) {
                    ExpandableGroup group = new ExpandableGroup();

                    if (point instanceof MetroLine) {
                        group.title = getContext().getString(R.string.metro);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                    } else if (point instanceof BusLine) {
                        group.title = getContext().getString(R.string.bus);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                    } else if (point instanceof LineOverlay) {
                        group.title = getContext().getString(R.string.taxi);
                        group.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                    }

                    group.type = point.getType();
                    group.items.add(point);
                    groups.add(group);
                }
            }
        }

        return groups;
    }

    /**
     * Inflates the page without a parent and keeps the list, spinner and not-found views for
     * showResults.
     */
    @Override
    public View inflateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_nearby_fragment_page, null);
        lvMain = (ListView) view.findViewById(R.id.lvMain);
        pbMain = (ProgressBar) view.findViewById(R.id.pbMain);
        vDataNotFind = view.findViewById(R.id.vDataNotFind);
        return view;
    }

    @Override
    public void initViews() {}

    @Override
    public void initData() {}

    /**
     * One section of the grouped list; a group is built once per showResults call and then used by
     * the adapter.
     */
    public class ExpandableGroup {
        /**
         * Grouping key, compared with equals against each point's type.
         */
        public String type;
        /**
         * Survives row recycling, so getView can restore the open or closed state.
         */
        public boolean expanded = false;
        public List<GamePoint> items = new ArrayList<>();
        /**
         * Cached child rows built by addChildren; once filled they are reused instead of inflated
         * again.
         */
        public List<View> childViews = new ArrayList<>();

        /**
         * Set only by groupByVehicle; on transit pages the adapter shows them for groups other
         * than bus and bus stations.
         */
        public String title;
        public Drawable icon;

    }

    /**
     * Static accessor used by the anonymous adapter to read the mode of its owning fragment.
     */
    public static String getAction(NearbyPageFragment f) {
        return f.action;
    }
}

/*
 * Shows a list of nearby places in one of two layouts, chosen by an action string fixed when the
 * page is created. newInstance puts the action into the argument bundle, loadArguments reads it
 * back, and createView caches the list, spinner and empty-state views that showResults later
 * fills. showResults either groups nodes by category under collapsible headers, whose child rows
 * are built on demand and cached on each group, or keeps only high-scoring nodes in a flat list.
 * Tapping a row hands the node, or its subcategory title, to the map controller of the hosting
 * MainActivity2, and resuming the page notifies that controller too.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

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

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.map.nodes.BusNode;
import org.zenvevex.neshan.map.nodes.MetroNode;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.map.nodes.TaxiNode;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.utils.StringUtils;

public class FloatNearbyFragmentPage extends NeshanFragment {

    /**
     * Read from the arguments under the "action" key and matched in showResults against
     * PUBLIC_TRANSPORT, CATEGORY, DISTANCE and ROAD; any other value leaves the list without an
     * adapter.
     */
    private String action;

    private ListView listView;
    private ProgressBar progressBar;
    private View dataNotFoundView;

    /**
     * Stores the action under the same "action" key that loadArguments reads back, handing the
     * bundle to g.
     */
    public static FloatNearbyFragmentPage newInstance(String action) {
        FloatNearbyFragmentPage floatNearbyFragmentPage = new FloatNearbyFragmentPage();
        Bundle args = new Bundle();
        args.putString("action", action);
        floatNearbyFragmentPage.g(args);
        return floatNearbyFragmentPage;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void loadArguments() {
        action = h().getString("action");
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated without a parent. The three cached views are the ones showResults touches, so
        // showResults depends on createView having run first.
        View view = inflater.inflate(R.layout.float_nearby_fragment_page, null);
        listView = (ListView) view.findViewById(R.id.lvMain);
        progressBar = (ProgressBar) view.findViewById(R.id.pbMain);
        dataNotFoundView = view.findViewById(R.id.vDataNotFind);

        return view;
    }

    /**
     * Hides the spinner and fills the list from result, doing nothing at all while ac() returns
     * false. An empty result only reveals the not-found view, and an unhandled action leaves both
     * groups and nearest null, so nothing is shown. source is only passed on to showNodes from a
     * group's show button.
     */
    public void showResults(final List<POINode> result,final String source) {
        if (!ac())
            return;

        progressBar.setVisibility(View.GONE);
        if (result.size() > 0) {
            List<POINode> nearest = null;
            List<PoiGroup> groups = null;

            // PUBLIC_TRANSPORT and CATEGORY produce groups, while DISTANCE and ROAD both get the
            // score-filtered flat list.
            switch (action) {
                case "PUBLIC_TRANSPORT":
                    groups = groupByCategory(result);
                    break;
                case "CATEGORY":
                    groups = groupByName(result);
                    break;
                case "DISTANCE":
                    nearest = filterNearest(result);
                    break;
                case "ROAD":
                    nearest = filterNearest(result);
                    break;
            }

            if (groups != null) {
                listView.setAdapter(new ItemListAdapter(groups) {
                    @Override
                    public View getView(final int i, View view, ViewGroup viewGroup) {
                        final boolean isPublicTransport = action.equals("PUBLIC_TRANSPORT");
                        final boolean isCategory = action.equals("CATEGORY");
                        if (view == null) {
                            view = LayoutInflater.from(i()).inflate(R.layout.float_nearby_fragment_page_expander, viewGroup, false);

                            FontHelper.applyFont(i(), (ViewGroup) view);
                        }

                        final PoiGroup poiGroup = (PoiGroup) getItems().get(i);
                        final View vHeader = view.findViewById(R.id.vHeader);
                        final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                        final ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
                        final ProgressBar pbLoadData = (ProgressBar) view.findViewById(R.id.pbLoadData);
                        TextView tvShow = (TextView) view.findViewById(R.id.tvShow);
                        final View vSeparator = view.findViewById(R.id.vSeparator);
                        final LinearLayout llChild = (LinearLayout) view.findViewById(R.id.llChild);


                        // The show-all button appears only in CATEGORY mode, where its background
                        // is tinted with the theme color.
                        if (!isCategory) {
                            tvShow.setVisibility(View.GONE);
                        } else {
                            tvShow.getBackground().setColorFilter(k().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        }

                        // Index 2 of getCompoundDrawables is the right-hand drawable, the arrow.
                        // It is tinted again after the arrow is swapped below, because
                        // setCompoundDrawablesWithIntrinsicBounds installs a fresh, untinted
                        // drawable.
                        tvTitle.getCompoundDrawables()[2].setColorFilter(k().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                        // Public transport groups carry their own title and icon from
                        // groupByCategory, whereas category groups are looked up by key through
                        // IconLoader.
                        if (isPublicTransport) {
                            tvTitle.setText(poiGroup.title);
                            ivIcon.setImageDrawable(poiGroup.icon);
                        } else {
                            tvTitle.setText(IconLoader.getTitle(i(), poiGroup.key));
                            ivIcon.setImageDrawable(IconLoader.getIcon(i(), poiGroup.key));
                        }

                        // Sends every node of the group, together with the source given to
                        // showResults, to the map controller of j() cast to MainActivity2.
                        tvShow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((MainActivity2) j()).getMapController().showNodes(poiGroup.nodes,source);
                            }
                        });

                        // Restores a group that was open before the rebind: fillChildren
                        // reattaches its cached child views and the arrow points up.
                        if (poiGroup.expanded) {
                            llChild.setVisibility(View.VISIBLE);
                            fillChildren(poiGroup, llChild);
                            DimensionUtils.expand(llChild, 200);
                            vSeparator.setVisibility(View.VISIBLE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, k().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                        } else {
                            // A collapsed group detaches its children so that the cached views can
                            // be attached again on the next expansion.
                            llChild.removeAllViews();
                            llChild.setVisibility(View.GONE);
                            vSeparator.setVisibility(View.GONE);
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, k().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                        }

                        tvTitle.getCompoundDrawables()[2].setColorFilter(k().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);;

                        // Toggles the group. Expanding builds children only when the container is
                        // empty, first showing the load spinner for groups of more than five nodes
                        // and hiding it in the expansion callback. Collapsing flips the flag at
                        // once but clears children, separator and arrow only inside the collapse
                        // callback.
                        vHeader.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!poiGroup.expanded) {
                                    poiGroup.expanded = true;
                                    llChild.setVisibility(View.VISIBLE);

                                    if (llChild.getChildCount() == 0) {
                                        if (poiGroup.nodes.size() > 5)
                                            pbLoadData.setVisibility(View.VISIBLE);
                                        fillChildren(poiGroup, llChild);
                                    }

                                    DimensionUtils.expandWithCallback(llChild, 200, new Runnable() {
                                        @Override
                                        public void run() {
                                            pbLoadData.setVisibility(View.GONE);
                                        }
                                    });
                                    vSeparator.setVisibility(View.VISIBLE);
                                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, k().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);
                                } else {
                                    poiGroup.expanded = false;
                                    DimensionUtils.collapse(llChild, 200, new Runnable() {
                                        @Override
                                        public void run() {
                                            llChild.removeAllViews();
                                            llChild.setVisibility(View.GONE);
                                            vSeparator.setVisibility(View.GONE);
                                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, k().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                                        }
                                    });
                                }

                                tvTitle.getCompoundDrawables()[2].setColorFilter(k().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                            }
                        });

                        return view;
                    }

                    // Child rows are built once per group and reused on later expansions
                    private void fillChildren(PoiGroup poiGroup, LinearLayout llChild) {
                        // Clearing first means a rebind of an expanded group never shows its
                        // children twice.
                        llChild.removeAllViews();
                        if (poiGroup.childViews.size() == 0) {
                            for (int i = 0; i < poiGroup.nodes.size(); i++) {
                                final POINode node = poiGroup.nodes.get(i);
                                final View view = LayoutInflater.from(i()).inflate(R.layout.float_nearby_fragment_page_expander_child, null);
                                FontHelper.applyFont(i(), (ViewGroup) view);

                                final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                                final TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
                                final TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);
                                final TextView tvTransparentWarning = (TextView) view.findViewById(R.id.tvTransparentWarning);
                                final View vIcon = view.findViewById(R.id.vIcon);

                                tvTitle.setText(node.getTitle());
                                // Icon strip height in dp: 52 for a title alone, 64 once a
                                // description is shown, plus 12 for the transparency warning. For
                                // example, a description plus the warning gives 76 dp, converted
                                // through DimensionUtils.dpToPx at the end.
                                int vIconHeight = 52;

                                // A null description, or one matching either string below, leaves
                                // empty text and keeps the base height; only a shown description
                                // makes the view visible.
                                if (node.getDescription() != null) {
                                    // a description that is only the city name is not shown
                                    if (node.getDescription().trim().compareTo("مشهد") == 0 ||
                                            node.getDescription().trim().compareTo("مشهد مقدس") == 0) {
                                        tvDescription.setText("");
                                    } else {
                                        tvDescription.setText(node.getDescription().trim());
                                        tvDescription.setVisibility(View.VISIBLE);
                                        vIconHeight = 64;
                                    }
                                } else {
                                    tvDescription.setText("");
                                }

                                // Roads, streets and the "mahalat" category get no distance text.
                                if ("highway".equals(node.getType()) || "street".equals(node.getType()) || "mahalat".equals(node.getCategory())) {
                                    tvDistance.setText("");
                                } else if (!(node.getDistance() != 0 && node.getDistance() < 3e6)) {
                                    tvDistance.setText(i().getString(R.string.Here));
                                } else {
                                    int distance = (int) Math.ceil(node.getDistance());
                                    int remainder;

                                    if (distance > 50) {
                                        // round up to the next multiple of 50 meters
                                        distance--;
                                        // Decrementing before taking the remainder keeps exact
                                        // multiples unchanged: 150 becomes 149, remainder 49,
                                        // result 150. By contrast 124 becomes 123, remainder 23,
                                        // result 150, and 51 becomes 50, remainder 0, result 100.
                                        remainder = distance % 50;
                                        distance = distance - remainder + 50;
                                        tvDistance.setText(String.format("%s م", String.valueOf(distance)));
                                    } else if (distance > -1) {
                                        tvDistance.setText(i().getString(R.string.AroundHere));
                                    } else {
                                        tvDistance.setVisibility(View.GONE);
                                    }
                                }

                                // Transparent nodes show the warning line and take 12 dp more icon
                                // height.
                                if (node.isTransparent()) {
                                    tvTransparentWarning.setVisibility(View.VISIBLE);
                                    vIconHeight += 12;
                                }

                                vIcon.getLayoutParams().height = DimensionUtils.dpToPx(i(), vIconHeight);
                                vIcon.requestLayout();

                                // Metro, bus and taxi nodes open directly on the map. Any other
                                // node starts a category search using the title IconLoader returns
                                // for its subcategory.
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (node instanceof MetroNode || node instanceof BusNode || node instanceof TaxiNode)
                                            ((MainActivity2) j()).getMapController().showNode(node);
                                        else
                                            ((MainActivity2) j()).getMapController().searchCategory(IconLoader.getTitle(i(), node.getSubCategory()));

                                    }
                                });
                                // Each new child is both attached and cached, so later calls for
                                // this group take the else branch and reuse these same views.
                                llChild.addView(view);
                                poiGroup.childViews.add(view);
                            }
                        } else {
                            // A cached view may still sit in an earlier container after its
                            // group's row was recycled or rebound. Android allows a view only one
                            // parent, and addView throws when it already has one, so it is removed
                            // first.
                            for (View view : poiGroup.childViews) {
                                if (view.getParent() != null)
                                    ((ViewGroup) view.getParent()).removeView(view);
                                llChild.addView(view);
                            }
                        }
                    }
                });
            } else if (nearest != null) {
                // Flat adapter with one row per node that passed filterNearest.
                listView.setAdapter(new ItemListAdapter(nearest) {
                    @Override
                    public View getView(final int i, View view, ViewGroup viewGroup) {
                        // Unlike child rows, which are freshly inflated, these rows are recycled,
                        // so description, warning and distance decoration are set explicitly in
                        // both branches.
                        if (view == null) {
                            view = LayoutInflater.from(i()).inflate(R.layout.float_nearby_fragment_page_row, viewGroup, false);
                            FontHelper.applyFont(i(), (ViewGroup) view);
                        }

                        final POINode node = (POINode) getItems().get(i);

                        final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                        final TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
                        final TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);
                        final TextView tvTransparentWarning = (TextView) view.findViewById(R.id.tvTransparentWarning);
                        final ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
                        final View vIcon = view.findViewById(R.id.vIcon);

                        tvTitle.setText(node.getTitle());
                        int vIconHeight = 52;

                        // StringUtils.isNotEmpty also hides an empty description here. A hidden
                        // description keeps the base 52 dp height.
                        if (StringUtils.isNotEmpty(node.getDescription())) {
                            // a description that is only the city name is not shown
                            if (node.getDescription().trim().compareTo("مشهد") == 0 ||
                                    node.getDescription().trim().compareTo("مشهد مقدس") == 0) {
                                tvDescription.setVisibility(View.GONE);
                            } else {
                                tvDescription.setText(node.getDescription().trim());
                                tvDescription.setVisibility(View.VISIBLE);
                                vIconHeight = 64;
                            }
                        } else {
                            tvDescription.setVisibility(View.GONE);
                        }

                        // The row icon comes from the node's category, whereas child rows have no
                        // per-node icon.
                        ivIcon.setImageDrawable(IconLoader.getIcon(i(), node.getCategory()));

                        // The distance is hidden when the type is empty or the node is a road,
                        // street or "mahalat". The remaining branches match the child-row rules
                        // but set VISIBLE explicitly for recycled rows.
                        if (!StringUtils.isNotEmpty(node.getType()) ||
                                "highway".equals(node.getType()) || "street".equals(node.getType()) || "mahalat".equals(node.getCategory())) {
                            tvDistance.setVisibility(View.GONE);
                        } else if (!(node.getDistance() != 0 && node.getDistance() < 3e6)) {
                            tvDistance.setText(i().getString(R.string.Here));
                            tvDistance.setVisibility(View.VISIBLE);
                        } else {
                            int distance = (int) Math.ceil(node.getDistance());
                            int remainder;

                            if (distance > 50) {
                                // round up to the next multiple of 50 meters
                                distance--;
                                remainder = distance % 50;
                                distance = distance - remainder + 50;
                                tvDistance.setText(String.format("%s م", String.valueOf(distance)));
                                tvDistance.setVisibility(View.VISIBLE);
                            } else if (distance > -1) {
                                tvDistance.setText(i().getString(R.string.AroundHere));
                                tvDistance.setVisibility(View.VISIBLE);
                            }
                        }

                        // Transparent nodes also get an orange warning icon at the end of the
                        // distance text. The else branch clears it, since a recycled row may still
                        // carry it from another node.
                        if (node.isTransparent()) {
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, k().getDrawable(R.drawable.ic_warning_orange_18dp), null);
                            tvTransparentWarning.setVisibility(View.VISIBLE);
                            vIconHeight += 12;
                        } else {
                            tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            tvTransparentWarning.setVisibility(View.GONE);
                        }

                        vIcon.getLayoutParams().height = DimensionUtils.dpToPx(i(), vIconHeight);
                        vIcon.requestLayout();

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The node itself decides through opensDirectly whether it opens
                                // on the map or starts a search by its subcategory title; child
                                // rows decide by transit class instead.
                                if (node.opensDirectly())
                                    ((MainActivity2) j()).getMapController().showNode(node);
                                else
                                    ((MainActivity2) j()).getMapController().searchCategory(IconLoader.getTitle(i(), node.getSubCategory()));

                            }
                        });

                        return view;
                    }
                });
            }
        } else {
            // Only an empty result shows the not-found view, and nothing here hides it again.
            dataNotFoundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls super first, then, while ac() is true, tells the map controller that the nearby page
     * is showing again.
     */
    @Override
    public void t() {
        super.t();
        if (!ac())
            return;

        ((MainActivity2) j()).getMapController().onNearbyPageResumed();
    }

    /**
     * Buckets nodes by getCategory in first-seen order; categories A, B, A give two groups, with A
     * holding the first and third nodes. Only Metro, Bus and Taxi nodes give a group a title and
     * icon; any other type leaves both null. The inner loop never breaks, but a group is added
     * only when no key matches, so keys stay unique and each node joins exactly one group.
     */
    private List<PoiGroup> groupByCategory(List<POINode> result) {
        List<PoiGroup> nodeList = new ArrayList<>();

        for (POINode node : result) {
            // The first node always starts a group; this branch builds it the same way as the
            // no-match branch below.
            if (nodeList.size() == 0) {
                PoiGroup group = new PoiGroup();

                if (node instanceof MetroNode) {
                    group.title = i().getString(R.string.metro);
                    group.icon = i().getResources().getDrawable(R.drawable.ic_metro);
                } else if (node instanceof BusNode) {
                    group.title = i().getString(R.string.bus);
                    group.icon = i().getResources().getDrawable(R.drawable.ic_bus);
                } else if (node instanceof TaxiNode) {
                    group.title = i().getString(R.string.taxi);
                    group.icon = i().getResources().getDrawable(R.drawable.ic_taxi);
                }

                group.key = node.getCategory();
                group.nodes.add(node);
                nodeList.add(group);
            } else {
                boolean flag = false;
                for (int i = 0; i < nodeList.size(); i++) {
                    if (nodeList.get(i).key.equals(node.getCategory())) {
                        flag = true;
                        nodeList.get(i).nodes.add(node);
                    }
                }

                if (!flag) {
                    PoiGroup group = new PoiGroup();

                    if (node instanceof MetroNode) {
                        group.title = i().getString(R.string.metro);
                        group.icon = i().getResources().getDrawable(R.drawable.ic_metro);
                    } else if (node instanceof BusNode) {
                        group.title = i().getString(R.string.bus);
                        group.icon = i().getResources().getDrawable(R.drawable.ic_bus);
                    } else if (node instanceof TaxiNode) {
                        group.title = i().getString(R.string.taxi);
                        group.icon = i().getResources().getDrawable(R.drawable.ic_taxi);
                    }

                    group.key = node.getCategory();
                    group.nodes.add(node);
                    nodeList.add(group);
                }
            }

        }

        return nodeList;
    }

    /**
     * Same first-seen bucketing by category key as groupByCategory, but without a title or icon,
     * which the CATEGORY adapter takes from IconLoader instead.
     */
    private List<PoiGroup> groupByName(List<POINode> result) {
        List<PoiGroup> nodeList = new ArrayList<>();

        for (POINode node : result) {
            if (nodeList.size() == 0) {
                PoiGroup group = new PoiGroup();
                group.key = node.getCategory();
                group.nodes.add(node);
                nodeList.add(group);
            } else {
                boolean flag = false;
                for (int i = 0; i < nodeList.size(); i++) {
                    if (nodeList.get(i).key.equals(node.getCategory())) {
                        flag = true;
                        nodeList.get(i).nodes.add(node);
                    }
                }

                if (!flag) {
                    PoiGroup group = new PoiGroup();
                    group.key = node.getCategory();
                    group.nodes.add(node);
                    nodeList.add(group);
                }
            }

        }

        return nodeList;
    }

    // Keeps only nodes scoring at least half of the best score
    private List<POINode> filterNearest(List<POINode> allNodes) {
        List<POINode> result;
        // For example, scores 8, 5 and 3 give a best score of 8 and a limit of 4, keeping 8 and 5.
        // When the best score is 0 or less, the input list itself is returned unfiltered; because
        // the running maximum starts at -1, lists whose scores are all below -1 are also kept
        // whole.
        float maxScore = -1;

        for (POINode node : allNodes)
            maxScore = node.getScore() > maxScore ? node.getScore() : maxScore;


        if (maxScore > 0) {
            result = new ArrayList<>();
            // Float halving with an inclusive comparison, so a node scoring exactly half of the
            // best, such as 4 against 8, is kept.
            float maxLimit = maxScore / 2;
            for (POINode node : allNodes)
                if (node.getScore() >= maxLimit)
                    result.add(node);
        } else
            result = allNodes;

        return result;
    }

    /**
     * Per-group state shared between the grouping methods and the grouped adapter. It lives as
     * long as the adapter's item list, which lets expanded and childViews outlast row recycling;
     * title and icon are filled only by groupByCategory.
     */
    private class PoiGroup {
        public String title;
        public String key;
        /**
         * Set and cleared only by header taps and read on every bind, so a group's open or closed
         * state survives scrolling.
         */
        public boolean expanded = false;
        public List<POINode> nodes = new ArrayList<>();
        public List<View> childViews = new ArrayList<>();
        public Drawable icon;
    }
}

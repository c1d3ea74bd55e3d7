/*
 * Drives a routing screen where the user fills in a start and a destination point, switching its
 * layout among several modes by hiding every panel and then showing the ones each mode needs.
 * onCreate binds the views, tints icons, sets the initial target and mode, and then attaches click
 * and text listeners, each of which receives the activity itself. routingTarget records which
 * endpoint the next chosen location fills. Each endpoint TextView stores its MapPoint in its tag,
 * and a null tag means that endpoint is still unset. Search history rows and personal points read
 * from a database are inflated into scrollable lists, with history icons kept both in memory and
 * on disk.
 */
package org.zenvevex.neshan.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.model.MapPoint;
import org.zenvevex.neshan.tools.GraphicsUtils;
import org.zenvevex.neshan.tools.SearchHistoryStore;
import org.zenvevex.neshan.tools.ViewThemeUtils;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.tools.model.PersonalPointItem;
import org.zenvevex.neshan.tools.model.SearchHistoryItem;
import org.zenvevex.neshan.traffic.tehran.R;
import com.carto.core.MapPos;

public class RoutingActivity extends android.support.v7.app.ag {
    MapView map;
    private RelativeLayout searchFieldLayout;
    private ImageButton closeSearchButton;
    EditText searchEdit;
    ImageButton clearSearchButton;
    ProgressBar searchProgress;
    private ImageButton speechButton;
    private LinearLayout moreActionLayout;
    private Button chooseOnMapButton;
    private LinearLayout baseLayout;
    private LinearLayout historyLayout;
    private TextView historyTitle;
    private ImageButton clearHistoryButton;
    private LinearLayout loadedHistoryLayout;
    private TextView searchHelpText;
    private ScrollView centerScroll;
    private RelativeLayout searchResultLayout;
    private ImageView errorImage;
    ListView searchList;
    private TextView searchSettingText;
    TextView fromText;
    TextView toText;
    private TextView chooseOnMapModeText;
    private ImageButton selectLocationButton;
    private ImageButton cancelLocationButton;
    private RelativeLayout chooseOnMapLayout;
    private LinearLayout bottomRoutingLayout;
    private ImageButton swapButton;
    private ImageButton settingButton;
    private ImageButton selectRoutingTypeButton;
    private RelativeLayout routingStatusLayout;
    private TextView routingStatusText;
    private ImageButton routingLeftButton;
    private ImageButton routingRightButton;
    private Typeface typeface;
    private Button myLocationButton;
    int animDuration;
    /**
     * Current screen mode. It starts null, so the first setActivityMode call always rebuilds the
     * panels.
     */
    private ActivityMode activityMode;
    /**
     * Endpoint that the next picked location fills: from, to, or none once advanceRoutingTarget
     * finds both tags set.
     */
    RoutingTarget routingTarget;
    FrameLayout errorFrame;
    TextView errorText;
    private ImageView marketImage;

    /**
     * Items behind the history rows. It stays null until loadSearchHistory runs, and showDefault
     * and showSearch check for null and emptiness before revealing the history panel.
     */
    private ArrayList<SearchHistoryItem> searchHistory;
    boolean isSearchStarted = false;
    boolean isRouteRequested = false;

    int softInputMode = 3;

    /**
     * Constructed with 50. loadIcon reads it through a(name) before touching disk or assets, and
     * stores each decoded drawable through a(name, drawable).
     */
    private android.support.v4.g.g<String, BitmapDrawable> iconCache = new android.support.v4.g.g<>(50);

    RoutingLocationHelper locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing_2);

        // bindViews must run first because applyIconColors, initRouting and setListeners all
        // dereference the fields it fills, and it also loads the typeface that the history rows
        // use.
        bindViews();

        applyIconColors();

        initRouting();

        // Listeners are attached last, after the initial target, history rows and mode are already
        // in place.
        setListeners();
    }

    private void setListeners() {
        fromText.setOnClickListener(new FromClickListener(this));

        toText.setOnClickListener(new ToClickListener(this));

        closeSearchButton.setOnClickListener(new CloseSearchClickListener(this));

        chooseOnMapButton.setOnClickListener(new ChooseOnMapClickListener(this));

        cancelLocationButton.setOnClickListener(new CancelLocationClickListener(this));

        selectLocationButton.setOnClickListener(new SelectLocationClickListener(this));

        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
    }

    /**
     * Stores the position in the active endpoint's tag and shows either the given label or, when
     * label is null, the formatted coordinates while a ReverseGeocodeTask is started for that
     * position. With routingTarget at none, neither field changes and advanceRoutingTarget also
     * leaves the target at none.
     */
    private void setLocationText(MapPoint position, String label) {
        if (routingTarget == RoutingTarget.from) {
            fromText.setTag(position);
            if (label == null) {
                fromText.setText(formatPosition(position));
                new ReverseGeocodeTask(this, position).execute();
            } else {
                fromText.setText(label);
            }
        } else if (routingTarget == RoutingTarget.to) {
            toText.setTag(position);
            if (label == null) {
                toText.setText(formatPosition(position));
                new ReverseGeocodeTask(this, position).execute();
            } else {
                toText.setText(label);
            }
        }
        advanceRoutingTarget();
    }

    /**
     * Moves to the other endpoint while it is still unset, and otherwise to none. For example,
     * picking from while to's tag is null switches to to; picking to afterwards, with from's tag
     * now set, ends at none. A none target matches no branch and stays none.
     */
    private void advanceRoutingTarget() {
        if (routingTarget == RoutingTarget.from && toText.getTag() == null) {
            setRoutingTarget(RoutingTarget.to);
        } else if (routingTarget == RoutingTarget.from && toText.getTag() != null) {
            resetRoutingTarget();
        } else if (routingTarget == RoutingTarget.to && fromText.getTag() == null) {
            setRoutingTarget(RoutingTarget.from);
        } else if (routingTarget == RoutingTarget.to && fromText.getTag() != null) {
            resetRoutingTarget();
        }
    }

    private void resetRoutingTarget() {
        setRoutingTarget(RoutingTarget.none);
    }

    /**
     * Converts from the map's projection to WGS84 and prints both coordinates with three decimals.
     * Locale.US keeps the decimal separator a dot whatever the device locale is.
     */
    private String formatPosition(MapPos position) {
        MapPos location = MapView.projection.toWgs84(position);
        return String.format(Locale.US, "%2.3fN, %2.3fE", location.getX(), location.getY());
    }

    private void initRouting() {
        setRoutingTarget(RoutingTarget.from);
        loadSearchHistory();
        setActivityMode(ActivityMode.Default);
        // A Handler built without arguments posts to this thread's queue, so InitRunnable runs
        // after onCreate has returned rather than inside this call.
        new Handler().post(new InitRunnable(this));
    }

    /**
     * Highlights the active endpoint at 14sp with the theme hint colour and shows the other at
     * 12sp with the plain hint colour; none gives both the plain 12sp style. Only the field and
     * the appearance change here, while advanceRoutingTarget decides which endpoint comes next.
     */
    private void setRoutingTarget(RoutingTarget target) {
        routingTarget = target;
        if (target == RoutingTarget.from) {
            toText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            toText.setHintTextColor(getResources().getColor(R.color.routing_text_hint_color));
            fromText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            fromText.setHintTextColor(getResources().getColor(R.color.theme_color));
        } else if (target == RoutingTarget.to) {
            fromText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            fromText.setHintTextColor(getResources().getColor(R.color.routing_text_hint_color));
            toText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            toText.setHintTextColor(getResources().getColor(R.color.theme_color));
        } else {
            fromText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            fromText.setHintTextColor(getResources().getColor(R.color.routing_text_hint_color));
            toText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            toText.setHintTextColor(getResources().getColor(R.color.routing_text_hint_color));
        }
    }

    /**
     * Appends one inflated row per stored item to loadedHistoryLayout without clearing it first,
     * so a second call would add every row again. Each row keeps its SearchHistoryItem as its tag.
     * An item without an icon name keeps the layout's own image, and an icon that fails to load is
     * only printed.
     */
    private void loadSearchHistory() {
        searchHistory = SearchHistoryStore.getInstance(getBaseContext()).getSearchHistory();

        for (final SearchHistoryItem item : searchHistory) {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_routing_search_history, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            tv.setTypeface(typeface);
            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            tv.setText(item.getTitle());

            if (item.getIconName() != null) {
                try {
                    iv.setImageDrawable(loadIcon(item.getIconName()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            view.setTag(item);
            loadedHistoryLayout.addView(view);
        }
    }

    /**
     * Resolves an icon by name in three tiers: the in-memory cache, then
     * <cacheDir>/icons/<name>.png, then assets/icons/<name>.png. When the named asset is missing,
     * assets/icons/marker.png is used instead and is saved and cached under the requested name, so
     * later calls for that name return the marker image without going back to assets. Opening the
     * fallback asset can still throw IOException to the caller.
     */
    private Drawable loadIcon(String iconName) throws IOException {
        BitmapDrawable ret = iconCache.a(iconName);
        if (ret == null) {
            String iconsPath = getCacheDir() + "/" + "icons" + "/";

            // Disk miss: decode from assets and write a copy into the disk cache so the next cold
            // lookup reads the file instead.
            if (!new File(iconsPath + iconName + ".png").exists()) {
                // Cache icon
                InputStream is;
                try {
                    is = getAssets().open("icons/" + iconName + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    is = getAssets().open("icons/marker.png");
                }

                Bitmap bitmap = BitmapFactory.decodeStream(is);
                GraphicsUtils.saveBitmap(bitmap, iconsPath, iconName);
                ret = new BitmapDrawable(getResources(), bitmap);
                iconCache.a(iconName, ret);
            } else {
                ret = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(iconsPath + iconName + ".png"));
                iconCache.a(iconName, ret);
            }
        }

        return ret;
    }

    /**
     * Reads points of layer 20000 with their x and y, plus their title, icontype and iconcolor
     * metadata values joined by commas in DIC_ID order into a Result column, and builds one
     * PersonalPointItem per row. An empty result hides baseLayout. Any exception, including one
     * thrown while building the box, is printed and swallowed, and baseLayout is left as it was.
     */
    final void loadPersonalPoints() {
        try {
            ResultSet rs = DatabaseHelper.getConnection(this).createStatement()
                    .executeQuery("SELECT p.POINT_ID, st_x(points.geometry) as x, st_y(points.geometry) as y, Result from ( SELECT point_id,group_concat(DISTINCT VALUE ORDER BY DIC_ID ASC SEPARATOR ',' ) as Result from metadata\n" +
                            "JOIN METADATA_DIC on METADATA.DIC_ID=METADATA_DIC.ID\n" +
                            "WHERE (METADATA_DIC.FIELDNAME='title' OR METADATA_DIC.FIELDNAME='icontype' OR METADATA_DIC.FIELDNAME='iconcolor') AND LAYER_ID=20000\n" +
                            "group by point_id) as p JOIN POINTS ON POINTS.ID=p.POINT_ID\n" +
                            "JOIN LAYERS ON POINTS.LAYER_ID=LAYERS.ID;");


            List<PersonalPointItem> personalPointItems = new ArrayList<>();

            while (rs.next()) {
                personalPointItems.add(new PersonalPointItem(rs));
            }

            // addPersonalPointsBox is reached only with a non-empty list, and its height formula
            // relies on that.
            if (personalPointItems.size() > 0) {
                addPersonalPointsBox(personalPointItems);
            } else {
                baseLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a collapsible box with one row per point, separated by 1dp dividers, adds it to
     * baseLayout and then animates it open. The content starts GONE and expandView reveals it, and
     * the header arrow is switched to the up icon to match the opened state.
     */
    private void addPersonalPointsBox(final List<PersonalPointItem> personalPointItems) {
        final View vPersonalBox = View.inflate(getBaseContext(), R.layout.layout_routing_personal_box, null);

        // PersonalBox Properties
        final View headerLayout = vPersonalBox.findViewById(R.id.view_expandable_headerLayout);
        final View contentLayout = vPersonalBox.findViewById(R.id.view_expandable_contentLayout);
        contentLayout.setVisibility(View.GONE);
        Button categoryButton = (Button) headerLayout.findViewById(R.id.btnCategory);
        categoryButton.setText("نقاط شخصی من");
        categoryButton.setTextColor(getResources().getColor(R.color.routing_text_color));
        // Index 2 of getCompoundDrawables is the right-hand drawable; the button's layout must
        // supply one or this line throws.
        categoryButton.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        categoryButton.setTypeface(typeface);
        categoryButton.setOnClickListener(new CategoryClickListener(this, contentLayout, categoryButton));
        // PersonalPoints Box properties
        LinearLayout llChildLayout = (LinearLayout) contentLayout.findViewById(R.id.llSub);
        ScrollView scrollView = (ScrollView) contentLayout.findViewById(R.id.svSub);

        // Rows are 40dp with a 1dp divider between neighbours, so n rows need 40n + (n - 1) dp:
        // one row gives 40dp and two give 81dp. From three points up the height stays at 122dp,
        // which is exactly three rows and two dividers, and any further rows scroll.
        int height;
        if (personalPointItems.size() < 3) {
            height = (int) GraphicsUtils.dpToPx((personalPointItems.size() * 40) + (personalPointItems.size() - 1),getBaseContext());
        } else {
            height = (int) GraphicsUtils.dpToPx(122, getBaseContext());
        }

        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        for (int i = 0; i < personalPointItems.size(); i++) {
            PersonalPointItem ppi = personalPointItems.get(i);
            View row = View.inflate(getBaseContext(), R.layout.row_routing_personal_box, null);
            TextView tv = (TextView) row.findViewById(R.id.tv);
            tv.setText(ppi.getTitle());
            tv.setTypeface(typeface);

            Drawable icon = null;
            // A switch on a String throws NullPointerException when the icon type is null. An
            // unrecognised type matches no case and the row gets no icon.
            switch (ppi.getIconType()) {
                case "work":
                    icon = getResources().getDrawable(R.drawable.ic_marker_work);
                    break;
                case "home":
                    icon = getResources().getDrawable(R.drawable.ic_marker_home);
                    break;
                case "other":
                    icon = getResources().getDrawable(R.drawable.ic_marker_other);
                    break;
            }
            if (icon != null) {
                // mutate gives this row its own drawable state, so the colour filter applied next
                // does not carry over to other uses of the same resource.
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, icon.mutate(), null);
                // parseColor throws IllegalArgumentException for an unparseable colour string.
                // loadPersonalPoints then catches it, and the partly built box is never added
                // because baseLayout.addView comes after this loop.
                tv.getCompoundDrawables()[2].setColorFilter(Color.parseColor(ppi.getIconColor()), PorterDuff.Mode.SRC_ATOP);
            }
            row.setOnClickListener(new PersonalPointClickListener(this, ppi));
            llChildLayout.addView(row);

            // Dividers go only between rows, never after the last one, which matches the n - 1
            // term in the height above.
            if (i < personalPointItems.size() - 1) {
                ImageView line = new ImageView(getBaseContext());
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) GraphicsUtils.dpToPx(1, getBaseContext())));
                line.setBackgroundColor(getResources().getColor(R.color.routing_background));
                llChildLayout.addView(line);
            }
        }

        baseLayout.addView(vPersonalBox);

        categoryButton.setCompoundDrawablesWithIntrinsicBounds(null, null
                , getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
        categoryButton.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        expandView(contentLayout);
    }

    private void expandView(final View vContentLayout) {
        vContentLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = vContentLayout.getMeasuredHeight();

        // The height is zeroed before the view becomes VISIBLE, so it first lays out at zero
        // height and the animation is given the measured height as its target.
        vContentLayout.getLayoutParams().height = 0;
        vContentLayout.setVisibility(View.VISIBLE);
        Animation a = new ExpandAnimation(this, vContentLayout, targetHeight);
        a.setDuration(animDuration);
        vContentLayout.startAnimation(a);
    }

    private void collapseView(View vContentLayout) {
        // Starts from the height of the last measure pass; the view is not re-measured here.
        final int initialHeight = vContentLayout.getMeasuredHeight();

        Animation a = new CollapseAnimation(this, vContentLayout, initialHeight);
        a.setDuration(animDuration);
        vContentLayout.startAnimation(a);
    }

    /**
     * Returns the screen to a blank state that each show method builds on. It also asks for the
     * keyboard to stay hidden, and focusSearchField then explicitly requests it again in the
     * search modes.
     */
    private void hideAllPanels() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        centerScroll.setVisibility(View.GONE);
        moreActionLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        bottomRoutingLayout.setVisibility(View.GONE);
        searchFieldLayout.setVisibility(View.GONE);
        marketImage.setVisibility(View.GONE);
        chooseOnMapLayout.setVisibility(View.GONE);
        map.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.GONE);
        searchHelpText.setVisibility(View.GONE);
        clearSearchButton.setVisibility(View.GONE);
        errorFrame.setVisibility(View.GONE);
    }

    /**
     * Re-entering the current mode does nothing, so panels are rebuilt only on a real change.
     * Otherwise every panel is hidden first and the matching show method turns on its subset. For
     * example, Default shows the centre scroll, the more-actions row, the bottom routing bar and,
     * when history is non-empty, the history panel.
     */
    private void setActivityMode(ActivityMode mode) {
        if (activityMode != mode) {
            Log.w("Alex", mode.name());
            activityMode = mode;
            hideAllPanels();

            switch (mode) {
                case Default:
                    showDefault();
                    break;
                case Search:
                    showSearch();
                    break;
                case Searching:
                    showSearching();
                    break;
                case ChooseOnMap:
                    showChooseOnMap();
                    break;
                case ShowResult:
                    showResult();
                    break;
                case BeforeSearch:
                    showBeforeSearch();
                    break;

            }
        }
    }

    /**
     * Search field with help text and clear button, with the keyboard requested.
     */
    private void showBeforeSearch() {
        searchFieldLayout.setVisibility(View.VISIBLE);

        focusSearchField();

        searchHelpText.setVisibility(View.VISIBLE);
        clearSearchButton.setVisibility(View.VISIBLE);
    }

    /**
     * Search field plus the result area, with the keyboard requested.
     */
    private void showSearching() {
        searchFieldLayout.setVisibility(View.VISIBLE);

        focusSearchField();

        searchResultLayout.setVisibility(View.VISIBLE);

    }

    private void showResult() {
    }

    /**
     * Map mode: only the map, its marker image and the select and cancel bar are visible, and the
     * keyboard stays hidden.
     */
    private void showChooseOnMap() {
        chooseOnMapLayout.setVisibility(View.VISIBLE);
        marketImage.setVisibility(View.VISIBLE);
        map.setVisibility(View.VISIBLE);
    }

    /**
     * Same panels as Default except that the search field is focused in place of the bottom
     * routing bar.
     */
    private void showSearch() {
        searchFieldLayout.setVisibility(View.VISIBLE);

        focusSearchField();

        centerScroll.setVisibility(View.VISIBLE);
        moreActionLayout.setVisibility(View.VISIBLE);

        if (searchHistory != null && searchHistory.size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Making the field focusable in touch mode lets requestFocus succeed while the device is in
     * touch mode. SHOW_IMPLICIT then asks the input method to show the keyboard for it.
     */
    private void focusSearchField() {
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showDefault() {
        centerScroll.setVisibility(View.VISIBLE);
        moreActionLayout.setVisibility(View.VISIBLE);
        if (searchHistory != null && searchHistory.size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
        }
        bottomRoutingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Child 0 of android.R.id.content is the root that setContentView inflated, so ViewThemeUtils
     * covers the whole layout before the individual tints below. Index 2 of getCompoundDrawables
     * is the right-hand drawable, which each of those views must have, and several drawables are
     * mutated first so their tint stays local.
     */
    private void applyIconColors() {
        ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup contentView = (ViewGroup) decorView.getChildAt(0);
        ViewThemeUtils.applyTheme(contentView, getBaseContext());

        errorText.setTextColor(getResources().getColor(R.color.routing_icon_color));
        errorImage.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        historyTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        closeSearchButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        speechButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        selectRoutingTypeButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color_2), PorterDuff.Mode.SRC_ATOP);

        myLocationButton.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        chooseOnMapButton.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Fills every view field used elsewhere, so it must run after setContentView and before any
     * other setup step. It also loads the font named by R.string.font_path from assets, reads the
     * system short animation time used by expandView and collapseView, and creates the location
     * helper with the activity passed twice.
     */
    private void bindViews() {
        map = (MapView) findViewById(R.id.map);

        searchFieldLayout = (RelativeLayout) findViewById(R.id.rlSearchField);
        closeSearchButton = (ImageButton) findViewById(R.id.ibCloseSearchMode);
        searchEdit = (EditText) findViewById(R.id.etSearchWord);
        clearSearchButton = (ImageButton) findViewById(R.id.ibClearSearchWord);
        searchProgress = (ProgressBar) findViewById(R.id.pbSearch);
        speechButton = (ImageButton) findViewById(R.id.ibSpeechToText);

        moreActionLayout = (LinearLayout) findViewById(R.id.llMoreAction);
        myLocationButton = (Button) findViewById(R.id.btnMyLocation);
        chooseOnMapButton = (Button) findViewById(R.id.btnChooseOnMap);

        baseLayout = (LinearLayout) findViewById(R.id.llBase);

        historyLayout = (LinearLayout) findViewById(R.id.llHistory);
        historyTitle = (TextView) findViewById(R.id.tvHistoryTitle);
        clearHistoryButton = (ImageButton) findViewById(R.id.ibClearHistory);
        loadedHistoryLayout = (LinearLayout) findViewById(R.id.llLoadedHistory);

        searchHelpText = (TextView) findViewById(R.id.tvSearchHelp);

        centerScroll = (ScrollView) findViewById(R.id.svCenter);

        searchResultLayout = (RelativeLayout) findViewById(R.id.rlSearchResult);

        errorFrame = (FrameLayout) findViewById(R.id.errorFrameLayout);
        errorImage = (ImageView) findViewById(R.id.errorImageView);
        errorText = (TextView) findViewById(R.id.errorTextView);

        searchList = (android.widget.ListView) findViewById(R.id.lvSearch);

        bottomRoutingLayout = (LinearLayout) findViewById(R.id.llBottomRouting);

        routingStatusLayout = (RelativeLayout) findViewById(R.id.rlRoutingStatus);
        routingStatusText = (TextView) findViewById(R.id.tvRoutingStatus);

        routingRightButton = (ImageButton) findViewById(R.id.ibRoutingRight);
        routingLeftButton = (ImageButton) findViewById(R.id.ibRoutingLeft);

        fromText = (TextView) findViewById(R.id.tvFrom);
        toText = (TextView) findViewById(R.id.tvTo);

        swapButton = (ImageButton) findViewById(R.id.ibSwap);
        settingButton = (ImageButton) findViewById(R.id.ibSetting);
        selectRoutingTypeButton = (ImageButton) findViewById(R.id.ibSelectRoutingType);
        searchSettingText = (TextView) findViewById(R.id.tvSearchSettingDetail);

        chooseOnMapLayout = (RelativeLayout) findViewById(R.id.rlBottomChooseOnMap);
        chooseOnMapModeText = (TextView) findViewById(R.id.tvChooseOnMapMode);
        selectLocationButton = (ImageButton) findViewById(R.id.ibSelectChooseLocation);
        cancelLocationButton = (ImageButton) findViewById(R.id.ibCancelChooseLocation);

        marketImage = (ImageView) findViewById(R.id.ivMarket);

        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        locationHelper = new RoutingLocationHelper(this, this);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from Default; from any other mode it returns to Default
        // first.
        if (activityMode == ActivityMode.Default) super.onBackPressed();
        else setActivityMode(ActivityMode.Default);
    }
}

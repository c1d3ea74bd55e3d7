/*
 * Abstract base for a map point's detail bottom sheet, which fills itself in steps. onCreateView
 * inflates the layout, binds views, resets them to a loading state, applies fonts and locks the
 * map. Subclasses then call the content setters, the add* row builders and showFrequentActions.
 * Each builder that grows the sheet adds to the shared currentPeekHeight, and reloadPeekSize sends
 * the total to the host activity and unlocks the map. The sheet callbacks blend the header between
 * a white look and a theme-colored look. The action methods read the current point from the
 * poiData map, and the fragment talks to the host through intents dispatched via MainActivity2.
 */
package app.map.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.ui.MapView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.client.core.adapter.PopupItemAdapter;
import app.core.ActivityNavigator;
import app.core.FavoriteManager;
import app.jobs.JobQueue;
import app.points.db.SqlPointStore;
import app.profile.UserProfile;
import transit.overlay.GamePoint;
import app.map.AnimationHelper;
import app.client.core.util.ShareHelper;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutFrequentItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTagItem;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.InteractiveScrollView;

/**
 * lockMap, unlockMap, isAttachedToMainActivity and the overridden sheet callbacks come from
 * MainActivityMapBase. Concrete subclasses supply the point content and may override the empty
 * hooks onPanelReset and onPeekHeightChanged.
 */
public abstract class PoiDetailFragment extends MainActivityMapBase {

    /**
     * Candidate quick actions keyed by tag. addFrequentActions fills it once from bindViews.
     * resetViews does not clear it, so it lasts as long as the fragment's views are rebuilt on the
     * same instance. Which entries are shown depends on the list a caller passes to
     * showFrequentActions.
     */
    public Map<String, BottomSheetLayoutFrequentItem> frequentItems;

    /**
     * Rows for the overflow popup opened by moreButton. Subclasses fill it, and resetViews empties
     * it.
     */
    public List<ActionPopupItem> popupItems;

    /**
     * Per-point scratch data shared by the action methods. The keys read here are "pos", "poi",
     * "title", "number", "priceList", "timeList", "faveHandler" and "reviewHandler". Values are
     * cast at the point of use, so a value of the wrong type throws ClassCastException there.
     */
    public Map<String, Object> poiData;

    public RelativeLayout rootLayout;
    public RelativeLayout headerLayout;
    public ImageButton actionButton;
    public ImageButton telegramButton;
    public ImageButton moreButton;
    public ImageButton backButton;

    public ImageView iconView;
    public ProgressBar progressBar;

    public LinearLayout h1Container;
    public TextView h1View;
    public TextView subtitle1View;
    public LinearLayout h2Container;
    public TextView h2View;
    public TextView subtitle2View;
    public LinearLayout h3Container;
    public TextView h3View;
    public TextView subtitle3View;

    public LinearLayout rateContainer;
    public TextView rateView;
    public RatingBar ratingBar;

    public InteractiveScrollView scrollView;

    public LinearLayout baseLayout;

    public View shadowView;
    public LinearLayout tagLayout;

    public RelativeLayout actionLayout;
    public RelativeLayout actionBackLayout;

    public TextView titleView;
    public Button leftButton;
    public Button centerButton;
    public Button rightButton;
    public LinearLayout actionContainer;

    /**
     * Set by applyThemeTransition and cleared by resetViews. onSheetSize only reacts to a
     * full-percent state-1 event or to any state-2 event once this is true.
     */
    public boolean headerShown = false;
    /**
     * Guards the one-time 68 + 17 peek increase and divider that both showFrequentActions and
     * showActionButtons would otherwise add twice.
     */
    public boolean actionsAdded = false;
    /**
     * These two flags decide whether the sheet callbacks resize, recolor and show or hide the
     * header buttons. resetViews hides the buttons but does not clear these flags.
     */
    public boolean actionButtonShown = false;
    public boolean telegramButtonShown = false;

    /**
     * Both fields are static, so every instance of every subclass shares them. currentPeekHeight
     * restarts at 114 in bindViews and resetViews and grows as rows are added. The amounts added
     * match the dp sizes of the rows that add them, for example 32 for a 32dp button row.
     */
    public static int defaultPeekHeight = 114;
    public static int currentPeekHeight;

    /**
     * Every color field below holds a color resource id, not a color value. Each is turned into a
     * color with getResources().getColor only when used. The Normal member is used for the white
     * header (state 0) and the Theme or Alt member for the theme-colored header.
     */
    public int h1TextColorNormal;
    public int h1TextColorTheme;

    public int sub1ColorNormal;
    public int sub1ColorTheme;

    public int h2ColorNormal;
    public int h2ColorTheme;

    public int sub2ColorNormal;
    public int sub2ColorTheme;

    public int h3ColorNormal;
    public int h3ColorTheme;

    public int sub3ColorNormal;
    public int sub3ColorTheme;

    public int rateColorNormal;
    public int rateColorAlt;

    /**
     * Color resource ids for the icon. A value of 0 means no tint, and the icon is only recolored
     * when both are above zero.
     */
    public int iconTint;
    public int iconTintAlt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_map_detail, container, false);

        // The order matters. bindViews creates popupItems and poiData and finds the views that
        // resetViews then clears and hides; swapping the two calls would throw
        // NullPointerException.
        bindViews(view);
        resetViews();
        applyTheme(view);
        // Locks the map until reloadPeekSize calls unlockMap after the content is laid out.
        initScrollState();
        bindClickListeners();
        // Tells the host that the opening of this detail sheet has finished.
        if (getActivity() != null && getActivity() instanceof MainActivity2)
        {
            ((MainActivity2) getActivity()).detailOpening = false;
        }

        return view;
    }

    /**
     * Overridable hook that runs on each view creation; the default only locks the map.
     */
    public void initScrollState() {
        lockMap();
    }

    public void bindClickListeners() {

        moreButton.setOnClickListener(view -> showMenu(moreButton));

        // Index 1 is sent on back, while resetViews sends index 0. The host decides what each
        // index means.
        backButton.setOnClickListener(view -> sendActiveIndex(1));
        // The header tap is handed to the host as a HEADER_CLICK_HANDLER intent. No handling
        // happens in this class.
        headerLayout.setOnClickListener(view -> ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("HEADER_CLICK_HANDLER")));
    }

    /**
     * Besides looking up views, this restores every color and tint field to its default and
     * creates fresh collections. It also registers the default frequent actions, which must come
     * after frequentItems exists because isItemMissing reads it.
     */
    public void bindViews(View view) {
        rootLayout = view.findViewById(R.id.rlMain);
        headerLayout = view.findViewById(R.id.rlHeader);
        actionButton = view.findViewById(R.id.ibAction);
        telegramButton = view.findViewById(R.id.ibTelegram);
        moreButton = view.findViewById(R.id.ibMore);
        backButton = view.findViewById(R.id.ibBack);
        iconView = view.findViewById(R.id.ivIcon);
        progressBar = view.findViewById(R.id.pbLoad);
        h1Container = view.findViewById(R.id.llH1);
        h1View = view.findViewById(R.id.tvH1);
        subtitle1View = view.findViewById(R.id.tvSH1);
        h2Container = view.findViewById(R.id.llH2);
        h2View = view.findViewById(R.id.tvH2);
        subtitle2View = view.findViewById(R.id.tvSH2);
        h3Container = view.findViewById(R.id.llH3);
        h3View = view.findViewById(R.id.tvH3);
        subtitle3View = view.findViewById(R.id.tvSH3);
        rateContainer = view.findViewById(R.id.llRate);
        rateView = view.findViewById(R.id.tvRate);
        ratingBar = view.findViewById(R.id.rtbRate);
        scrollView = view.findViewById(R.id.isvMain);
        baseLayout = view.findViewById(R.id.llBase);
        shadowView = view.findViewById(R.id.vShadow);
        tagLayout = view.findViewById(R.id.llTag);
        actionLayout = view.findViewById(R.id.rlAction);
        actionBackLayout = view.findViewById(R.id.rlActionBack);
        titleView = view.findViewById(R.id.tvTitle);
        leftButton = view.findViewById(R.id.btnLeft);
        centerButton = view.findViewById(R.id.btnCenter);
        rightButton = view.findViewById(R.id.btnRight);
        actionContainer = view.findViewById(R.id.llAction);

        // The static height is reset here, so creating any detail view restarts the shared height
        // at the default.
        currentPeekHeight = defaultPeekHeight;

        h1TextColorNormal = R.color.text;
        h1TextColorTheme = R.color.white;

        sub1ColorNormal = R.color.text;
        sub1ColorTheme = R.color.white;

        h2ColorNormal = R.color.text;
        h2ColorTheme = R.color.white;

        sub2ColorNormal = R.color.text;
        sub2ColorTheme = R.color.white;

        h3ColorNormal = R.color.text;
        h3ColorTheme = R.color.white;

        sub3ColorNormal = R.color.text;
        sub3ColorTheme = R.color.white;

        rateColorNormal = R.color.deep_gray;
        rateColorAlt = R.color.gray;

        iconTint = 0;
        iconTintAlt = 0;

        frequentItems = new HashMap<>();
        popupItems = new ArrayList<>();
        poiData = new HashMap<>();

        addFrequentActions();
    }

    /**
     * Returns the sheet to a loading state. The progress bar shows, every text row, rating and
     * action panel is hidden, and the dynamic containers are emptied. Colors, tints and the peek
     * height go back to defaults. frequentItems, actionButtonShown and telegramButtonShown are
     * left as they are.
     */
    public void resetViews() {
        progressBar.setVisibility(View.VISIBLE);

        iconView.setVisibility(View.GONE);

        h1Container.setVisibility(View.GONE);
        h1View.setVisibility(View.GONE);
        subtitle1View.setVisibility(View.GONE);

        h2Container.setVisibility(View.GONE);
        h2View.setVisibility(View.GONE);
        subtitle2View.setVisibility(View.GONE);

        h3Container.setVisibility(View.GONE);
        h3View.setVisibility(View.GONE);
        subtitle3View.setVisibility(View.GONE);

        rateContainer.setVisibility(View.GONE);
        rateView.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);

        actionLayout.setVisibility(View.GONE);
        actionBackLayout.setVisibility(View.GONE);

        // INVISIBLE, not GONE, keeps each button's space in the header while it is hidden.
        actionButton.setVisibility(View.INVISIBLE);

        telegramButton.setVisibility(View.INVISIBLE);

        moreButton.setVisibility(View.INVISIBLE);

        // Removing all children empties the frequent-action row that addFrequentItem caps at
        // three. It also drops the rows and tags added by the builders.
        actionContainer.removeAllViews();
        baseLayout.removeAllViews();
        tagLayout.removeAllViews();

        iconView.setAlpha(1f);

        // Clearing poiData also drops the faveHandler and reviewHandler references to the buttons
        // removed above.
        popupItems.clear();
        poiData.clear();

        headerShown = false;
        actionsAdded = false;

        currentPeekHeight = defaultPeekHeight;

        h1TextColorNormal = R.color.text;
        h1TextColorTheme = R.color.white;

        sub1ColorNormal = R.color.text;
        sub1ColorTheme = R.color.white;

        h2ColorNormal = R.color.text;
        h2ColorTheme = R.color.white;

        sub2ColorNormal = R.color.text;
        sub2ColorTheme = R.color.white;

        h3ColorNormal = R.color.text;
        h3ColorTheme = R.color.white;

        sub3ColorNormal = R.color.text;
        sub3ColorTheme = R.color.white;

        rateColorNormal = R.color.deep_gray;
        rateColorAlt = R.color.gray;

        iconTint = 0;
        iconTintAlt = 0;

        // Asks the host for peek index 0 and sends HIDE_MENU. showMenuButton sends the matching
        // SHOW_MENU once content is ready.
        sendActiveIndex(0);
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("HIDE_MENU"));
    }

    /**
     * Builds a new modal popup on each call from the current popupItems, anchored to alignView and
     * 224dp wide.
     */
    public void showMenu(View alignView){
        ListPopupWindow listPopupWindow = new ListPopupWindow(getContext());

        ArrayAdapter<ActionPopupItem> adapter = new PopupItemAdapter(getContext());

        adapter.addAll(popupItems);
        listPopupWindow.setAdapter(adapter);

        listPopupWindow.setAnchorView(alignView);
        listPopupWindow.setWidth(ViewUtils.dpToPx(getContext(), 224));
        listPopupWindow.setModal(true);

        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter's id for the tapped row goes to onPeekHeightChanged, which does nothing
            // here, so any behavior comes from subclass overrides.
            onPeekHeightChanged((int) id);

            listPopupWindow.dismiss();
        });

        listPopupWindow.show();
    }

    public void applyTheme(View view) {
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) view);
        // mutate() gives this button its own drawable state, so the theme tint does not spread to
        // other users of the same background drawable.
        actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Registers eight default actions, each with a label, an icon, a flag for theme tinting, an
     * action, a weight and a tag. Weights run from call and metro_timing at 40, through near and
     * metro_price at 30 and personal and fave at 27, down to share at 10 and telegram at 5. The
     * telegram icon is the only one that is not tinted. Registering an item does not show it.
     */
    public void addFrequentActions() {
        if (isItemMissing("call")) {
            frequentItems.put("call", new BottomSheetLayoutFrequentItem("\u062a\u0645\u0627\u0633", R.drawable.ic_call_white_24dp, true, () -> dialNumber(), 40, "call"));
        }
        if (isItemMissing("near")) {
            frequentItems.put("near", new BottomSheetLayoutFrequentItem("\u0627\u06cc\u0646 \u062f\u0648\u0631\u0648\u0628\u0631\u200c\u0647\u0627", R.drawable.ic_track_changes_white_24dp, true, () -> showNearbyPlaces(), 30, "near"));
        }
        if (isItemMissing("personal")) {
            frequentItems.put("personal", new BottomSheetLayoutFrequentItem("\u0645\u06a9\u0627\u0646 \u0634\u062e\u0635\u06cc", R.drawable.ic_list_add_black_24dp, true, () -> openLocationInMap(), 27, "personal"));
        }
        if (isItemMissing("telegram")) {
            frequentItems.put("telegram", new BottomSheetLayoutFrequentItem("\u0627\u0634\u062a\u0631\u0627\u06a9 \u062f\u0631 \u062a\u0644\u06af\u0631\u0627\u0645", R.drawable.ic_telegram_24dp, false, () -> shareOnTelegram(), 5, "telegram"));
        }
        if (isItemMissing("fave")) {
            frequentItems.put("fave", new BottomSheetLayoutFrequentItem("\u0645\u0648\u0631\u062f \u0639\u0644\u0627\u0642\u0647", R.drawable.ic_list_add_black_24dp, true, () -> toggleFavorite(), 27, "fave"));
        }
        if (isItemMissing("share")) {
            frequentItems.put("share", new BottomSheetLayoutFrequentItem("\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc", R.drawable.ic_share_white_24dp, true, () -> shareLocation(), 10, "share"));
        }
        if (isItemMissing("metro_timing")) {
            frequentItems.put("metro_timing", new BottomSheetLayoutFrequentItem("\u062c\u062f\u0648\u0644 \u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc", R.drawable.ic_timelapse_white_24dp, true, () -> openTimingList(), 40, "metro_timing"));
        }
        if (isItemMissing("metro_price")) {
            frequentItems.put("metro_price", new BottomSheetLayoutFrequentItem("\u062c\u062f\u0648\u0644 \u0647\u0632\u06cc\u0646\u0647 \u0633\u0641\u0631", R.drawable.ic_account_balance_wallet_white_24dp, true, () -> openPriceList(), 30, "metro_price"));
        }
    }

    /**
     * The parameter hides the field of the same name, so this shows whatever list the caller
     * passes in. An empty list changes nothing.
     */
    public void showFrequentActions(List<BottomSheetLayoutFrequentItem> frequentItems)
    {
        if (frequentItems.size() > 0)
        {
            // Sorts the caller's own list in place, heaviest first.
            Collections.sort(frequentItems, (item1, item2) -> item1.weight > item2.weight ? -1 : 1);

            actionBackLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
            actionContainer.setVisibility(View.VISIBLE);

            // Clears the row before adding, so a repeated call rebuilds it instead of appending.
            actionContainer.removeAllViews();

            // Because addFrequentItem inserts at index 0 and keeps at most three, the order flips.
            // Given call 40, near 30, share 10 and telegram 5, the row ends as share, near, call,
            // and telegram is dropped. The heaviest item ends up as the last child.
            for (BottomSheetLayoutFrequentItem item : frequentItems) {
                addFrequentItem(item);
            }

            // Example: the first call from the default height gives 114 + 68 + 17 (the divider) =
            // 199. Later calls leave the height alone.
            if (!actionsAdded)
            {
                actionsAdded = true;
                addPeekHeight(68);
                addDivider(true);
            }
        }
    }

    /**
     * Any fourth and later items are ignored without notice.
     */
    public void addFrequentItem(BottomSheetLayoutFrequentItem item)
    {
        if (actionContainer.getChildCount() < 3)
        {
            // With a null root the inflated layout gets no parent params. The params passed to
            // addView below give each item width 0 and weight 1, so up to three items share the
            // row equally.
            ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.layout_frequent_action, null);

            Button button = viewGroup.findViewById(R.id.btn);
            button.setText(item.text);

            button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(item.iconResId), null, null);

            // Index 1 of the compound drawables is the top icon set just above.
            if (item.setColorFilter) {
                button.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }

            button.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

            button.setOnClickListener(view -> {
                if (item.action != null) {
                    // The action is posted, not run directly, so it runs after the current click
                    // has finished dispatching on this thread's looper.
                    new Handler().post(item.action);
                }
            });

            // The fave button is kept so toggleFavorite can hand it to FavoriteManager. Without
            // it, toggleFavorite does nothing.
            if ("fave".equals(item.tag)) {
                poiData.put("faveHandler", button);
            }

            actionContainer.addView(viewGroup, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
    }

    /**
     * A key mapped to null also counts as missing.
     */
    public boolean isItemMissing(String tag)
    {
        return frequentItems.get(tag) == null;
    }

    /**
     * Only adds to the shared static total. Nothing reaches the host until reloadPeekSize runs.
     */
    public void addPeekHeight(int increase)
    {
        currentPeekHeight += increase;
    }

    /**
     * The host receives the index as the "index" extra of a SET_PEEK_ACTIVE_INDEX intent.
     */
    public final void sendActiveIndex(int index)
    {
        Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
        intent.putExtra("index", index);
        ((MainActivity2) getActivity()).dispatchIntentToTop(intent);
    }

    /**
     * Passes the stored position, or null if "pos" was never set. The last flag is the only
     * difference from showPositionOnMap.
     */
    public void showNearbyPlaces(){
        ((MainActivity2) getActivity()).showNearBy((MapPos) poiData.get("pos"), true, false);
    }

    /**
     * The current header text goes to the host along with the stored position.
     */
    public void openReportForm(){
        ((MainActivity2) getActivity()).showRouting(null, null, (MapPos) poiData.get("pos"), getHeaderText(), false, true, true);
    }

    public void showPositionOnMap(){
        ((MainActivity2) getActivity()).showNearBy((MapPos) poiData.get("pos"), true, true);
    }

    /**
     * Needs "pos" in poiData; without it, pos.getX() throws NullPointerException. The current
     * zoom, rotation and focus of the map are passed to the add-point screen along with the point.
     */
    public void openLocationInMap(){
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        MapPos pos = (MapPos) poiData.get("pos");

        float zoom = mapView.getZoom();
        float rotation = mapView.getMapRotation();
        double x = mapView.getFocusPos().getX();
        double y = mapView.getFocusPos().getY();

        ActivityNavigator.startAddPoint(getContext(), 9, pos.getX(), pos.getY(), -1, 20000, zoom, rotation, x, y);
    }

    /**
     * Opens the contacts insert screen with the stored title as the name and the stored number as
     * the phone.
     */
    public void addToContacts() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.NAME, (String) poiData.get("title"));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, (String) poiData.get("number"));

        startActivity(intent);
    }

    public void dialNumber() {
        try {
            // ACTION_DIAL only fills in the dialer and does not place the call. A missing "number"
            // entry becomes the text null in the URI through string concatenation. Any exception
            // from starting the activity is printed and swallowed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + poiData.get("number"))));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void reloadPeekSize()
    {
        // Runs only while the fragment has a host and isAdded() holds; otherwise the peek size is not
        // sent and the map stays locked.
        if (getActivity() != null && isAdded()) {
            // Call this after every row and action has been added, so the host receives the final
            // total in the "peek" extra.
            Intent intent = new Intent("RELOAD_SECOND_SIZE");
            intent.putExtra("peek", currentPeekHeight);

            ((MainActivity2) getActivity()).dispatchIntentToTop(intent);

            // Pairs with the lockMap in initScrollState.
            unlockMap();
        }
    }

    public void closeBottomSheet()
    {
        // Unlike most host calls here, this one checks the activity type first, so it does nothing
        // when detached or hosted elsewhere.
        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("CLOSE_BOTTOM_SHEET"));
        }
    }

    /**
     * Counterpart of the HIDE_MENU sent by resetViews. It also reveals the overflow button hidden
     * there.
     */
    public void showMenuButton()
    {
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("SHOW_MENU"));
        moreButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the percent-100 end of every value that applyScrollOffset animates. The header becomes
     * 56dp with no padding, the buttons become opaque, the icon becomes 24dp and the shadow has
     * zero height. Shown header action buttons are hidden at scale 0, and theme colors are
     * applied.
     */
    @Override
    public void onSheetShown() {
        headerLayout.getLayoutParams().height = ViewUtils.dpToPx(getActivity(), 56);
        headerLayout.requestLayout();
        headerLayout.setPadding(0, 0, 0, 0);

        rootLayout.setPadding(0, 0, 0, 0);

        moreButton.setAlpha(1);
        backButton.setAlpha(1);

        iconView.getLayoutParams().height = ViewUtils.dpToPx(getActivity(), 24);
        iconView.getLayoutParams().width = ViewUtils.dpToPx(getActivity(), 24);
        iconView.requestLayout();

        if (actionButtonShown) {
            actionButton.setVisibility(View.GONE);
            actionButton.setScaleX(0);
            actionButton.setScaleY(0);
        }

        if (telegramButtonShown) {
            telegramButton.setVisibility(View.GONE);
            telegramButton.setScaleX(0);
            telegramButton.setScaleY(0);
        }

        shadowView.getLayoutParams().height = 0;
        shadowView.requestLayout();

        applyThemeColors();
    }

    /**
     * Fixed theme-colored end of the color blend. It uses the Theme and Alt members of each pair,
     * and on the action button the white and theme tints swap between icon and background.
     */
    public final void applyThemeColors() {
        headerLayout.setBackgroundColor(getResources().getColor(R.color.theme_color));

        if (actionButtonShown) {
            actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        // Tints the icon only when a subclass registered both tint ids through
        // setIconDrawableWithTint.
        if (iconTint > 0 && iconTintAlt > 0) {
            iconView.setColorFilter(getResources().getColor(iconTintAlt), PorterDuff.Mode.SRC_ATOP);
        }
        h1View.setTextColor(getResources().getColor(h1TextColorTheme));
        subtitle1View.setTextColor(getResources().getColor(sub1ColorTheme));
        h2View.setTextColor(getResources().getColor(h2ColorTheme));
        subtitle2View.setTextColor(getResources().getColor(sub2ColorTheme));
        h3View.setTextColor(getResources().getColor(h3ColorTheme));
        subtitle3View.setTextColor(getResources().getColor(sub3ColorTheme));
        rateView.setTextColor(getResources().getColor(rateColorAlt));
    }

    @Override
    public void onSheetSize(int state, int percent) {
        // State 1 with the peek at its default both recolors and resizes. Example: state 1,
        // percent 40, peek 114 runs both methods. With the peek at 199 only the second branch
        // runs, so the colors blend but the header geometry stays as it is. State 2 applies the
        // fixed theme colors and resizes, but only once headerShown is true.
        if (state == 1 && (headerShown || percent < 100) && currentPeekHeight == defaultPeekHeight) {
            applyThemeTransition(percent);
            applyScrollOffset(percent);
        } else if (state == 1 && (headerShown || percent < 100)) {
            applyThemeTransition(percent);
        } else if (state == 2 && headerShown) {
            applyThemeColors();
            applyScrollOffset(percent);
        }
    }

    public final void applyScrollOffset(int percent) {
        // Each pair runs between the expanded values that onSheetState sets (88dp tall,
        // -52dp side padding, 23dp root padding, 48dp icon, 18dp rate row, 3dp shadow) and the
        // collapsed values that onSheetShown sets.
        headerLayout.getLayoutParams().height = ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), 88), ViewUtils.dpToPx(getActivity(), 56), percent);
        headerLayout.requestLayout();
        headerLayout.setPadding(ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), -52), 0, percent), 0, ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), -52), 0, percent), 0);

        rootLayout.setPadding(0, ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), 23), 0, percent), 0, 0);

        // Example: percent 50 gives alpha 0.5 for the overflow and back buttons.
        moreButton.setAlpha(percent / 100.f);
        backButton.setAlpha(percent / 100.f);

        rateContainer.getLayoutParams().height = ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), 18), 0, percent);

        iconView.getLayoutParams().height = ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), 48), ViewUtils.dpToPx(getActivity(), 24), percent);
        iconView.getLayoutParams().width = ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), 48), ViewUtils.dpToPx(getActivity(), 24), percent);
        iconView.requestLayout();

        // Above 10 percent the header buttons and tag row disappear completely. At 10 percent and
        // below they stay visible and are scaled by the block further down.
        if (actionButtonShown) {
            if (percent > 10) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
            }
        }

        if (telegramButtonShown) {
            if (percent > 10) {
                telegramButton.setVisibility(View.GONE);
            } else {
                telegramButton.setVisibility(View.VISIBLE);
            }
        }

        if (percent > 10) {
            tagLayout.setVisibility(View.GONE);
        } else {
            tagLayout.setVisibility(View.VISIBLE);
        }

        shadowView.getLayoutParams().height = ViewUtils.interpolate(ViewUtils.dpToPx(getActivity(), 3), 0, percent);
        shadowView.requestLayout();

        // The formula maps percent 0 to 1, percent 5 to 0.5 and percent 10 to 0. Above 10 the
        // value is negative and the range check skips it, leaving the earlier GONE to hide the
        // button.
        if (actionButtonShown) {
            float scale = ((float) (100 - percent) / 10.f) - 9;
            if (scale >= 0 && scale <= 1) {
                actionButton.setScaleX(scale);
                actionButton.setScaleY(scale);

                // The tag row fades in step with whichever header button is shown. If both are
                // shown, both blocks set the same value.
                tagLayout.setAlpha(scale);
            }
        }

        if (telegramButtonShown) {
            float scale = ((float) (100 - percent) / 10.f) - 9;
            if (scale >= 0 && scale <= 1) {
                telegramButton.setScaleX(scale);
                telegramButton.setScaleY(scale);

                tagLayout.setAlpha(scale);
            }
        }
    }

    public final void applyThemeTransition(int percent) {
        // Setting this flag lets later state-2 callbacks in onSheetSize recolor the header.
        headerShown = true;
        // The header background and each text color blend by percent from the Normal member toward
        // the Theme member of its pair. The action button's icon and background blend in opposite
        // directions, so the two stay in contrast.
        headerLayout.setBackgroundColor(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, percent));

        if (actionButtonShown) {
            actionButton.getDrawable().mutate().setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.white, R.color.theme_color, percent), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate().setColorFilter(ViewUtils.interpolateColor(getContext(), R.color.theme_color, R.color.white, percent), PorterDuff.Mode.SRC_ATOP);

            // Scales go back to 1 here because a state-1 event may follow state-2 events that had
            // shrunk the buttons.
            actionButton.setScaleX(1);
            actionButton.setScaleY(1);
        }

        if (telegramButtonShown) {
            telegramButton.setScaleX(1);
            telegramButton.setScaleY(1);
        }

        tagLayout.setAlpha(1);

        if (iconTint > 0 && iconTintAlt > 0) {
            iconView.setColorFilter(ViewUtils.interpolateColor(getContext(), iconTint, iconTintAlt, percent), PorterDuff.Mode.SRC_ATOP);
        }

        h1View.setTextColor(ViewUtils.interpolateColor(getContext(), h1TextColorNormal, h1TextColorTheme, percent));
        subtitle1View.setTextColor(ViewUtils.interpolateColor(getContext(), sub1ColorNormal, sub1ColorTheme, percent));
        h2View.setTextColor(ViewUtils.interpolateColor(getContext(), h2ColorNormal, h2ColorTheme, percent));
        subtitle2View.setTextColor(ViewUtils.interpolateColor(getContext(), sub2ColorNormal, sub2ColorTheme, percent));
        h3View.setTextColor(ViewUtils.interpolateColor(getContext(), h3ColorNormal, h3ColorTheme, percent));
        subtitle3View.setTextColor(ViewUtils.interpolateColor(getContext(), sub3ColorNormal, sub3ColorTheme, percent));
        rateView.setTextColor(ViewUtils.interpolateColor(getContext(), rateColorNormal, rateColorAlt, percent));
    }

    @Override
    public void onSheetState(int newState) {
        headerLayout.getLayoutParams().height = ViewUtils.dpToPx(getActivity(), 88);
        headerLayout.requestLayout();
        headerLayout.setPadding(ViewUtils.dpToPx(getActivity(), -52), 0, ViewUtils.dpToPx(getActivity(), -52), 0);

        rootLayout.setPadding(0, ViewUtils.dpToPx(getActivity(), 23), 0, 0);

        moreButton.setAlpha(0f);
        backButton.setAlpha(0f);

        rateContainer.getLayoutParams().height = ViewUtils.dpToPx(getActivity(), 18);

        iconView.getLayoutParams().height = ViewUtils.dpToPx(getActivity(), 48);
        iconView.getLayoutParams().width = ViewUtils.dpToPx(getActivity(), 48);
        iconView.requestLayout();

        if (actionButtonShown) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setScaleX(1);
            actionButton.setScaleY(1);
        }

        if (telegramButtonShown) {
            telegramButton.setVisibility(View.VISIBLE);
            telegramButton.setScaleX(1);
            telegramButton.setScaleY(1);
        }

        tagLayout.setAlpha(1);

        shadowView.getLayoutParams().height = ViewUtils.dpToPx(getActivity(), 3);
        shadowView.requestLayout();

        if (newState == 0) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.white));

            if (actionButtonShown) {
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            if (iconTint > 0 && iconTintAlt > 0) {
                iconView.setColorFilter(getResources().getColor(iconTint), PorterDuff.Mode.SRC_ATOP);
            }
            h1View.setTextColor(getResources().getColor(h1TextColorNormal));
            subtitle1View.setTextColor(getResources().getColor(sub1ColorNormal));
            h2View.setTextColor(getResources().getColor(h2ColorNormal));
            subtitle2View.setTextColor(getResources().getColor(sub2ColorNormal));
            h3View.setTextColor(getResources().getColor(h3ColorNormal));
            subtitle3View.setTextColor(getResources().getColor(sub3ColorNormal));
            rateView.setTextColor(getResources().getColor(rateColorNormal));
        } else if (newState == 1) {
            applyThemeColors();
        }
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onPanelReset() {

    }

    public String getHeaderText() {
        return h1View.getText().toString();
    }

    public ImageView getIconView() {
        return iconView;
    }

    public InteractiveScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Empty hook that receives the id of the overflow menu row tapped in showMenu.
     */
    public void onPeekHeightChanged(int index){

    }

    /**
     * Runs only when "poi" holds a GamePoint. It then asks for confirmation only when the point's
     * layer id is 20000 or its kind equals the profile's player id; otherwise it returns without a
     * dialog.
     */
    public void confirmDeletePoi() {
        UserProfile up = UserProfile.getInstance(getContext());
        GamePoint poi = (GamePoint) poiData.get("poi");

        if (poi == null)
            return;

        if (poi.getLayerId() == 20000 || poi.getKind() == up.getPlayerId()) {

            // The dialog buttons use the font at the asset path named by the font_path string
            // resource.
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getResources().getString(R.string.areYouSure));
            builder.setTitle(getResources().getString(R.string.delete));

            builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
                try {
                    // The deletion is queued as a job and then removed from the local
                    // SqlPointStore. Any exception in either step is printed, and the sheet then
                    // stays open.
                    JobQueue jobQueue = new JobQueue(getActivity());
                    jobQueue.enqueueDeletePoint(poi.getPointId());
                    SqlPointStore pointStore = new SqlPointStore(getActivity());
                    pointStore.deletePoint(poi.getPointId());
                    dialog.cancel();

                    // The dialog callback can run after the fragment has left its activity, so the
                    // drawer and sheet are only touched while it is still attached.
                    if (getActivity() != null && isAdded()) {
                        ((MainActivity2) getActivity()).getRightDrawerFragment().selectItemById(20000);
                        closeBottomSheet();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> dialog.dismiss());

            AlertDialog alertDialog = builder.show();

            // The buttons are looked up after builder.show(), which is the point where they exist to
            // receive the font.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);

            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
        }
    }

    public void toggleFavorite() {
        // Needs the fave button stored by addFrequentItem. If "fave" was not among the items
        // shown, the tap does nothing.
        if (poiData.get("faveHandler") != null)
        {
            FavoriteManager.toggleFavorite(getActivity(), (GamePoint) poiData.get("poi"), (Button) poiData.get("faveHandler"));
        }
    }

    // Flips between two views by rotating around the X axis.
    public class FlipAnimation extends Animation {
        /**
         * Created in initialize and reused for every frame of the flip.
         */
        public Camera camera;

        public View frontView;
        public View backView;

        public float pivotX;
        public float pivotY;

        /**
         * A new animation starts reversed and turns the other way. flip() clears this flag and
         * swaps the two views.
         */
        public boolean reversed = true;

        public FlipAnimation(View frontView, View backView) {
            this.frontView = frontView;
            this.backView = backView;

            // Runs 700ms with ease-in-out. fillAfter is false, so no rotation stays on the view
            // once it ends.
            setDuration(700);
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            // Integer division runs before the float conversion, so an odd width of 101 gives a
            // pivot of 50, not 50.5.
            pivotX = width / 2;
            pivotY = height / 2;

            camera = new Camera();
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // The radians round trip gives degrees = 180 × interpolatedTime, so a time of 0.25
            // gives 45.
            final double radians = Math.PI * interpolatedTime;
            float degrees = (float) (180.0 * radians / Math.PI);

            // From the halfway point the angle drops by 180 and the two views swap. A time of 0.75
            // gives 135 − 180 = −45, so the incoming view turns back to flat instead of showing
            // mirrored.
            if (interpolatedTime >= 0.5f) {
                degrees -= 180.f;

                frontView.setVisibility(View.GONE);
                backView.setVisibility(View.VISIBLE);
            }

            if (reversed) {
                degrees = -degrees;
            }

            final Matrix matrix = t.getMatrix();

            // Saving and restoring the camera stops rotations from piling up across frames.
            camera.save();
            camera.rotateX(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // Moving the pivot to the origin first and back afterwards makes the X-axis rotation
            // turn about the view's center, not its top edge.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        /**
         * Call before starting the animation. It swaps which view is hidden at the halfway point.
         */
        public void flip() {
            reversed = false;

            View temp = backView;
            backView = frontView;
            frontView = temp;
        }
    }

    /**
     * By default the frequent-action container is replaced by the back layout. When the back
     * layout is already GONE, flip() makes the animation reveal the back layout instead. The
     * rotation runs on the shared parent actionLayout.
     */
    public void flipActionPanel() {
        FlipAnimation flipAnimation = new FlipAnimation(actionBackLayout, actionContainer);

        if (actionBackLayout.getVisibility() == View.GONE) {
            flipAnimation.flip();
        }

        actionLayout.startAnimation(flipAnimation);
    }

    /**
     * Neither append method changes the peek height. Callers add height themselves when the new
     * row should count.
     */
    public View addRow(View view, LinearLayout.LayoutParams layoutParams) {
        baseLayout.addView(view, layoutParams);

        return view;
    }

    public View addToBaseLayout(View view) {
        baseLayout.addView(view);

        return view;
    }

    /**
     * The 8dp top margin, 1dp line and 8dp bottom margin add up to the 17 passed to addPeekHeight.
     */
    public View addDivider(boolean adjustPeek) {
        View view = new View(getContext());
        view.setBackgroundColor(getResources().getColor(R.color.separator));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 1));
        layoutParams.setMargins(ViewUtils.dpToPx(getContext(), 32), ViewUtils.dpToPx(getContext(), 8), ViewUtils.dpToPx(getContext(), 32), ViewUtils.dpToPx(getContext(), 8));

        baseLayout.addView(view, layoutParams);

        if (adjustPeek) {
            addPeekHeight(17);
        }

        return view;
    }

    public View addSimpleButton(BottomSheetLayoutSimpleButtonItem item, boolean adjustPeek) {
        TextView button = new TextView(getContext());

        // Resolves the theme's selectableItemBackground to a drawable resource for the touch
        // ripple, then recycles the TypedArray as required.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        button.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        button.setText(item.text);
        button.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        // The text sits against the right edge, with the icon to its right and 48dp of padding
        // past the icon.
        button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setTextColor(getResources().getColor(R.color.text));
        button.setCompoundDrawablePadding(ViewUtils.dpToPx(getContext(), 12));
        button.setPadding(0, 0, ViewUtils.dpToPx(getContext(), 48), 0);

        button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.rightDrawableResId), null);

        // Index 2 of the compound drawables is the right icon set just above. It is always tinted
        // with the theme color.
        button.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        button.setOnClickListener(view -> {
            if (item.action != null) {
                new Handler().post(item.action);
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 32));
        baseLayout.addView(button, layoutParams);

        // Matches the 32dp row height set above.
        if (adjustPeek) {
            addPeekHeight(32);
        }

        return button;
    }

    public View addButtonItem(BottomSheetLayoutButtonItem item, boolean adjustPeek) {
        TextView button = new TextView(getContext());

        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        button.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        button.setText(item.text);
        button.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        // Only positions 1 to 3 (top, right, bottom) pass this check, and the resource id must be
        // above zero. The color filter below gets drawableColorResId as its color argument.
        if (item.drawableResId > 0 && item.drawableIndex > 0 && item.drawableIndex < 4) {
            Drawable drawable = getResources().getDrawable(item.drawableResId);

            switch (item.drawableIndex) {
                case 0:
                    button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    break;
                case 1:
                    button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    break;
                case 2:
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case 3:
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    break;
            }

            button.getCompoundDrawables()[item.drawableIndex].mutate().setColorFilter(item.drawableColorResId, PorterDuff.Mode.SRC_ATOP);
        }

        // A custom background replaces the selectable background set above. Text color and gravity
        // likewise change only for values above zero.
        if (item.backgroundResId > 0) {
            button.setBackgroundResource(item.backgroundResId);
        }

        if (item.textColorResId > 0) {
            button.setTextColor(getResources().getColor(item.textColorResId));
        }

        if (item.gravity > 0) {
            button.setGravity(item.gravity);
        }

        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        button.setOnClickListener(view -> {
            if (item.action != null) {
                new Handler().post(item.action);
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 32));
        baseLayout.addView(button, layoutParams);

        if (adjustPeek) {
            addPeekHeight(32);
        }

        return button;
    }

    /**
     * Adds a rounded pill tinted with the item's color resource and shows the tag row.
     * applyScrollOffset later hides that row above 10 percent.
     */
    public void addTag(BottomSheetLayoutTagItem item) {
        TextView button = new TextView(getContext());

        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
        button.setPadding(ViewUtils.dpToPx(getContext(), 6), ViewUtils.dpToPx(getContext(), 2), ViewUtils.dpToPx(getContext(), 6), ViewUtils.dpToPx(getContext(), 2));

        button.setTextColor(getResources().getColor(R.color.white));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setText(item.text);

        button.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

        button.getBackground().mutate().setColorFilter(getResources().getColor(item.color), PorterDuff.Mode.SRC_ATOP);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ViewUtils.dpToPx(getContext(), 2), 0, ViewUtils.dpToPx(getContext(), 2), 0);

        tagLayout.addView(button, layoutParams);
        tagLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Null items leave their button's earlier text, color and listener in place. The review row
     * goes into baseLayout and adds 32 to the peek height. Example from a fresh sheet: 114 + 32
     * for the review row, then the one-time 68 + 17, gives 231.
     */
    public void showActionButtons(String title, String reviewTitle, BottomSheetLayoutChooserItem leftItem, BottomSheetLayoutChooserItem centerItem, BottomSheetLayoutChooserItem rightItem) {
        actionLayout.setVisibility(View.VISIBLE);
        titleView.setText(title);

        if (leftItem != null) {
            bindChooserButton(leftButton, leftItem);
        }

        if (centerItem != null) {
            bindChooserButton(centerButton, centerItem);
        }

        if (rightItem != null) {
            bindChooserButton(rightButton, rightItem);
        }

        // The click action reads "reviewHandler" at tap time, so it finds the button stored just
        // below. Each tap flips the action panel and sets the review button to 75 percent alpha.
        View button = addButtonItem(new BottomSheetLayoutButtonItem(reviewTitle, 0, 0, 0, R.color.warning, R.color.white, Gravity.CENTER, () -> {
            flipActionPanel();

            if (poiData.get("reviewHandler") != null) {
                ViewUtils.setAlphaPercent((View) poiData.get("reviewHandler"), 75);
            }
        }), true);

        poiData.put("reviewHandler", button);

        if (!actionsAdded)
        {
            actionsAdded = true;
            addPeekHeight(68);
            addDivider(true);
        }
    }

    /**
     * The item's color resource sets both the text color and the background tint.
     */
    public final void bindChooserButton(Button button, BottomSheetLayoutChooserItem item) {
        button.setText(item.text);
        button.setTextColor(getResources().getColor(item.color));
        button.getBackground().mutate().setColorFilter(getResources().getColor(item.color), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(view -> {
            if (item.action != null) {
                new Handler().post(item.action);
            }
        });
    }

    public void addActionButton(String tag, int iconResId, Runnable runnable)
    {
        if (isAttachedToMainActivity())
        {
            // The result depends on call order. While the peek is still the default of 114, the
            // icon becomes the header's floating action button. Once rows have grown it, for
            // example to 199, the host gets a MORE_ACTION intent with the tag as title, the icon
            // id as resId and the runnable as its callback.
            if (defaultPeekHeight < currentPeekHeight)
            {
                Intent intent = new Intent("MORE_ACTION");
                intent.putExtra("title", tag);
                intent.putExtra("resId", iconResId);

                ((MainActivity2) getActivity()).dispatchIntentWithCallback(intent, runnable);
            }
            else
            {
                actionButtonShown = true;
                actionButton.setVisibility(View.VISIBLE);
                // Fades the button in over 200ms.
                new AnimationHelper(getContext(), actionButton, R.anim.fade_in, 200, 0);

                actionButton.setImageResource(iconResId);
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

                actionButton.setOnClickListener(view -> {
                    if (runnable != null) {
                        new Handler().post(runnable);
                    }
                });
            }
        }

    }

    /*
     * Content Setters
     * */

    public void setSubtitle3(String text)
    {
        // A null text leaves the row as it was. No colors are passed, so the subtitle keeps its
        // default colors.
        if (text == null)
            return;

        subtitle3View.setText(text);
        subtitle3View.setVisibility(View.VISIBLE);
        h3Container.setVisibility(View.VISIBLE);
    }

    /**
     * Sets only the text. The row keeps the h1 colors from the last resetViews or
     * setHeaderTextWithColor.
     */
    public void setHeaderText(String data)
    {
        if (data == null)
            return;

        h1View.setText(data);
        h1View.setVisibility(View.VISIBLE);
        h1Container.setVisibility(View.VISIBLE);
    }

    /**
     * The second id goes into the Theme member of the pair. Null data changes neither the text nor
     * the stored colors.
     */
    public void setH2TextWithColor(String data, int textColorResId, int textColorIntResId)
    {
        if (data == null)
            return;

        h2View.setText(data);
        h2View.setTextColor(getResources().getColor(textColorResId));
        h2View.setVisibility(View.VISIBLE);

        // The normal color and the theme color are stored so that applyThemeTransition and
        // onSheetState can blend between them later.
        h2ColorNormal = textColorResId;
        h2ColorTheme = textColorIntResId;

        h2Container.setVisibility(View.VISIBLE);
    }

    public void setH3TextWithColor(String data, int textColorResId, int textColorIntResId)
    {
        if (data == null)
            return;

        h3View.setText(data);
        h3View.setTextColor(getResources().getColor(textColorResId));
        h3View.setVisibility(View.VISIBLE);

        // As with h2, this pair is used later in the color blends.
        h3ColorNormal = textColorResId;
        h3ColorTheme = textColorIntResId;

        h3Container.setVisibility(View.VISIBLE);
    }

    public void setHeaderTextWithColor(String data, int textColorResId, int textColorIntResId)
    {
        if (data == null)
            return;

        h1View.setText(data);
        h1View.setTextColor(getResources().getColor(textColorResId));
        h1View.setVisibility(View.VISIBLE);

        // A null header text leaves the previous pair in place.
        h1TextColorNormal = textColorResId;
        h1TextColorTheme = textColorIntResId;

        h1Container.setVisibility(View.VISIBLE);
    }

    /**
     * The second id becomes rateColorAlt, which the theme-colored header uses for the rate text.
     */
    public void setRateText(String data, int textColorResId, int textColorIntResId)
    {
        if (data == null)
            return;

        rateView.setText(data);
        rateView.setTextColor(getResources().getColor(textColorResId));
        rateView.setVisibility(View.VISIBLE);

        rateColorNormal = textColorResId;
        rateColorAlt = textColorIntResId;

        rateContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Subtitles share a container with their header, so setting only a subtitle still shows that
     * header's row.
     */
    public void setSubtitle1(String data, int textColorResId, int textColorIntResId)
    {
        if (data == null)
            return;

        subtitle1View.setText(data);
        subtitle1View.setTextColor(getResources().getColor(textColorResId));
        subtitle1View.setVisibility(View.VISIBLE);

        sub1ColorNormal = textColorResId;
        sub1ColorTheme = textColorIntResId;

        h1Container.setVisibility(View.VISIBLE);
    }

    public void setSubtitle2(String data, int textColorResId, int textColorIntResId)
    {
        if (data == null)
            return;

        subtitle2View.setText(data);
        subtitle2View.setTextColor(getResources().getColor(textColorResId));
        subtitle2View.setVisibility(View.VISIBLE);

        sub2ColorNormal = textColorResId;
        sub2ColorTheme = textColorIntResId;

        h2Container.setVisibility(View.VISIBLE);
    }

    /**
     * Has no null guard. Any value is passed to the RatingBar, which applies its own limits.
     */
    public void setRating(float value)
    {
        ratingBar.setRating(value);
        ratingBar.setVisibility(View.VISIBLE);
        rateContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The color string goes to Color.parseColor, which throws IllegalArgumentException if it
     * cannot parse it. iconTint is not recorded here, so the sheet callbacks do not recolor this
     * icon. resetViews puts the alpha back to 1.
     */
    public void setIconTinted(Drawable drawable, String color, float alpha)
    {
        if (drawable == null)
            return;

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);

        if (color != null)
            iconView.getDrawable().mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);

        iconView.setAlpha(alpha);
    }

    public void setIconDrawableWithTint(Drawable drawable, int iconTint, int iconTintAlt)
    {
        if (drawable == null)
            return;

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);

        // The tint pair is stored only when both ids are above zero. Otherwise the values left by
        // resetViews stay in place, which are 0 unless changed since.
        if (iconTint > 0 && iconTintAlt > 0)
        {
            this.iconTint = iconTint;
            this.iconTintAlt = iconTintAlt;

            iconView.getDrawable().mutate().setColorFilter(getResources().getColor(iconTint), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void showLoading()
    {
        // INVISIBLE keeps the icon's space so the header does not shift while loading.
        iconView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading()
    {
        // Also makes the icon visible even if no drawable was set.
        progressBar.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }

    public void shareLocation()
    {
        if (isAttachedToMainActivity())
        {
            // The last argument is true when poiData holds no "poi".
            ShareHelper.shareLocation(getActivity(),
                (MapPos) poiData.get("pos"),
                (GamePoint) poiData.get("poi"),
                (String) poiData.get("title"),
                poiData.get("poi") == null);
        }
    }

    public void shareOnTelegram()
    {
        if (isAttachedToMainActivity())
        {
            // Uses the same inputs as shareLocation but goes through ShareHelper.shareToTelegram.
            ShareHelper.shareToTelegram(getActivity(),
                    (MapPos) poiData.get("pos"),
                    (GamePoint) poiData.get("poi"),
                    (String) poiData.get("title"),
                    poiData.get("poi") == null);
        }
    }

    /**
     * Passes the stored title and price list string as the "title" and "list" extras.
     */
    public final void openPriceList() {
        Intent intent = new Intent(getActivity(), MetroStationPriceActivity.class);
        intent.putExtra("title", (String) poiData.get("title"));
        intent.putExtra("list", (String) poiData.get("priceList"));

        startActivity(intent);
    }

    /**
     * Uses the same "title" and "list" extras as openPriceList, with the stored time list as the
     * list.
     */
    public final void openTimingList() {
        Intent intent = new Intent(getActivity(), MetroStationTimingActivity.class);
        intent.putExtra("title", (String) poiData.get("title"));
        intent.putExtra("list", (String) poiData.get("timeList"));

        startActivity(intent);
    }
}

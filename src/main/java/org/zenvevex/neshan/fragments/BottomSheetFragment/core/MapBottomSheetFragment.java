/*
 * Builds and drives the map's bottom sheet: a header with up to three text rows, a rating, an
 * icon, action and telegram buttons and tags; a row of up to three frequent actions; and a body of
 * separators, icon rows, text rows and custom views. Subclasses call the add and set helpers while
 * building content. The helpers that grow the body can add to the static peekHeight, and
 * reloadPeekSize sends that total to MainActivity2 through dispatchSheetAction intents, the same
 * channel used for closing, menus and the peek index. Actions read their inputs from the extras
 * map, which subclasses fill and resetViews clears. As the sheet slides or changes state, the
 * header is laid out again and its text and icon colors are blended between stored normal and
 * expanded color resources.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.adapter.ActionMenuAdapter;
import org.zenvevex.neshan.util.FontHelper;
import org.zenvevex.neshan.util.PlaceActions;
import org.zenvevex.neshan.util.DimensionUtils;
import org.zenvevex.neshan.util.AnimationRunner;
import org.zenvevex.neshan.handler.FavoriteHandler;
import org.zenvevex.neshan.handler.ActivityHandler;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.BottomSheetLayout.ValidationAction;
import org.zenvevex.neshan.model.BottomSheetLayout.SheetAction;
import org.zenvevex.neshan.model.BottomSheetLayout.ActionItem;
import org.zenvevex.neshan.model.BottomSheetLayout.StationTag;
import org.zenvevex.neshan.model.BottomSheetLayout.ColoredNotice;
import org.zenvevex.neshan.model.PanelAction;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.InteractiveScrollView;
import org.zenvevex.neshan.zurich.storage.PoiStore;
import org.zenvevex.neshan.zurich.dao.MetadataDao;
import org.zenvevex.neshan.zurich.account.UserProfile;
import com.carto.core.MapPos;

/**
 * abstract class to be extended by fragments, wishing to display contents on map's bottom sheet.
 */
public abstract class MapBottomSheetFragment extends BaseBottomSheetFragment {
    /**
     * Static, so every instance of every subclass shares one value. bindViews and resetViews set
     * it back to defaultPeekHeight, the add helpers raise it, and reloadPeekSize sends it to the
     * activity. The increments mirror the dp heights of the added views, e.g. 17 for a separator
     * (a 1dp line plus 8dp margins above and below).
     */
    public static int peekHeight; // sheet's exposed height in collapsed state
    /**
     * Also the threshold that setActionButton and onSheetSlide compare against: a peek above it
     * means body rows have raised the height.
     */
    public static int defaultPeekHeight = 114; // sheet's default exposed height in collapsed state
    /**
     * Keyed by the same string stored in each SheetAction's key; initMenuItems fills only keys
     * that are not yet present.
     */
    protected Map<String, SheetAction> menuItems; // map of predefined sheet actions
    /**
     * Cleared by resetViews; showMenu copies its entries into a new popup adapter each time the
     * menu opens.
     */
    protected List<PanelAction> actionList; // list of sheet actions, to be displayed in menu
    /**
     * Keys read by this class are poi, pos, title, number, priceList and timeList, plus
     * faveHandler and reviewHandler, which this class stores itself (the favorite button and the
     * statistics row). Values are cast where they are used, so a wrong type stored under a key
     * fails with a ClassCastException only when the action runs.
     */
    protected Map<String, Object>
            extras; // map of extra objects required by the sheet, to be used by actions
    /**
     * Once animateToExpanded has set it, onSheetSlide keeps blending in state 1 even at offsets of
     * 100 or more, and state 2 slides apply theme colors and layout; only resetViews clears it.
     */
    private boolean isExpanded = false; // set once the sheet has been dragged
    private RelativeLayout mainLayout; // main layout of the sheet
    private LinearLayout actionLayout; // layout of the action content
    private LinearLayout baseLayout; // base layout of the sheet, to add views to
    private LinearLayout tagLayout; // layout holding tags
    private RelativeLayout headerLayout, actionContainer, actionBackContainer; // nested layouts of the sheet
    private ImageButton actionButton, telegramButton, moreButton, backButton; // header buttons
    private ImageView iconView; // icon of the sheet, if any
    private LinearLayout header1Layout, header2Layout, header3Layout, rateLayout; // nested layouts for headers
    private TextView header1Text, subHeader1Text, header2Text, subHeader2Text, header3Text,
            subHeader3Text, rateText;
    private TextView titleText;
    private Button leftButton, centerButton, rightButton;
    private ProgressBar loadingBar; // loading indicator
    private RatingBar ratingBar; // rating stars if any
    private InteractiveScrollView scrollView; // custom scroll view of the sheet body
    private View shadowView;
    /**
     * Set when the matching header button is shown. Every later visibility, scale and tint change
     * to those buttons in the slide and state callbacks checks these flags, so the callbacks leave
     * a button alone unless it has been shown.
     */
    private boolean hasActionButton = false, hasTelegramButton = false;
    /**
     * Guards the one-time growth of 68 plus a 17 separator that setFrequentActions and
     * setActionBar share, so calling both, or either one twice, adds 85 to the peek once until
     * resetViews.
     */
    private boolean actionsShown = false;
    /**
     * These fields hold color resource ids, not color values; they are resolved with
     * getResources().getColor or passed to DimensionUtils.blendColors where used. The header
     * setters replace the defaults written in bindViews and resetViews.
     */
    private int header1NormalColor, header1ExpandedColor, subHeader1NormalColor,
            subHeader1ExpandedColor;
    private int header2NormalColor, header2ExpandedColor, subHeader2NormalColor,
            subHeader2ExpandedColor;
    private int header3NormalColor, header3ExpandedColor, subHeader3NormalColor,
            subHeader3ExpandedColor;
    private int rateNormalColor, rateExpandedColor;
    /**
     * Zero means no tint: the callbacks tint the icon only when both values are positive, and
     * setIconTinted stores them only in that case.
     */
    private int iconNormalTint, iconExpandedTint;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The order matters: bindViews creates the collections that resetViews clears, applyTheme
        // and setupViews need the bound views, and the listeners are attached last.
        View view = inflater.inflate(R.layout.fragment_map_detail, viewGroup, false);
        bindViews(view);
        resetViews();
        applyTheme(view);
        setupViews();
        setClickListeners();

        // Marks the sheet as open on the host activity; with any other host this step is skipped.
        if (getActivity() != null
                && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).bottomSheetClosed = false;
        }
        return view;
    }

    /**
     * close bottom sheet.
     */
    protected void closeBottomSheet() {
        // The activity carries out the close in response to this intent; with any host other than
        // MainActivity2 nothing happens.
        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).dispatchSheetAction(new Intent("CLOSE_BOTTOM_SHEET"));
        }
    }

    /**
     * Subclasses that override this should keep these listeners, since this is where the more
     * button is wired to showMenu and the back button to the peek index.
     */
    protected void setClickListeners() {
        moreButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMenu(moreButton);
                    }
                });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns the sheet to peek index 1, while resetViews selects index 0.
                setPeekActiveIndex(1);
            }
        });
        // The activity decides what a header tap does; this cast requires MainActivity2 as host.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).dispatchSheetAction(new Intent("HEADER_CLICK_HANDLER"));
            }
        });
    }

    /**
     * The index travels as an intent extra named index; the cast requires MainActivity2 as host.
     */
    private void setPeekActiveIndex(int index) {
        Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
        intent.putExtra("index", index);
        ((MainActivity2) getActivity()).dispatchSheetAction(intent);
    }

    /**
     * show list of available actions in a popup.
     */
    public void showMenu(
            View view) {
        // A new popup and adapter are built on each open, so any change to actionList since the
        // last open is shown.
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        ActionMenuAdapter adapter = new ActionMenuAdapter(getContext());
        adapter.addAll(actionList);
        popup.setAdapter(adapter);
        popup.setAnchorView(view);
        popup.setWidth(DimensionUtils.dpToPx(getContext(), 224));
        popup.setModal(true);
        popup.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Subclasses receive the adapter's item id cast to int, not the row
                        // position as such; the popup is dismissed after the handler returns.
                        onMenuItemSelected((int) id);
                        popup.dismiss();
                    }
                });
        popup.show();
    }

    /**
     * No-op by default; subclasses override it to map the selected id to one of their actions.
     */
    protected void onMenuItemSelected(int position) {
    }

    /**
     * reset the second snap height of the sheet.
     */
    protected void reloadPeekSize() {
        // Skipped when detached, since the cast and dispatch need a live MainActivity2. The
        // current static peekHeight becomes the sheet's second snap height; for example the
        // default 114 plus a frequent-action row (68) and its separator (17) sends 199.
        if (getActivity() != null && isAdded()) {
            Intent intent = new Intent("RELOAD_SECOND_SIZE");
            intent.putExtra("peek", peekHeight);
            ((MainActivity2) getActivity()).dispatchSheetAction(intent);
            unlockMap();
        }
    }

    /**
     * Runs inside onCreateView after views are bound and reset; an override that does not call
     * super drops the initBottomSheet call.
     */
    protected void setupViews() {
        initBottomSheet();
    }

    protected void applyTheme(View view) {
        // Applies the app font to every view under the inflated root. The mutate call below gives
        // the action button its own drawable state, so the theme tint does not spread to other
        // views sharing that drawable.
        FontHelper.applyFont(getActivity(), (ViewGroup) view);
        // tint the action button background with the theme color
        actionButton
                .getBackground()
                .mutate()
                .setColorFilter(
                        getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    protected void bindViews(View view) {
        // findViewById returns null for an id absent from fragment_map_detail, so every id here
        // must exist in that layout or later calls on the field throw.
        mainLayout = (RelativeLayout) view.findViewById(R.id.rlMain);
        headerLayout = (RelativeLayout) view.findViewById(R.id.rlHeader);
        actionButton = (ImageButton) view.findViewById(R.id.ibAction);
        telegramButton = (ImageButton) view.findViewById(R.id.ibTelegram);
        moreButton = (ImageButton) view.findViewById(R.id.ibMore);
        backButton = (ImageButton) view.findViewById(R.id.ibBack);
        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        loadingBar = (ProgressBar) view.findViewById(R.id.pbLoad);
        header1Layout = (LinearLayout) view.findViewById(R.id.llH1);
        header1Text = (TextView) view.findViewById(R.id.tvH1);
        subHeader1Text = (TextView) view.findViewById(R.id.tvSH1);
        header2Layout = (LinearLayout) view.findViewById(R.id.llH2);
        header2Text = (TextView) view.findViewById(R.id.tvH2);
        subHeader2Text = (TextView) view.findViewById(R.id.tvSH2);
        header3Layout = (LinearLayout) view.findViewById(R.id.llH3);
        header3Text = (TextView) view.findViewById(R.id.tvH3);
        subHeader3Text = (TextView) view.findViewById(R.id.tvSH3);
        rateLayout = (LinearLayout) view.findViewById(R.id.llRate);
        rateText = (TextView) view.findViewById(R.id.tvRate);
        ratingBar = (RatingBar) view.findViewById(R.id.rtbRate);
        scrollView = (InteractiveScrollView) view.findViewById(R.id.isvMain);
        baseLayout = (LinearLayout) view.findViewById(R.id.llBase);
        shadowView = view.findViewById(R.id.vShadow);
        tagLayout = (LinearLayout) view.findViewById(R.id.llTag);
        actionContainer = (RelativeLayout) view.findViewById(R.id.rlAction);
        actionBackContainer = (RelativeLayout) view.findViewById(R.id.rlActionBack);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        leftButton = (Button) view.findViewById(R.id.btnLeft);
        centerButton = (Button) view.findViewById(R.id.btnCenter);
        rightButton = (Button) view.findViewById(R.id.btnRight);
        actionLayout = (LinearLayout) view.findViewById(R.id.llAction);

        // initialize view properties and action containers
        peekHeight = defaultPeekHeight;
        // These defaults are repeated in resetViews; both places must change together so a newly
        // created sheet and a reset one start alike.
        header1NormalColor = R.color.text;
        header1ExpandedColor = R.color.white;
        subHeader1NormalColor = R.color.text;
        subHeader1ExpandedColor = R.color.white;
        header2NormalColor = R.color.text;
        header2ExpandedColor = R.color.white;
        subHeader2NormalColor = R.color.text;
        subHeader2ExpandedColor = R.color.white;

        header3NormalColor = R.color.text;
        header3ExpandedColor = R.color.white;
        subHeader3NormalColor = R.color.text;
        subHeader3ExpandedColor = R.color.white;

        rateNormalColor = R.color.deep_gray;
        rateExpandedColor = R.color.gray;
        iconNormalTint = 0;
        iconExpandedTint = 0;
        // The collections are created here, before initMenuItems runs and before resetViews clears
        // them, so on first creation initMenuItems sees an empty menuItems.
        menuItems = new HashMap<>();
        actionList = new ArrayList<>();
        extras = new HashMap<>();
        // Subclass overrides run here as well; entries they put before calling super win, because
        // the base version only fills absent keys.
        initMenuItems();
    }

    protected void resetViews() {
        // reset displayed views to default states
        loadingBar.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        header1Layout.setVisibility(View.GONE);
        header1Text.setVisibility(View.GONE);
        subHeader1Text.setVisibility(View.GONE);
        header2Layout.setVisibility(View.GONE);
        header2Text.setVisibility(View.GONE);
        subHeader2Text.setVisibility(View.GONE);
        header3Layout.setVisibility(View.GONE);
        header3Text.setVisibility(View.GONE);
        subHeader3Text.setVisibility(View.GONE);
        rateLayout.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        actionContainer.setVisibility(View.GONE);
        actionBackContainer.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the space of the header buttons reserved, so showing
        // them later does not shift the rest of the header.
        actionButton.setVisibility(View.INVISIBLE);
        telegramButton.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
        actionLayout.removeAllViews();
        baseLayout.removeAllViews();
        tagLayout.removeAllViews();
        // Restores any lowered alpha that setIcon may have applied.
        iconView.setAlpha(1f);
        actionList.clear();
        extras.clear();
        // With isExpanded cleared, the next slide in state 1 waits for an offset below 100 before
        // blending colors again.
        isExpanded = false;
        actionsShown = false;

        // reset view properties to their defaults
        peekHeight = defaultPeekHeight;
        header1NormalColor = R.color.text;
        header1ExpandedColor = R.color.white;
        subHeader1NormalColor = R.color.text;
        subHeader1ExpandedColor = R.color.white;
        header2NormalColor = R.color.text;
        header2ExpandedColor = R.color.white;
        subHeader2NormalColor = R.color.text;
        subHeader2ExpandedColor = R.color.white;

        header3NormalColor = R.color.text;
        header3ExpandedColor = R.color.white;
        subHeader3NormalColor = R.color.text;
        subHeader3ExpandedColor = R.color.white;

        rateNormalColor = R.color.deep_gray;
        rateExpandedColor = R.color.gray;
        iconNormalTint = 0;
        iconExpandedTint = 0;
        // Tells the activity to return to the first snap index and hide its menu; the cast
        // requires MainActivity2 as host.
        setPeekActiveIndex(0);
        ((MainActivity2) getActivity()).dispatchSheetAction(new Intent("HIDE_MENU"));
    }

    /**
     * delete a personal place from DB.
     */
    protected void showDeleteDialog() {
        UserProfile userProfile = UserProfile.getInstance(getContext());
        // Without a poi in extras the method does nothing.
        final POINode poi = ((POINode) extras.get("poi"));
        if (poi != null) {
            // Only places on layer 20000 or of the user's personal point type get the dialog; for
            // any other place no dialog appears.
            if (poi.getLayerId() == 20000 || poi.getPointType() == userProfile.getPersonalPointType()) {
                // The font is loaded from assets on each call and later set on the two dialog
                // buttons.
                Typeface tf =
                        Typeface.createFromAsset(
                                getActivity().getAssets(),
                                getResources().getString(R.string.font_path));
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.b(getResources().getString(R.string.areYouSure));
                builder.a(getResources().getString(R.string.delete));
                builder.a(
                        getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // The poi is removed from PoiStore first, then its metadata
                                    // rows by the same id. If either call throws, the rest of the
                                    // handler, including cancelling the dialog, is skipped and
                                    // only the stack trace is printed.
                                    PoiStore.getInstance(getActivity()).delete(poi.getId());
                                    MetadataDao postNotificationDoa =
                                            new MetadataDao(getActivity());
                                    postNotificationDoa.deleteByPoiId(poi.getId());
                                    dialog.cancel();
                                    // The layer reload and sheet close happen only if the fragment
                                    // is still attached when the user confirms, since the dialog
                                    // can outlive it; the reloaded layer is the same 20000 checked
                                    // above.
                                    if (getActivity() != null && isAdded()) {
                                        ((MainActivity2) getActivity())
                                                .getLayerManager().reloadLayer(20000);
                                        closeBottomSheet();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.b(
                        getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog d = builder.c();
                // The typeface goes on both buttons of the dialog the builder returned; nbutton
                // holds the positive button and pbutton the negative one.
                Button nbutton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                nbutton.setTypeface(tf);
                Button pbutton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                pbutton.setTypeface(tf);
            }
        }
    }

    /**
     * add person number to address book.
     */
    protected void addContact() {
        // Opens the contact insert screen filled with the title extra as name and the number extra
        // as phone; either is null when its key was never stored.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, (String) extras.get("title"));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, (String) extras.get("number"));
        startActivity(intent);
    }

    /**
     * call person's number.
     */
    protected void dialNumber() {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call, so
        // no call permission is involved; a failure to start it is printed and otherwise ignored.
        try {
            Intent callIntent =
                    new Intent(
                            Intent.ACTION_DIAL, Uri.parse("tel:" + (extras.get("number"))));
            startActivity(callIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * focus map on place location.
     */
    protected void focusOnPosition() {
        ((MainActivity2) getActivity())
                .moveToPosition(((MapPos) extras.get("pos")), true);
    }

    /**
     * add place to user's favorites.
     */
    protected void addToFavorites() {
        // faveHandler is stored only by addFrequentAction for an action keyed fave, so without
        // that button in the action row this does nothing; the button is passed along with the
        // poi.
        if (extras.get("faveHandler") != null) {
            FavoriteHandler.toggleFavorite(
                    getActivity(), ((POINode) extras.get("poi")), (Button) extras.get("faveHandler"));
        }
    }

    /**
     * share place location.
     */
    protected void shareLocation() {
        // The last argument is true when extras holds no poi, meaning only the position and title
        // describe the place.
        if (isMainActivityAttached()) {
            PlaceActions.share(
                    getActivity(),
                    ((MapPos) extras.get("pos")),
                    ((POINode) extras.get("poi")),
                    (String) extras.get("title"),
                    extras.get("poi") == null);
        }
    }

    /**
     * abstraction for open telegram action.
     */
    protected void openTelegram() {
        // Takes the same arguments as shareLocation but hands them to the telegram share helper.
        if (isMainActivityAttached()) {
            PlaceActions.shareOnTelegram(
                    getActivity(),
                    ((MapPos) extras.get("pos")),
                    ((POINode) extras.get("poi")),
                    (String) extras.get("title"),
                    extras.get("poi") == null);
        }
    }

    /**
     * add current location to user personal places.
     */
    protected void addPersonalPlace() {
        // pos must be in extras, otherwise getX throws. Along with the place coordinates, the
        // current map zoom, rotation and focus point are passed; 20000 is the same layer id that
        // showDeleteDialog accepts and reloads.
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        MapPos pos = ((MapPos) extras.get("pos"));
        ActivityHandler.open(
                getContext(),
                9,
                pos.getX(),
                pos.getY(),
                -1,
                20000,
                mapView.getZoom(),
                mapView.getMapRotation(),
                mapView.getFocusPos().getX(),
                mapView.getFocusPos().getY());
    }

    public InteractiveScrollView getScrollView() {
        return scrollView;
    }

    /**
     * The activity is told to show its menu and the more button becomes visible; resetViews undoes
     * both.
     */
    protected void showMenuButton() {
        ((MainActivity2) getActivity()).dispatchSheetAction(new Intent("SHOW_MENU"));
        moreButton.setVisibility(View.VISIBLE);
    }

    protected void addTag(StationTag stationTag) {
        TextView text = new TextView(getContext()); // create the tag view
        // specify backcolor and text
        text.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
        // Padding is 6dp horizontally and 2dp vertically; the 2dp value is reused below as the
        // horizontal margin between tags.
        int hPad = DimensionUtils.dpToPx(getContext(), 6);
        int vPad = DimensionUtils.dpToPx(getContext(), 2);
        text.setPadding(hPad, vPad, hPad, vPad);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        text.setText(stationTag.text);
        text.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        // mutate keeps this tag's tint from spreading to other tags that share the box_rounded
        // drawable.
        text.getBackground()
                .mutate()
                .setColorFilter(getResources().getColor(stationTag.colorRes), PorterDuff.Mode.SRC_ATOP);
        // apply width and height params for tag item
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // apply spacing
        params.setMargins(vPad, 0, vPad, 0);
        tagLayout.addView(text, params);
        // The tag row appears as soon as one tag exists; resetViews empties it.
        tagLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Null text leaves the row untouched. color and highlightColor are resource ids: color is
     * applied now and kept as the collapsed color, and highlightColor is kept as the expanded
     * color used by applyThemeColors and animateToExpanded.
     */
    protected void setHeader1(String headerText, int color, int highlightColor) {
        if (headerText != null) {
            header1Text.setText(headerText);
            header1Text.setTextColor(getResources().getColor(color));
            header1Text.setVisibility(View.VISIBLE);
            header1NormalColor = color;
            header1ExpandedColor = highlightColor;
            header1Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the text, so the colors set earlier, or the defaults, still apply.
     */
    protected void setHeader1Text(String headerText) {
        if (headerText != null) {
            header1Text.setText(headerText);
            header1Text.setVisibility(View.VISIBLE);
            header1Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The subheader shares header1Layout with header 1, so setting only the subheader still
     * reveals that row.
     */
    protected void setSubHeader1(String headerText, int color, int highlightColor) {
        if (headerText != null) {
            subHeader1Text.setText(headerText);
            subHeader1Text.setTextColor(getResources().getColor(color));
            subHeader1Text.setVisibility(View.VISIBLE);
            subHeader1NormalColor = color;
            subHeader1ExpandedColor = highlightColor;
            header1Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same behavior as setHeader1, applied to the second header row and its stored colors.
     */
    protected void setHeader2(String headerText, int color, int highlightColor) {
        if (headerText != null) {
            header2Text.setText(headerText);
            header2Text.setTextColor(getResources().getColor(color));
            header2Text.setVisibility(View.VISIBLE);
            header2NormalColor = color;
            header2ExpandedColor = highlightColor;
            header2Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same behavior as setSubHeader1, revealing header2Layout.
     */
    protected void setSubHeader2(String headerText, int color, int highlightColor) {
        if (headerText != null) {
            subHeader2Text.setText(headerText);
            subHeader2Text.setTextColor(getResources().getColor(color));
            subHeader2Text.setVisibility(View.VISIBLE);
            subHeader2NormalColor = color;
            subHeader2ExpandedColor = highlightColor;
            header2Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same behavior as setHeader1, applied to the third row.
     */
    protected void setHeader3(String headerText, int color, int highlightColor) {
        if (headerText != null) {
            header3Text.setText(headerText);
            header3Text.setTextColor(getResources().getColor(color));
            header3Text.setVisibility(View.VISIBLE);
            header3NormalColor = color;
            header3ExpandedColor = highlightColor;
            header3Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the view directly, so it returns the last text set even after resetViews has hidden
     * the row, because resetViews does not clear texts.
     */
    protected String getHeader1Text() {
        return header1Text.getText().toString();
    }

    /**
     * rateStr is shown as text next to the rating; its colors are resource ids blended like the
     * header colors.
     */
    protected void setRate(String rateStr, int color, int highlightColor) {
        if (rateStr != null) {
            rateText.setText(rateStr);
            rateText.setTextColor(getResources().getColor(color));
            rateText.setVisibility(View.VISIBLE);
            rateNormalColor = color;
            rateExpandedColor = highlightColor;
            rateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also reveals the rate row, even if setRate was never called.
     */
    protected void setRating(float rating) {
        ratingBar.setRating(rating);
        ratingBar.setVisibility(View.VISIBLE);
        rateLayout.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the icon's space, so the indicator takes its place without moving the
     * header.
     */
    protected void showLoading() {
        iconView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * color is a color string given to Color.parseColor, which throws IllegalArgumentException on
     * a value it cannot parse. A null drawable leaves the icon as it was, and the alpha stays
     * until resetViews restores 1.
     */
    protected void setIcon(Drawable drawable, String color, float alpha) {
        if (drawable != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(drawable);
            if (color != null) {
                iconView
                        .getDrawable()
                        .mutate()
                        .setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            }
            iconView.setAlpha(alpha);
        }
    }

    /**
     * Unlike setIcon, the colors are resource ids and are stored for the slide and state
     * callbacks. If either is zero or negative the icon is shown untinted and the stored tints
     * keep their earlier values.
     */
    protected void setIconTinted(Drawable drawable, int collapsedColor, int expandedColor) {
        if (drawable != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(drawable);
            if (collapsedColor > 0 && expandedColor > 0) {
                iconNormalTint = collapsedColor;
                iconExpandedTint = expandedColor;
                iconView
                        .getDrawable()
                        .mutate()
                        .setColorFilter(getResources().getColor(collapsedColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    protected ImageView getIconView() {
        return iconView;
    }

    /**
     * Where the action goes depends on call order. Once a body row has raised peekHeight above
     * defaultPeekHeight, the action is sent to the activity's more menu as a MORE_ACTION intent
     * with title and icon; otherwise it becomes the header button. Example: right after resetViews
     * (peek 114) it shows the button, but after setFrequentActions (peek 199) it goes to the menu.
     */
    protected void setActionButton(
            String title, int drawableId, final Runnable action) {
        if (isMainActivityAttached()) { // only when attached to the main activity
            if (defaultPeekHeight < peekHeight) { // current peek will be showing action in menu
                Intent intent = new Intent("MORE_ACTION");
                intent.putExtra("title", title);
                intent.putExtra("resId", drawableId);
                ((MainActivity2) getActivity()).addMoreAction(intent, action);
            } else { // current peek will be showing action button
                hasActionButton = true;
                actionButton.setVisibility(View.VISIBLE);
                new AnimationRunner(
                        getContext(), actionButton, R.anim.fade_in, 200L, 0);
                // The icon is tinted white against the theme-colored background set in applyTheme;
                // the callbacks swap these two colors as the sheet expands.
                actionButton.setImageResource(drawableId);
                actionButton
                        .getDrawable()
                        .mutate()
                        .setColorFilter(
                                getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                actionButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (action != null) {
                                    // Posting to a new Handler runs the action on a later pass of
                                    // the current thread's looper, after the click handling has
                                    // returned.
                                    new Handler().post(action);
                                }
                            }
                        });
            }
        }
    }

    protected void showTelegramButton() {
        // Setting the flag makes the slide and state callbacks start scaling and hiding this
        // button.
        hasTelegramButton = true;
        telegramButton.setVisibility(View.VISIBLE);
        new AnimationRunner(
                getContext(), telegramButton, R.anim.fade_in, 200L, 0);
        telegramButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTelegram();
                    }
                });
    }

    /**
     * show the actions, sorted by priority, in the actions area (at most three are added).
     */
    protected void setFrequentActions(List<SheetAction> actions) {
        // Sorts the caller's list in place, highest priority first.
        Collections.sort(
                actions,
                new Comparator<SheetAction>() {
                    @Override
                    public int compare(SheetAction a1, SheetAction a2) {
                        return a1.priority > a2.priority ? -1 : 1;
                    }
                });
        // Shows the action row and hides actionBackContainer, so a following flip starts from the
        // actions.
        actionBackContainer.setVisibility(View.GONE);
        actionContainer.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.VISIBLE);
        actionLayout.removeAllViews();
        // Because the list is sorted and addFrequentAction keeps at most three, only the three
        // highest priorities appear. Each one is inserted at index 0, so the highest ends up as
        // the last child. Example: priorities 40, 30, 20, 10 give children ordered 20, 30, 40, and
        // 10 is dropped.
        for (SheetAction a : actions) {
            addFrequentAction(a);
        }
        // On the first call the peek grows by 68 for the row plus 17 for the separator.
        if (!actionsShown) {
            actionsShown = true;
            increasePeekHeight(68);
            addSeparator(true);
        }
    }

    /**
     * add a frequent action layout to actions list
     */
    protected void addFrequentAction(final SheetAction action) {
        // The limit counts existing children, so calls beyond three are silently ignored;
        // setFrequentActions empties the row before it adds.
        if (actionLayout.getChildCount() < 3) {
            // Inflated without a parent; the params passed to addView below give it zero width
            // with weight 1, so the buttons split the row evenly.
            ViewGroup vg = (ViewGroup)
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_frequent_action, null);
            Button btn = (Button) vg.findViewById(R.id.btn);
            btn.setText(action.title);
            btn.setCompoundDrawablesWithIntrinsicBounds(
                    null, getResources().getDrawable(action.iconRes), null, null);
            // Index 1 is the top compound drawable set just above.
            if (action.tinted) {
                btn.getCompoundDrawables()[1]
                        .mutate()
                        .setColorFilter(
                                getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            btn.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (action.action != null) {
                                new Handler().post(action.action);
                            }
                        }
                    });
            // Keeps the favorite button where addToFavorites finds it; without this entry that
            // action does nothing.
            if ("fave".equals(action.key)) {
                extras.put("faveHandler", btn);
            }
            actionLayout.addView(
                    vg, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
    }

    /**
     * set predefined actions here. Override me, if you need this.
     */
    protected void initMenuItems() {
        // Each default is added only if its key is absent, so a subclass override can put its own
        // entry under any of these keys before calling super.
        if (isMenuItemAbsent("call")) {
            menuItems.put(
                    "call",
                    new SheetAction(
                            "\u062a\u0645\u0627\u0633",
                            R.drawable.ic_call_white_24dp,
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    dialNumber();
                                }
                            },
                            40,
                            "call"));
        }

        if (isMenuItemAbsent("near")) {
            menuItems.put(
                    "near",
                    new SheetAction(
                            "\u0627\u06cc\u0646 \u062f\u0648\u0631\u0648\u0628\u0631\u200c\u0647\u0627",
                            R.drawable.ic_track_changes_white_24dp,
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    focusOnPosition();
                                }
                            },
                            30,
                            "near"));
        }

        if (isMenuItemAbsent("personal")) {
            menuItems.put(
                    "personal",
                    new SheetAction(
                            "\u0645\u06a9\u0627\u0646 \u0634\u062e\u0635\u06cc",
                            R.drawable.ic_list_add_black_24dp,
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    addPersonalPlace();
                                }
                            },
                            27,
                            "personal"));
        }
        if (isMenuItemAbsent("telegram")) {
            menuItems.put(
                    "telegram",
                    new SheetAction(
                            "\u0627\u0634\u062a\u0631\u0627\u06a9 \u062f\u0631 \u062a\u0644\u06af\u0631\u0627\u0645",
                            R.drawable.ic_telegram_24dp,
                            false,
                            new Runnable() {
                                @Override
                                public void run() {
                                    openTelegram();
                                }
                            },
                            25,
                            "telegram"));
        }
        if (isMenuItemAbsent("fave")) {
            menuItems.put(
                    "fave",
                    new SheetAction(
                            "\u0645\u0648\u0631\u062f \u0639\u0644\u0627\u0642\u0647",
                            R.drawable.ic_list_add_black_24dp,
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    addToFavorites();
                                }
                            },
                            20,
                            "fave"));
        }
        if (isMenuItemAbsent("share")) {
            menuItems.put(
                    "share",
                    new SheetAction(
                            "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc",
                            R.drawable.ic_share_white_24dp,
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    shareLocation();
                                }
                            },
                            10,
                            "share"));
        }
        if (isMenuItemAbsent("metro_timing")) {
            menuItems.put(
                    "metro_timing",
                    new SheetAction(
                            "\u062c\u062f\u0648\u0644 \u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc",
                            R.drawable.ic_timelapse_white_24dp,
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    openMetroTiming();
                                }
                            },
                            40,
                            "metro_timing"));
        }
        if (isMenuItemAbsent("metro_price")) {
            menuItems.put(
                    "metro_price",
                    new SheetAction(
                            "\u062c\u062f\u0648\u0644 \u0647\u0632\u06cc\u0646\u0647 \u0633\u0641\u0631",
                            R.drawable.ic_account_balance_wallet_white_24dp,
                            true,
                            new Runnable() {
                                @Override
                                public void run() {
                                    openMetroPrice();
                                }
                            },
                            30,
                            "metro_price"));
        }
    }

    /**
     * open metro price activity
     */
    private void openMetroPrice() {
        // The title and priceList strings come from extras and are forwarded under the keys title
        // and list; openMetroTiming uses the same keys for timeList.
        Intent intent = new Intent(getActivity(), MetroStationPriceActivity.class);
        intent.putExtra("title", ((String) extras.get("title")));
        intent.putExtra("list", ((String) extras.get("priceList")));
        startActivity(intent);
    }

    /**
     * open metro timing activity
     */
    private void openMetroTiming() {
        // Mirrors openMetroPrice, sending the timeList string under list to the timing screen.
        Intent intent = new Intent(getActivity(), MetroStationTimingActivity.class);
        intent.putExtra("title", ((String) extras.get("title")));
        intent.putExtra("list", ((String) extras.get("timeList")));
        startActivity(intent);
    }

    /**
     * true when no action is registered under the given key.
     */
    protected boolean isMenuItemAbsent(String item) {
        // Presence is tested by a null value, so a key mapped to null also counts as absent and
        // would be replaced.
        return menuItems.get(item) == null;
    }

    protected void setActionBar(
            String title,
            String statistics,
            ValidationAction leftAction,
            ValidationAction centerAction,
            ValidationAction rightAction) {
        // statistics becomes a clickable text row in the body, and tapping it flips the action
        // area between the buttons and actionBackContainer. A null action leaves its button
        // exactly as the layout defined it.
        actionContainer.setVisibility(View.VISIBLE);
        titleText.setText(title);
        if (leftAction != null) {
            setupActionBarButton(leftButton, leftAction);
        }
        if (centerAction != null) {
            setupActionBarButton(centerButton, centerAction);
        }
        if (rightAction != null) {
            setupActionBarButton(rightButton, rightAction);
        }
        // The row is added with expand true, raising the peek by 32.
        View view =
                addTextItem(
                        new ColoredNotice(
                                statistics,
                                0,
                                0,
                                0,
                                R.color.warning,
                                R.color.white,
                                Gravity.CENTER,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        flipActionContent();
                                        // reviewHandler is read when the row is clicked, by which
                                        // time it holds this same row (stored just below), so the
                                        // row itself is animated with 75.
                                        if (extras.get("reviewHandler") != null) {
                                            DimensionUtils.animateView(
                                                    (View) extras.get("reviewHandler"), 75);
                                        }
                                    }
                                }),
                        true);
        extras.put("reviewHandler", view);
        // The same one-time growth as in setFrequentActions; from the default 114, a call here
        // alone ends at 114 + 32 + 68 + 17 = 231.
        if (!actionsShown) {
            actionsShown = true;
            increasePeekHeight(68);
            addSeparator(true);
        }
    }

    /**
     * The text color and the background tint share action.colorRes; the click runs the action
     * later through a Handler.
     */
    private void setupActionBarButton(Button button, final ValidationAction action) {
        button.setText(action.text);
        button.setTextColor(getResources().getColor(action.colorRes));
        button
                .getBackground()
                .mutate()
                .setColorFilter(getResources().getColor(action.colorRes), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (action.action != null) {
                            new Handler().post(action.action);
                        }
                    }
                });
    }

    /**
     * add separator line to sheet body.
     *
     * @param expand state, determining if peek height should be expanded to support view
     * @return separator view, so it can be customized further.
     */
    protected View addSeparator(boolean expand) {
        // The line is 1dp tall with 8dp margins above and below, which is why expand adds 17 (1 +
        // 8 + 8).
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.separator));
        // apply width and height params for line item
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(getContext(), 1));
        // apply margins
        params.setMargins(
                DimensionUtils.dpToPx(getContext(), 32),
                DimensionUtils.dpToPx(getContext(), 8),
                DimensionUtils.dpToPx(getContext(), 32),
                DimensionUtils.dpToPx(getContext(), 8));
        // add line to parent
        baseLayout.addView(line, params);
        if (expand) {
            increasePeekHeight(17);
        }
        return line;
    }

    /**
     * add row of action items (icon plus title).
     *
     * @param item   Object representing action item
     * @param expand state, determining if peek height should be expanded to support view
     * @return item view, so it can be customized further.
     */
    protected View addItem(final ActionItem item, boolean expand) {
        TextView button = new TextView(getContext()); // create the button
        // Borrows the theme's selectableItemBackground for touch feedback; the TypedArray is
        // recycled once the resource id has been read.
        int[] attributes = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attributes);
        button.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();
        button.setText(item.text);
        button.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        // Text is right-aligned, the icon sits on the right (compound index 2, tinted below), and
        // 48dp of padding stays to its right.
        button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setTextColor(getResources().getColor(R.color.text));
        button.setCompoundDrawablePadding(DimensionUtils.dpToPx(getContext(), 12));
        button.setPadding(0, 0, DimensionUtils.dpToPx(getContext(), 48), 0);
        button.setCompoundDrawablesWithIntrinsicBounds(
                null, null, getResources().getDrawable(item.iconRes), null);
        button
                .getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.action != null) {
                            new Handler().post(item.action);
                        }
                    }
                });
        // apply width and height params for button item
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(getContext(), 32));
        // add item to parent
        baseLayout.addView(button, params);
        if (expand) {
            // 32 matches the fixed 32dp row height set in the params above.
            increasePeekHeight(32);
        }
        return button;
    }

    /**
     * add row of text items (just text).
     *
     * @param notice Object representing text item
     * @param expand state, determining if peek height should be expanded to support view
     * @return text item view, so it can be customized further.
     */
    protected View addTextItem(final ColoredNotice notice, boolean expand) {
        TextView button = new TextView(getContext()); // create the button
        int[] attributes = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attributes);
        button.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();
        button.setText(notice.text);
        button.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
        if (notice.drawableRes > 0) {
            // drawablePosition indexes the compound drawables in left, top, right, bottom order;
            // values outside 1 to 3 add no drawable.
            if (notice.drawablePosition > 0 && notice.drawablePosition < 4) {
                int idx = notice.drawablePosition;
                Drawable d = getResources().getDrawable(notice.drawableRes);
                switch (idx) {
                    case 0:
                        button.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        break;
                    case 1:
                        button.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                        break;
                    case 2:
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        break;
                    case 3:
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, d);
                        break;
                }
                // tintColor is applied as a color value, not a resource id, unlike textColorRes
                // below.
                button
                        .getCompoundDrawables()[idx]
                        .mutate()
                        .setColorFilter(notice.tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // A positive backgroundRes replaces the selectable background set above, while zero keeps
        // it.
        if (notice.backgroundRes > 0) {
            button.setBackgroundResource(notice.backgroundRes);
        }
        if (notice.textColorRes > 0) {
            button.setTextColor(getResources().getColor(notice.textColorRes));
        }
        // Without a positive gravity the TextView keeps its default alignment.
        if (notice.gravity > 0) {
            button.setGravity(notice.gravity);
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notice.action != null) {
                            new Handler().post(notice.action);
                        }
                    }
                });
        // apply width and height params for button item
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(getContext(), 32));
        // add item to parent
        baseLayout.addView(button, params);
        // 32 matches this row's fixed 32dp height, the same as in addItem.
        if (expand) {
            increasePeekHeight(32);
        }
        return button;
    }

    /**
     * add row of custom view.
     *
     * @param view custom view to add
     * @return view, so it can be customized further.
     */
    protected View addCustomView(View view) {
        // add item to parent
        baseLayout.addView(view);
        // The peek is not raised here; callers must add the view's height with increasePeekHeight
        // themselves.
        return view;
    }

    /**
     * add row of custom view using specific params.
     *
     * @param view   custom view to add
     * @param params layout params to be applied to view
     * @return view, so it can be customized further.
     */
    protected View addCustomViewWithParams(View view, LinearLayout.LayoutParams params) {
        // add item to parent
        baseLayout.addView(view, params);
        // As with addCustomView, the caller accounts for the peek height.
        return view;
    }

    /**
     * abstraction for increasing peekHeight with a predefined amount, after views are added to
     * sheet.
     */
    protected void increasePeekHeight(int unit) {
        // Only changes the static value; the sheet's snap height follows once reloadPeekSize sends
        // it.
        peekHeight += unit;
    }

    /**
     * flip action layout to display stats.
     */
    protected void flipActionContent() {
        // actionBackContainer starts as the front and actionLayout as the back. While
        // actionBackContainer is hidden, reverse swaps them and flips the turn direction, so the
        // flip hides the actions and reveals actionBackContainer; otherwise it flips back to the
        // actions.
        FlipAnimation rotation = new FlipAnimation(actionBackContainer, actionLayout);
        if (this.actionBackContainer.getVisibility() == View.GONE) {
            rotation.reverse();
        }
        // The animation runs on the shared parent so both faces turn together; the visibility swap
        // happens halfway inside applyTransformation.
        actionContainer.startAnimation(rotation);
    }

    @Override
    public void onSheetCollapsed() {
        // Collapsed layout: a 56dp header with no padding, opaque more and back buttons, a 24dp
        // icon, header buttons gone at scale 0 and no shadow. These are the end values that
        // applyScrollOffset interpolates toward.
        headerLayout.getLayoutParams().height = DimensionUtils.dpToPx(getActivity(), 56);
        headerLayout.requestLayout();
        headerLayout.setPadding(0, 0, 0, 0);
        mainLayout.setPadding(0, 0, 0, 0);
        moreButton.setAlpha(1f);
        backButton.setAlpha(1f);
        iconView.getLayoutParams().height = DimensionUtils.dpToPx(getActivity(), 24);
        iconView.getLayoutParams().width = DimensionUtils.dpToPx(getActivity(), 24);
        iconView.requestLayout();
        if (hasActionButton) {
            actionButton.setVisibility(View.GONE);
            actionButton.setScaleX(0);
            actionButton.setScaleY(0);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.GONE);
            telegramButton.setScaleX(0);
            telegramButton.setScaleY(0);
        }
        shadowView.getLayoutParams().height = 0;
        shadowView.requestLayout();
        // The collapsed header also uses the theme background and the expanded text colors.
        applyThemeColors();
    }

    @Override
    public void onSheetStateChanged(int newState) {
        // These expanded values (88dp header, -52dp side padding, 23dp top padding, 18dp rate row,
        // 48dp icon, 3dp shadow) are the ones applyScrollOffset interpolates from, so a change
        // here must be made there too.
        headerLayout.getLayoutParams().height = DimensionUtils.dpToPx(getActivity(), 88);
        headerLayout.requestLayout();
        headerLayout.setPadding(
                DimensionUtils.dpToPx(getActivity(), -52), 0, DimensionUtils.dpToPx(getActivity(), -52), 0);
        mainLayout.setPadding(0, DimensionUtils.dpToPx(getActivity(), 23), 0, 0);
        moreButton.setAlpha(0f);
        backButton.setAlpha(0f);
        rateLayout.getLayoutParams().height = DimensionUtils.dpToPx(getActivity(), 18);
        iconView.getLayoutParams().height = DimensionUtils.dpToPx(getActivity(), 48);
        iconView.getLayoutParams().width = DimensionUtils.dpToPx(getActivity(), 48);
        iconView.requestLayout();
        if (hasActionButton) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setScaleX(1);
            actionButton.setScaleY(1);
        }
        if (hasTelegramButton) {
            telegramButton.setVisibility(View.VISIBLE);
            telegramButton.setScaleX(1);
            telegramButton.setScaleY(1);
        }
        tagLayout.setAlpha(1);
        shadowView.getLayoutParams().height = DimensionUtils.dpToPx(getActivity(), 3);
        shadowView.requestLayout();

        // State 0 restores the white header, white-on-theme action button and normal colors; state
        // 1 applies theme colors; other states change only the layout above.
        if (newState == 0) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.white));
            if (hasActionButton) {
                actionButton
                        .getDrawable()
                        .mutate()
                        .setColorFilter(
                                getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                actionButton
                        .getBackground()
                        .mutate()
                        .setColorFilter(
                                getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            if (iconNormalTint > 0 && iconExpandedTint > 0) {
                iconView.setColorFilter(
                        getResources().getColor(iconNormalTint), PorterDuff.Mode.SRC_ATOP);
            }
            header1Text.setTextColor(getResources().getColor(header1NormalColor));
            subHeader1Text.setTextColor(getResources().getColor(subHeader1NormalColor));
            header2Text.setTextColor(getResources().getColor(header2NormalColor));
            subHeader2Text.setTextColor(getResources().getColor(subHeader2NormalColor));
            header3Text.setTextColor(getResources().getColor(header3NormalColor));
            subHeader3Text.setTextColor(getResources().getColor(subHeader3NormalColor));
            rateText.setTextColor(getResources().getColor(rateNormalColor));
        } else if (newState == 1) {
            applyThemeColors();
        }
    }

    @Override
    public void onSheetSlide(int newState, int offset) {
        // applyScrollOffset treats offset as 0 to 100, e.g. button alpha is offset / 100. In state
        // 1 colors blend once offset drops below 100 or after the first blend; layout follows only
        // while the peek is the default, and with a grown peek only colors blend. In state 2 after
        // expansion, theme colors and layout follow. Any other combination does nothing.
        if (newState == 1
                && (isExpanded || offset < 100)
                && peekHeight == defaultPeekHeight) {
            animateToExpanded(offset);
            applyScrollOffset(offset);
        } else if (newState == 1 && (isExpanded || offset < 100)) {
            animateToExpanded(offset);
        } else if (newState == 2 && isExpanded) {
            applyThemeColors();
            applyScrollOffset(offset);
        }
    }

    /**
     * Full theme look: a theme-colored header, the action button's icon and background colors
     * swapped, the expanded icon tint and the expanded text colors.
     */
    private void applyThemeColors() {
        headerLayout.setBackgroundColor(
                getResources().getColor(R.color.theme_color));
        if (hasActionButton) {
            actionButton
                    .getDrawable()
                    .mutate()
                    .setColorFilter(
                            getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            actionButton
                    .getBackground()
                    .mutate()
                    .setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        if (iconNormalTint > 0 && iconExpandedTint > 0) {
            iconView.setColorFilter(
                    getResources().getColor(iconExpandedTint), PorterDuff.Mode.SRC_ATOP);
        }
        header1Text.setTextColor(getResources().getColor(header1ExpandedColor));
        subHeader1Text.setTextColor(getResources().getColor(subHeader1ExpandedColor));
        header2Text.setTextColor(getResources().getColor(header2ExpandedColor));
        subHeader2Text.setTextColor(getResources().getColor(subHeader2ExpandedColor));
        header3Text.setTextColor(getResources().getColor(header3ExpandedColor));
        subHeader3Text.setTextColor(getResources().getColor(subHeader3ExpandedColor));
        rateText.setTextColor(getResources().getColor(rateExpandedColor));
    }

    /**
     * Each size moves between its expanded value (first argument, as in onSheetStateChanged) and
     * its collapsed value (second, as in onSheetCollapsed).
     */
    private void applyScrollOffset(int offset) {
        // interpolate header sizes and paddings by the scroll offset
        headerLayout
                .getLayoutParams()
                .height =
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), 88),
                        DimensionUtils.dpToPx(getActivity(), 56),
                        offset);
        headerLayout.requestLayout();
        headerLayout.setPadding(
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), -52),
                        0,
                        offset),
                0,
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), -52),
                        0,
                        offset),
                0);
        mainLayout.setPadding(
                0,
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), 23),
                        0,
                        offset),
                0,
                0);
        // For example, offset 50 makes the more and back buttons half transparent.
        moreButton.setAlpha((float) offset / 100);
        backButton.setAlpha((float) offset / 100);
        rateLayout.getLayoutParams().height =
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), 18),
                        0,
                        offset);
        iconView
                .getLayoutParams()
                .height =
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), 48),
                        DimensionUtils.dpToPx(getActivity(), 24),
                        offset);
        iconView
                .getLayoutParams()
                .width =
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), 48),
                        DimensionUtils.dpToPx(getActivity(), 24),
                        offset);
        iconView.requestLayout();
        if (hasActionButton) {
            // Past offset 10 the header buttons and tags are removed from layout; at 10 or below
            // they show.
            if (offset > 10) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
            }
        }
        if (hasTelegramButton) {
            if (offset > 10) {
                telegramButton.setVisibility(View.GONE);
            } else {
                telegramButton.setVisibility(View.VISIBLE);
            }
        }
        if (offset > 10) {
            tagLayout.setVisibility(View.GONE);
        } else {
            tagLayout.setVisibility(View.VISIBLE);
        }
        shadowView.getLayoutParams().height =
                DimensionUtils.interpolate(
                        DimensionUtils.dpToPx(getActivity(), 3),
                        0,
                        offset);
        shadowView.requestLayout();
        if (hasActionButton) {
            // Maps offsets 0 to 10 onto scale 1 to 0: offset 4 gives 96 / 10 - 9 = 0.6 and offset
            // 10 gives 0. Outside that band the value leaves 0 to 1 and the last scale is kept.
            // Tag alpha follows the same value.
            float scale = (float) (100 - offset) / 10 - 9;
            if (scale >= 0 && scale <= 1) {
                actionButton.setScaleX(scale);
                actionButton.setScaleY(scale);
                tagLayout.setAlpha(scale);
            }
        }
        if (hasTelegramButton) {
            float scale = (float) (100 - offset) / 10 - 9;
            if (scale >= 0 && scale <= 1) {
                telegramButton.setScaleX(scale);
                telegramButton.setScaleY(scale);
                tagLayout.setAlpha(scale);
            }
        }
    }

    private void animateToExpanded(int offset) {
        // Recorded before blending, so later slides keep blending even at offsets of 100 or more.
        isExpanded = true;
        // The header moves between white and the theme color by offset, while the action button's
        // icon and background blend the opposite ways, ending as in applyThemeColors.
        headerLayout.setBackgroundColor(
                DimensionUtils.blendColors(
                        getContext(), R.color.white, R.color.theme_color, offset));
        if (hasActionButton) {
            actionButton
                    .getDrawable()
                    .mutate()
                    .setColorFilter(
                            DimensionUtils.blendColors(
                                    getContext(),
                                    R.color.white,
                                    R.color.theme_color,
                                    offset),
                            PorterDuff.Mode.SRC_ATOP);
            actionButton
                    .getBackground()
                    .mutate()
                    .setColorFilter(
                            DimensionUtils.blendColors(
                                    getContext(),
                                    R.color.theme_color,
                                    R.color.white,
                                    offset),
                            PorterDuff.Mode.SRC_ATOP);
            // Scales are reset to 1 here because with a grown peek applyScrollOffset does not run
            // in this path to set them.
            actionButton.setScaleX(1);
            actionButton.setScaleY(1);
        }
        if (hasTelegramButton) {
            telegramButton.setScaleX(1);
            telegramButton.setScaleY(1);
        }
        tagLayout.setAlpha(1);
        if (iconNormalTint > 0 && iconExpandedTint > 0) {
            iconView.setColorFilter(
                    DimensionUtils.blendColors(
                            getContext(),
                            iconNormalTint,
                            iconExpandedTint,
                            offset),
                    PorterDuff.Mode.SRC_ATOP);
        }
        // Each text blends from its stored normal color resource to its expanded one.
        header1Text.setTextColor(
                DimensionUtils.blendColors(
                        getContext(),
                        header1NormalColor,
                        header1ExpandedColor,
                        offset));
        subHeader1Text.setTextColor(
                DimensionUtils.blendColors(
                        getContext(),
                        subHeader1NormalColor,
                        subHeader1ExpandedColor,
                        offset));
        header2Text.setTextColor(
                DimensionUtils.blendColors(
                        getContext(),
                        header2NormalColor,
                        header2ExpandedColor,
                        offset));
        subHeader2Text.setTextColor(
                DimensionUtils.blendColors(
                        getContext(),
                        subHeader2NormalColor,
                        subHeader2ExpandedColor,
                        offset));
        header3Text.setTextColor(
                DimensionUtils.blendColors(
                        getContext(),
                        header3NormalColor,
                        header3ExpandedColor,
                        offset));
        subHeader3Text.setTextColor(
                DimensionUtils.blendColors(
                        getContext(),
                        subHeader3NormalColor,
                        subHeader3ExpandedColor,
                        offset));
        rateText.setTextColor(
                DimensionUtils.blendColors(
                        getContext(), rateNormalColor, rateExpandedColor, offset));
    }

    /**
     * Turns a view about its horizontal center line through 180 degrees over 700ms, switching
     * which of two views is visible at the midpoint so the second appears as the back face.
     */
    private class FlipAnimation extends Animation {
        private View frontView;
        private View backView;
        /**
         * true negates the angle; reverse sets it false, so the two directions turn opposite ways.
         */
        private boolean isReversed = true;
        private Camera camera;
        private float centerX;
        private float centerY;

        public FlipAnimation(View frontView, View backView) {
            this.frontView = frontView;
            this.backView = backView;

            this.setDuration(700);
            // The final frame is already at 0 degrees, so dropping the transform after the end
            // changes nothing visible.
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Swaps the two views and the turn direction; it must be called before the animation
         * starts.
         */
        public void reverse() {
            isReversed = false;
            View switchView = backView;
            backView = frontView;
            frontView = switchView;
        }

        @Override
        public void initialize(
                int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The pivot is the view's center; integer division drops half a pixel on odd sizes.
            centerX = width / 2;
            centerY = height / 2;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // The radians are converted straight back, so degrees equals 180 times
            // interpolatedTime.
            final double radians = java.lang.Math.PI * interpolatedTime;
            float degrees = (float) (180.0 * radians / java.lang.Math.PI);
            // swap the visible view halfway through the flip
            if (interpolatedTime >= 0.5f) {
                // Example: time 0.25 gives 45 degrees; time 0.75 gives 135 - 180 = -45, so the
                // back view starts tilted and is flat again at time 1. The visibility swap repeats
                // on every frame past the midpoint.
                degrees -= 180.f;
                frontView.setVisibility(View.GONE);
                backView.setVisibility(View.VISIBLE);
            }
            if (isReversed) degrees = -degrees;

            final Matrix matrix = transformation.getMatrix();
            // Camera rotateX tilts in 3D about the origin; restore undoes the rotation so each
            // frame starts from zero.
            camera.save();
            camera.rotateX(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            // The pre- and post-translation move the rotation pivot from the origin to the view's
            // center.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}

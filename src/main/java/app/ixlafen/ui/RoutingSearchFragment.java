/*
 * Runs a place-search panel for routing: a text field whose edits are debounced into background
 * searches, a default screen built from saved search history, personal points and action buttons,
 * and a list of results for the user to pick from. Every screen change goes through
 * setSearchState, which calls one show method, and each show method passes its wanted views to
 * setVisibleViews, which hides every other registered view. An edit schedules runSearch 500 ms
 * later, runSearch starts a SearchTask whose published points become rows, and a finished task
 * starts another when the text or filters changed meanwhile. Picking a history row, result or
 * personal point ends in selectPoi, which sends a SELECT_POI intent to the hosting activity. The
 * flags read from the arguments in initListeners decide which parts the default screen shows.
 */
package app.ixlafen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.carto.core.MapPos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.navigation.args.BaseTrackedScreen;
import app.core.AppUtils;
import app.core.SearchCache;
import app.routing.model.MapPoint;
import app.routing.model.PointCache;
import app.map.TypefaceHelper;
import app.map.GeoUtils;
import app.map.StringUtils;
import app.map.ViewUtils;
import app.map.AnimationHelper;
import app.map.ImageUtils;
import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;
import app.data.PointDao;
import app.search2.PointSearcher;

import androidx.collection.LruCache;

import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SavedRouteActivity;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.InteractiveScrollView;

/**
 * The view fields stay null until inflateView has run, and initViews, initData and initListeners
 * all use them.
 */
public class RoutingSearchFragment extends BaseTrackedScreen {
    /**
     * One-shot permission to force the soft keyboard open; the first focused open or resume uses
     * it up and onPause re-arms it, so the keyboard is forced at most once per visible period.
     */
    public boolean keyboardRequested = true;
    public LinearLayout baseLayout;
    public View bodyView;
    public View historyHeaderView, moreActionView;
    public TextView moreLabel;
    public Button searchButton;
    public Button myLocationButton;
    public Button chooseOnMapButton;
    public Button storeRouteButton;
    public TextView historyTitle;
    public ImageButton closeSearchButton;
    public ImageButton clearHistoryButton;
    public LinearLayout historyLayout;
    public TextView searchHelpView;
    public TextView searchingText;
    public LinearLayout searchResultsLayout;
    public View additionalOptionView;
    public InteractiveScrollView mainScrollView;

    public EditText searchEditText;
    public ImageButton clearSearchButton;
    public ImageButton speechButton;
    public TextView roadFilter;
    public TextView pointFilter;
    public TextView busesFilter;
    public ProgressBar searchProgress;
    public View searchFieldView;
    public View noDataView;

    /**
     * Holds only a task started by a finished search's re-run; the first task for each query is
     * started without being stored here.
     */
    public AsyncTask searchTask;
    /**
     * All but myLocationHidden are read from the fragment arguments in initListeners;
     * myLocationHidden is set by showMyLocationButton and hideMyLocationButton.
     */
    public boolean showSearchBar, showStoreRoute, loadPersonalPoint, showAdditionalOption, showChooseOnMap, loadHistory, showMyLocation, myLocationHidden, openSpeechCommand;
    public String searchHint, searchButtonText;
    public int animTime;
    /**
     * Debounce timer, replaced on every edit; being non-null also marks that the user has typed,
     * which onPreExecute and onPostExecute check before changing the result UI.
     */
    public Timer searchTimer;
    /**
     * Set when a filter toggles, so a search that finishes after the toggle runs again even with
     * unchanged text; cleared whenever runSearch or a re-run starts a new task.
     */
    public boolean searchDirty = false;
    /**
     * True while a SearchTask runs: runSearch then does nothing and the clear button keeps the
     * text, and onPostExecute resets it unless it starts a re-run, whose own onPreExecute sets it
     * again.
     */
    public boolean searchSuppressed = false;
    /**
     * Shorter trimmed text shows the search help instead, so "ab" shows help and "abc" starts a
     * search.
     */
    public int minSearchLength = 3;
    public boolean pointFilterEnabled = true;
    public boolean roadFilterEnabled = true;
    public boolean busFilterEnabled = true;
    /**
     * Memory cache of decoded icons keyed by icon type; the default size measure counts each entry
     * as 1, so at most 50 icons are kept.
     */
    public LruCache<String, BitmapDrawable> iconCache = new LruCache<>(50);
    /**
     * Blocks the personal points header from toggling again until animTime has passed after a
     * toggle.
     */
    public boolean personalToggleBusy = false;
    /**
     * Results past the first 15 rows wait in pendingResults; the flag turns true only in
     * onPostExecute, and the rows are appended when the scroll view reaches its bottom.
     */
    public boolean hasPendingResults = false;
    public List<PointCache> pendingResults;
    /**
     * Last state given to setSearchState while the fragment was ready.
     */
    public SearchState searchState;
    /**
     * Every view setVisibleViews may hide; views outside this list are only ever made visible by
     * it.
     */
    public ArrayList<View> allViews;
    /**
     * True while the search field is open on a screen without the permanent search bar.
     */
    public boolean searchOpen;

    /**
     * BeforeSearch means text shorter than minSearchLength, Searching a task in flight before its
     * first row, Search rows on screen.
     */
    public enum SearchState {Default, Search, BeforeSearch, Searching}

    /**
     * Back handling: returns false when it consumed the press. A non-empty query is cleared first,
     * then, with no permanent bar, an open field is closed; only when neither applies may
     * navigation go ahead.
     */
    @Override
    public boolean canNavigate() {
        if (searchEditText != null && StringUtils.isNotEmpty(searchEditText.getText().toString())) {
            clearSearchButton.setVisibility(View.GONE);
            // Clearing the text fires the TextWatcher, which schedules a new timer; cancelling
            // right after keeps a search from running on the empty text.
            searchEditText.setText("");
            if (searchTimer != null) searchTimer.cancel();
            setSearchState(SearchState.Default);
            return false;
        }
        // isShown also needs every ancestor visible, so a collapsed or hidden field lets the press
        // through.
        if (!showSearchBar && searchFieldView != null && searchFieldView.isShown()) {
            ((MainActivity2) getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));

            // The buttons reappear while the field collapses; the state returns to Default only in
            // the collapse callback, after the animation.
            ViewUtils.expand(searchButton, animTime);
            if (showStoreRoute) ViewUtils.expand(storeRouteButton, animTime);

            ViewUtils.collapse(searchFieldView, animTime, () -> {
                searchOpen = false;
                setSearchState(SearchState.Default);
            });
            return false;
        } else return true;
    }

    /**
     * Closes the search field of a screen without the permanent bar: hides the keyboard, brings
     * back the search and store buttons, and clears the query once the field has collapsed.
     */
    public void hideAdditionalOption() {

        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
        ViewUtils.expand(searchButton, animTime);
        if (showStoreRoute) ViewUtils.expand(storeRouteButton, animTime);
        ViewUtils.collapse(searchFieldView, animTime, () -> {
            clearSearchButton.setVisibility(View.GONE);
            // The watcher schedules a search on this setText, so the timer is cancelled straight
            // after.
            searchEditText.setText("");
            if (searchTimer != null) searchTimer.cancel();
            searchOpen = false;
            setSearchState(SearchState.Default);
        });
    }

    /**
     * Called at the end of inflateView, after every field has been found; called earlier it would
     * store nulls that setVisibleViews would then dereference.
     */
    public final void registerViews() {
        allViews = new ArrayList<>();
        allViews.add(historyHeaderView);
        allViews.add(historyLayout);
        allViews.add(searchHelpView);
        allViews.add(searchingText);
        allViews.add(searchResultsLayout);
        allViews.add(noDataView);
        allViews.add(searchProgress);
        allViews.add(searchFieldView);
        allViews.add(moreActionView);
        allViews.add(searchButton);
        allViews.add(myLocationButton);
    }

    /**
     * BeforeSearch screen: only the field and the help text stay visible.
     */
    public final void showSearchHelp() {
        setVisibleViews(searchFieldView, searchHelpView);
    }

    /**
     * Collects the views of the Default state from the argument flags and starts staggered entry
     * animations for parts not yet on screen; ii carries the start delay for the next part.
     */
    public final void showDefaultState() {
        int anim;
        List<View> visibleViews = new ArrayList<>();
        int ii = 250;


        // With the permanent bar and the field not yet shown, the field animates and ii becomes
        // 350, so the action panel starts at 350 ms and the history body at 450 ms; without the
        // bar ii stays 250, giving 250 and 350.
        if (showSearchBar || searchOpen) {
            visibleViews.add(searchFieldView);
            ii = 250;
            if (!searchFieldView.isShown()) {
                if (showSearchBar) {
                    anim = 350;
                    new AnimationHelper(getContext(), searchFieldView, R.anim.routing_main_items, anim, 250).startAnimation();
                    ii = anim;
                } else if (searchOpen)
                    ViewUtils.expandToHeight(searchFieldView, animTime, ViewUtils.dpToPx(getContext(), 56));
            }
        }
        // The action panel shows whenever the bar is hidden, since it then holds the search
        // button, or when any action flag is on.
        if (!showSearchBar || showChooseOnMap || showMyLocation || loadPersonalPoint || showStoreRoute) {
            visibleViews.add(moreActionView);
            if (!moreActionView.isShown()) {
                anim = 350;
                new AnimationHelper(getContext(), moreActionView, R.anim.routing_main_items, anim, ii).startAnimation();
                ii += 100;
            }
            // The search button stands in for the field only while the field is closed on a screen
            // without the permanent bar.
            if ((!showSearchBar && !searchOpen)) {
                if (!searchButton.isShown()) {
                    ViewUtils.expand(searchButton, animTime);
                }
                visibleViews.add(searchButton);
            }

            if (showChooseOnMap) visibleViews.add(chooseOnMapButton);
            if (showStoreRoute) visibleViews.add(storeRouteButton);
            if (showMyLocation && !myLocationHidden) visibleViews.add(myLocationButton);
            // baseLayout holds the personal points section; PersonalPointsTask hides it when there
            // are no points.
            if (loadPersonalPoint) visibleViews.add(baseLayout);
        }
        // Every Default transition rebuilds all history rows, and on first use seeds the preset
        // points.
        if (loadHistory) {
            if (!historyLayout.isShown()) {
                anim = 350;
                new AnimationHelper(getContext(), bodyView, R.anim.routing_main_items, anim, ii).startAnimation();
            }

            visibleViews.add(historyHeaderView);
            visibleViews.add(historyLayout);
            // noDataView is added only when the history is empty and the state is Default.
            if (!populateHistory()) visibleViews.add(noDataView);
        }

        // additionalOptionView is not in allViews, so once shown it stays visible through later
        // state changes.
        if (showAdditionalOption) {
            if (!additionalOptionView.isShown()) {
                new AnimationHelper(getContext(), additionalOptionView, R.anim.down_to_100, 300, 0).startAnimation();
            }
            additionalOptionView.setVisibility(View.VISIBLE);
        }
        setVisibleViews(visibleViews.toArray(new View[visibleViews.size()]));
    }


    /**
     * Rebuilds the history list from SearchCache and returns false only when it is empty while the
     * state is Default, which tells showDefaultState to add noDataView. Distances use the map
     * fragment's last position when the activity and map fragment are available.
     */
    public boolean populateHistory() {

        // Seeding before the read lets the preset points appear on the very first Default screen.
        seedFirstRunRoutes();
        final List<PointCache> searches = SearchCache.getInstance(getContext()).getCachedSearches();
        historyLayout.removeAllViews();
        historyLayout.setVisibility(View.VISIBLE);
        MapPos myPose = null;
        if (isReady() &&
                ((MainActivity2) getActivity()).getFloatMapFragment() != null &&
                ((MainActivity2) getActivity()).getFloatMapFragment().getLastPosition() != null) {
            myPose = ((MainActivity2) getActivity()).getFloatMapFragment().getLastPosition();
        }

        ViewGroup dataRow;

        for (final PointCache gamePoint : searches) {
            // Bus lines get no distance; other entries keep whatever distance they already carry
            // when no position is known.
            if (myPose != null && !gamePoint.isBusLine()) {
                MapPos currLoc = new MapPos(gamePoint.getX(), gamePoint.getY());
                gamePoint.setDistance(GeoUtils.haversineDistance(myPose, currLoc));
            }
            dataRow = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
            TypefaceHelper.applyFontsToViews(getContext(), dataRow);
            final TextView tv = (TextView) dataRow.findViewById(R.id.tv);
            final TextView tv2 = (TextView) dataRow.findViewById(R.id.tv2);
            final TextView tvd = (TextView) dataRow.findViewById(R.id.tvDistance);
            final TextView tvTransparentWarning = (TextView) dataRow.findViewById(R.id.tvTransparentWarning);
            ImageView iv = (ImageView) dataRow.findViewById(R.id.iv);
            if (StringUtils.isNotEmpty(gamePoint.getDetail())) {
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(gamePoint.getDetail());
            }
            tv.setText(gamePoint.getTitle());

            if (gamePoint.isTransparent())
                tvTransparentWarning.setVisibility(View.VISIBLE);


            // A negative distance leaves the label hidden.
            if (gamePoint.getDistance() >= 0) {
                tvd.setVisibility(View.VISIBLE);
                tvd.setText(StringUtils.formatDistance(gamePoint.getDistance()));
            }

            // An icon that fails to load leaves the row's default image.
            if (gamePoint.getIcon() != null)
                try {
                    iv.setImageDrawable(loadIcon(gamePoint.getIcon()));
                } catch (IOException e) {
                    e.printStackTrace();
                }


            dataRow.setTag(gamePoint);
            dataRow.setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is saved through saveSearch before it is selected; a save failure
                    // is only logged and does not stop the selection.
                    if (view.getTag() != null && view.getTag() instanceof PointCache) {
                        final PointCache gp = (PointCache) view.getTag();
                        try {
                            SearchCache.getInstance(getContext()).saveSearch(gp);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        selectPoi(gp);
                    }
                }
            });
            historyLayout.addView(dataRow);
        }
        // The clear button is enabled and tinted only while there is history to clear.
        if (searches.size() > 0) {
            clearHistoryButton.setEnabled(true);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearHistoryButton.setEnabled(false);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color_holo_light), PorterDuff.Mode.SRC_ATOP);

            // From setSearchState the state is already Default here; from the clear-history button
            // it may be another state, and then an empty list returns true without showing
            // noDataView.
            if (searchState == SearchState.Default) {
                noDataView.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }


    public void showSearchState() {
        setVisibleViews(searchFieldView, searchResultsLayout);
    }

    public final void showSearchingState() {
        setVisibleViews(searchFieldView, searchingText);
    }


    /**
     * myLocationHidden persists, and later Default rebuilds leave the button out while it is set.
     */
    public void showMyLocationButton() {
        myLocationHidden = false;
        if (myLocationButton != null) myLocationButton.setVisibility(View.VISIBLE);
    }

    public void hideMyLocationButton() {
        myLocationHidden = true;
        if (myLocationButton != null) myLocationButton.setVisibility(View.GONE);
    }

    /**
     * Common end of every pick: calls the map fragment's clearPoiLayer and clearSearchResult,
     * hides the keyboard, sends the chosen point to the activity in a SELECT_POI intent and
     * replays the panel animations. On screens without the permanent bar it also closes the search
     * and resets to Default.
     */
    public final void selectPoi(PointCache gamePoint) {
        String.valueOf(gamePoint);
        ((MainActivity2) getActivity()).getFloatMapFragment().clearPoiLayer();
        ((MainActivity2) getActivity()).getFloatMapFragment().clearSearchResult();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        Intent intent = new Intent();
        intent.setAction("SELECT_POI");
        // Roads, bus lines, bus stations and non-positive-id points are not in the layer, so
        // they are built from the cached fields; others are loaded by id.
        if (gamePoint.isRoad() || gamePoint.isBusLine()
                || gamePoint.isBusStation() || gamePoint.getId() <= 0) {
            GamePoint poi = buildPoi(gamePoint);
            intent.putExtra("poiNode", poi);
        } else {
            intent.putExtra("poiNode", LayerHelper.getPointById(getContext(), gamePoint.getId()));
        }

        ((MainActivity2) getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), intent);
        // Both panels fade out over 150 ms, then replay their entry animation after 200 and 300 ms
        // delays.
        new AnimationHelper(getContext(), moreActionView, R.anim.fade_out, 150, 0).startAnimation();
        new AnimationHelper(getContext(), bodyView, R.anim.fade_out, 150, 0).startAnimation();

        new AnimationHelper(getContext(), moreActionView, R.anim.routing_main_items, 350, 200).startAnimation();
        new AnimationHelper(getContext(), bodyView, R.anim.routing_main_items, 350, 300).startAnimation();
        // The text is cleared before the timer is cancelled, since the watcher schedules a search
        // on the clear.
        if (!showSearchBar) {
            ((MainActivity2) getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            searchOpen = false;
            clearSearchButton.setVisibility(View.GONE);
            searchEditText.setText("");
            if (searchTimer != null) searchTimer.cancel();
            setSearchState(SearchState.Default);
        }
    }

    /**
     * Builds a map point from the cached fields alone: road and bus line flags go to selected and
     * hidden, the line number to the description and the bus direction to the id suffix. The scale
     * depends on the icon name, so "alley" gives 18, "street" 16.5, "area" 14 and any other name
     * 15.
     */
    public final GamePoint buildPoi(PointCache gamePoint) {
        GamePoint poi = new GamePoint(gamePoint.getId(), new MapPos(gamePoint.getX(), gamePoint.getY()), gamePoint.getTitle(), "", gamePoint.getIcon(), gamePoint.getIcon());
        poi.setSelected(gamePoint.isRoad());
        poi.setHighlighted(gamePoint.isBusStation());
        poi.setHidden(gamePoint.isBusLine());
        poi.setDescription(gamePoint.getLineNumber());
        poi.setIdSuffix(gamePoint.getBusDirection());
        switch (gamePoint.getIcon()) {
            case "area":
                poi.setScale(14f);
                break;
            case "square":
            case "street":
            case "boulevard":
                poi.setScale(16.5f);
                break;
            case "alley":
                poi.setScale(18f);
                break;
            default:
                poi.setScale(15f);
                break;
        }
        poi.setHighlighted(false);
        return poi;
    }

    /**
     * Tells the activity, marks the search open, collapses the search and store buttons and grows
     * the field to 56 dp; focus and the forced keyboard come in the callback after the expansion.
     */
    public void openSearch() {
        ((MainActivity2) getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("SHOW_SEARCH"));
        searchOpen = true;
        ViewUtils.collapse(searchButton, animTime);
        if (showStoreRoute) ViewUtils.collapse(storeRouteButton, animTime);

        ViewUtils.expandToHeight(searchFieldView, animTime, ViewUtils.dpToPx(getContext(), 56), () -> {
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Re-opening in the same visible period focuses the field without forcing the
            // keyboard, since keyboardRequested is re-armed only in onPause.
            if (imm != null && keyboardRequested) {
                keyboardRequested = false;
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
            }

        });
    }


    /**
     * Only finds the views; listeners and tints are attached later by initViews and initData,
     * which need these fields set.
     */
    @Override
    public View inflateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_search_fragment, null);

        searchFieldView = view.findViewById(R.id.vSearchField);
        closeSearchButton = (ImageButton) view.findViewById(R.id.ibCloseSearchMode);
        searchEditText = (EditText) view.findViewById(R.id.etSearchWord);
        clearSearchButton = (ImageButton) view.findViewById(R.id.ibClearSearchWord);
        searchProgress = (ProgressBar) view.findViewById(R.id.pbSearch);
        speechButton = (ImageButton) view.findViewById(R.id.ibSpeechToText);

        moreActionView = view.findViewById(R.id.vMoreAction);
        searchButton = (Button) view.findViewById(R.id.btnSearch);
        myLocationButton = (Button) view.findViewById(R.id.btnMyLocation);
        chooseOnMapButton = (Button) view.findViewById(R.id.btnChooseOnMap);
        storeRouteButton = (Button) view.findViewById(R.id.btnLoadStoreRouting);
        baseLayout = (LinearLayout) view.findViewById(R.id.llBase);

        bodyView = view.findViewById(R.id.vBody);
        historyHeaderView = view.findViewById(R.id.vHistoryHeader);
        historyTitle = (TextView) view.findViewById(R.id.tvHistoryTitle);
        clearHistoryButton = (ImageButton) view.findViewById(R.id.ibClearHistory);
        historyLayout = (LinearLayout) view.findViewById(R.id.llLoadedHistory);
        searchHelpView = (TextView) view.findViewById(R.id.tvSearchHelp);
        searchingText = (TextView) view.findViewById(R.id.tvSearching);
        searchResultsLayout = (LinearLayout) view.findViewById(R.id.llSearch);
        additionalOptionView = view.findViewById(R.id.vAdditionalOption);
        moreLabel = (TextView) view.findViewById(R.id.tvMore);
        busesFilter = (TextView) view.findViewById(R.id.tvBuses);
        pointFilter = (TextView) view.findViewById(R.id.tvPoint);
        roadFilter = (TextView) view.findViewById(R.id.tvRoad);
        mainScrollView = (InteractiveScrollView) view.findViewById(R.id.isvMain);
        noDataView = view.findViewById(R.id.vDataNotFind);

        // The platform's short animation duration, reused for every expand and collapse and for
        // the personal header lock.
        animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        registerViews();
        return view;
    }


    @Override
    public void initViews() {

        // Debounces typing: each edit replaces the timer, so runSearch fires once, 500 ms after
        // the last change; typing "cafe" quickly runs one search, not four.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit hides the more label; the next search shows it again if it yields more
                // than 15 results.
                moreLabel.setVisibility(View.INVISIBLE);
                if (searchTimer != null) {
                    searchTimer.cancel();
                }

                searchTimer = new Timer();

                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, so the search is posted to the
                        // UI thread, and skipped when the fragment is no longer ready.
                        if (isReady())
                            getActivity().runOnUiThread(() -> {
                                runSearch();
                            });

                    }
                }, 500);
                // The spinner shows at once for queries long enough to search, before the 500 ms
                // delay ends.
                if (searchEditText.getText().toString().trim().length() >= minSearchLength)
                    searchProgress.setVisibility(View.VISIBLE);
            }
        });
        // With the permanent bar only the activity is told; otherwise the field is also collapsed
        // and cleared.
        closeSearchButton.setOnClickListener(view -> {
            ((MainActivity2) getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));

            if (!showSearchBar) {
                if (searchTimer != null) searchTimer.cancel();
                hideAdditionalOption();
            }
        });
        // Empties the stored history and redraws the list, which also updates the clear button's
        // enabled state.
        clearHistoryButton.setOnClickListener(view -> {
            SearchCache.getInstance(getContext()).clearCache();
            populateHistory();
        });

        // The 2500 passed here is the request code onActivityResult checks for the recognised
        // text.
        speechButton.setOnClickListener(view -> {
            AppUtils.startVoiceRecognition(getActivity(), "صحبت کنید", 2500);
        });
        // While a search runs the text is kept and only the view state resets; the finished task
        // then decides what to show from the kept text.
        clearSearchButton.setOnClickListener(view -> {
            if (!searchSuppressed) {
                searchEditText.setText("");
                if (searchTimer != null) searchTimer.cancel();
            }
            clearSearchButton.setVisibility(View.GONE);
            setSearchState(SearchState.Default);
        });
        searchButton.setOnClickListener(view -> {
            openSearch();
        });

        // The keyboard is hidden before the activity is asked to let the user pick a point on the
        // map.
        chooseOnMapButton.setOnClickListener(view -> {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);


            ((MainActivity2) getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("SHOW_CHOOSE_ON_MAP"));
        });
        myLocationButton.setOnClickListener(view -> {
            ((MainActivity2) getActivity()).dispatchAction(RoutingSearchFragment.class.getName(), new Intent("CHOOSE_MY_LOCATION"));

        });
        // Each filter label flips its flag and grey or theme tint, marks the search dirty and
        // calls runSearch: with no search running this starts one and clears the flag, otherwise
        // runSearch does nothing and the running task's onPostExecute sees the flag and searches
        // again.
        roadFilter.setOnClickListener(view -> {
            if (roadFilterEnabled) {
                roadFilterEnabled = false;
                roadFilter.setTextColor(getResources().getColor(R.color.gray));
                roadFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            } else {
                roadFilterEnabled = true;
                roadFilter.setTextColor(getResources().getColor(R.color.theme_color));
                roadFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            markSearchDirty();
            runSearch();
        });
        pointFilter.setOnClickListener(view -> {
            if (pointFilterEnabled) {
                pointFilterEnabled = false;
                pointFilter.setTextColor(getResources().getColor(R.color.gray));
                pointFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            } else {
                pointFilterEnabled = true;
                pointFilter.setTextColor(getResources().getColor(R.color.theme_color));
                pointFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            markSearchDirty();
            runSearch();
        });
        busesFilter.setOnClickListener(view -> {
            if (busFilterEnabled) {
                busFilterEnabled = false;
                busesFilter.setTextColor(getResources().getColor(R.color.gray));
                busesFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            } else {
                busFilterEnabled = true;
                busesFilter.setTextColor(getResources().getColor(R.color.theme_color));
                busesFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }
            markSearchDirty();
            runSearch();
        });

        // Paging: once the last task has finished, reaching the bottom appends all buffered
        // results at once, with distances from the current map position.
        mainScrollView.setOnBottomReachedListener(() -> {
            if (hasPendingResults && pendingResults != null && pendingResults.size() > 0 && isReady()) {
                MapPos myPose = ((MainActivity2) getActivity()).getFloatMapFragment().getLastPosition();
                for (PointCache gamePoint : pendingResults) {
                    addHistoryRow(gamePoint, myPose);
                }
                pendingResults.clear();
                hasPendingResults = false;
            }
        });
        // Hands the trimmed query to the activity's own searchByWord.
        moreLabel.setOnClickListener(view -> {
            ((MainActivity2) getActivity()).searchByWord(searchEditText.getText().toString().trim());
        });
        // Started from the activity, so the result with request code 9898 goes to the activity.
        storeRouteButton.setOnClickListener(view -> {
            getActivity().startActivityForResult(new Intent(getActivity(), SavedRouteActivity.class), 9898);
        });
    }

    /**
     * Appends one result row to searchResultsLayout using the history row layout. Unlike
     * populateHistory it computes a distance for bus lines too but hides their label, and a click
     * catches only JSONException from saveSearch.
     */
    public final void addHistoryRow(PointCache gamePoint, MapPos myPose) {
        ViewGroup dataRow;
        dataRow = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
        TypefaceHelper.applyFontsToViews(getContext(), dataRow);
        final TextView tv = (TextView) dataRow.findViewById(R.id.tv);
        final TextView tv2 = (TextView) dataRow.findViewById(R.id.tv2);
        final TextView tvd = (TextView) dataRow.findViewById(R.id.tvDistance);
        final TextView tvTransparentWarning = (TextView) dataRow.findViewById(R.id.tvTransparentWarning);
        ImageView iv = (ImageView) dataRow.findViewById(R.id.iv);
        if (gamePoint.getDetail() != null && gamePoint.getDetail().length() > 0) {
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(gamePoint.getDetail());
        }
        tv.setText(gamePoint.getTitle());
        // Without a position the row shows whatever distance the point already carried.
        if (myPose != null) {
            MapPos currLoc = new MapPos(gamePoint.getX(), gamePoint.getY());
            gamePoint.setDistance(GeoUtils.haversineDistance(myPose, currLoc));
        }

        if (gamePoint.isTransparent())
            tvTransparentWarning.setVisibility(View.VISIBLE);
        if (gamePoint.getDistance() >= 0 && !gamePoint.isBusLine()) {
            tvd.setVisibility(View.VISIBLE);
            tvd.setText(StringUtils.formatDistance(gamePoint.getDistance()));
        }

        if (gamePoint.getIcon() != null)
            try {
                iv.setImageDrawable(loadIcon(gamePoint.getIcon()));
            } catch (IOException e) {
                e.printStackTrace();
            }


        dataRow.setTag(gamePoint);
        dataRow.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null && view.getTag() instanceof PointCache) {
                    final PointCache gp = (PointCache) view.getTag();
                    try {
                        SearchCache.getInstance(getContext()).saveSearch(gp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    selectPoi(gp);
                }
            }
        });
        searchResultsLayout.addView(dataRow);
    }


    /**
     * Two-level cache: memory first, then a PNG in the icons folder under the app cache dir, and
     * on a miss the asset icons/<type>.png, or icons/marker.png when that asset is missing. A
     * first request for "street" reads the asset, writes icons/street.png to the cache dir and
     * keeps it in memory; later calls hit memory, and after eviction the file is decoded instead.
     */
    public final Drawable loadIcon(String type) throws IOException {
        BitmapDrawable bd;
        if ((bd = iconCache.get(type)) != null) {
            return bd;
        } else {
            String directory = getContext().getCacheDir() + "/icons/";
            InputStream is;
            File f = new File(directory + type + ".png");
            if (!f.exists()) {
                Bitmap b;
                try {
                    is = getContext().getAssets().open("icons/" + type + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    is = getContext().getAssets().open("icons/marker.png");
                }
                b = BitmapFactory.decodeStream(is);
                ImageUtils.saveBitmap(b, directory, type);
                bd = new BitmapDrawable(getResources(), b);
                iconCache.put(type, bd);
                return bd;
            } else {
                Bitmap b = BitmapFactory.decodeFile(directory + type + ".png");
                bd = new BitmapDrawable(getResources(), b);
                iconCache.put(type, bd);
                return bd;
            }
        }
    }

    /**
     * Called by the debounce timer and the filter labels, and does nothing while searchSuppressed
     * is set: three or more trimmed characters start a SearchTask with the current filters, one or
     * two show help, and empty text returns to Default.
     */
    public final void runSearch() {
        if (!searchSuppressed) {
            if (searchEditText.getText().toString().trim().length() >= minSearchLength) {
                searchDirty = false;
                // execute() puts tasks on the shared serial executor, so they run one at a time.
                new
                        SearchTask(searchEditText.getText().toString().trim(), pointFilterEnabled, roadFilterEnabled, busFilterEnabled).

                        execute();
            } else if (searchEditText.getText().toString().trim().length() > 0) {
                setSearchState(SearchState.BeforeSearch);
            } else if (searchEditText.getText().toString().trim().length() == 0) {
                setSearchState(SearchState.Default);
                clearSearchButton.setVisibility(View.GONE);
            } else
                setSearchState(SearchState.Search);
        }
    }

    public final void markSearchDirty() {
        searchDirty = true;
    }

    /**
     * On first use copies preset points from the default_point_cache resource array into the
     * search history, then clears the first-run flag. Each entry of the outer array is itself a
     * typed array holding title, detail, x and y strings.
     */
    public final void seedFirstRunRoutes() {
        if (getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("first_show_routing", true)) {
            try {
                TypedArray defaults = getResources().obtainTypedArray(R.array.default_point_cache);
                for (int i = 0; i < defaults.length(); i++) {
                    TypedArray item = getResources().obtainTypedArray(defaults.getResourceId(i, 0));
                    PointCache pointCache = new PointCache();
                    // Ids run 0, -1, -2 and so on; all are non-positive, so selectPoi builds these
                    // points from their cached fields instead of looking them up by id.
                    pointCache.setId(i * -1);
                    pointCache.setTitle(item.getString(0));
                    pointCache.setDetail(item.getString(1));
                    pointCache.setX(Double.parseDouble(item.getString(2)));
                    pointCache.setY(Double.parseDouble(item.getString(3)));
                    pointCache.setPreset(true);
                    SearchCache.getInstance(getContext()).saveSearch(pointCache);
                    Thread.sleep(10);
                    item.recycle();
                }
                defaults.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            editor.putBoolean("first_show_routing", false);
            editor.apply();
        }
    }

    /**
     * Tints the header and field icons with the routing icon colour and the button and filter
     * drawables with the theme colour. The buses filter is shrunk to zero size and weight and made
     * invisible, so only the road and point filters take space.
     */
    @Override
    public void initData() {
        historyTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        closeSearchButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        speechButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        searchButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        myLocationButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        chooseOnMapButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        storeRouteButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        roadFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        pointFilter.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        moreLabel.getBackground().mutate().setColorFilter(getResources().getColor(R.color.more), PorterDuff.Mode.SRC_ATOP);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.weight = 0;
        busesFilter.setLayoutParams(params);
        busesFilter.setVisibility(View.INVISIBLE);

        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            pointFilter.setBackground(getResources().getDrawable(R.drawable.btn_rounded_left_with_shadow));
        else
            pointFilter.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left_with_shadow));
        // The more, road and point labels all receive this one params object, 80 px high with
        // weight 4/3.
        params = new LinearLayout.LayoutParams(0, 80);
        params.weight = 4f / 3f;
        moreLabel.setLayoutParams(params);
        params.setMargins(3, 0, 0, 0);
        roadFilter.setLayoutParams(params);
        params.setMargins(6, 0, 0, 0);
        pointFilter.setLayoutParams(params);
    }

    /**
     * Only screens with the permanent bar focus the field on resume; the keyboard is forced only
     * while keyboardRequested is still armed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (showSearchBar) {
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && keyboardRequested) {
                keyboardRequested = false;
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the keyboard and re-arms keyboardRequested so the next resume or open may force it
     * again.
     */
    @Override
    public void onPause() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        keyboardRequested = true;
        super.onPause();
    }

    /**
     * Reads the layout flags from the arguments, so it must run before any state change;
     * setSearchState(Default) then draws the first screen from them. Hint and button text stored
     * earlier by setHintAndButtonText are applied here.
     */
    @Override
    public void initListeners() {
        showSearchBar = getArguments().getBoolean("showSearchBar");
        showChooseOnMap = getArguments().getBoolean("showChooseOnMap");
        showMyLocation = getArguments().getBoolean("showMyLocation");
        showStoreRoute = getArguments().getBoolean("showStoreRoute");
        showAdditionalOption = getArguments().getBoolean("showAdditionalOption");
        loadPersonalPoint = getArguments().getBoolean("loadPersonalPoint");
        loadHistory = getArguments().getBoolean("loadHistory");
        openSpeechCommand = getArguments().getBoolean("openSpeechCommand");
        if (StringUtils.isNotEmpty(searchHint)) {
            searchEditText.setHint(searchHint);
        }
        if (StringUtils.isNotEmpty(searchButtonText))
            searchButton.setText(searchButtonText);

        setSearchState(SearchState.Default);
        if (loadPersonalPoint) {
            // The thread pool executor lets the personal points load run without waiting behind a
            // search task on the serial executor.
            PersonalPointsTask personalPointsTask = new PersonalPointsTask(getContext());
            personalPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Voice search may start at once; the recognised text reaches the field through
        // onActivityResult.
        if (openSpeechCommand) {
            AppUtils.startVoiceRecognition(getActivity(), "صحبت کنید", 2500);
        }
    }

    /**
     * Hides each registered view that was not requested, resetting its alpha and cancelling
     * running animations so an interrupted fade cannot leave it half transparent, then makes each
     * requested view visible.
     */
    public final synchronized void setVisibleViews(View... shownViews) {
        List<View> shownList = new ArrayList<>(Arrays.asList(shownViews));
        // reset and hide every registered view that is not requested
        for (View v : allViews) {
            if (!shownList.contains(v)) {
                v.setVisibility(View.GONE);
                v.setAlpha(1.0f);
                v.clearAnimation();
                v.animate().cancel();
            }
        }
        for (View v : shownViews) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads all saved personal points off the UI thread and adds the section only when there is at
     * least one; otherwise baseLayout is hidden.
     */
    public class PersonalPointsTask extends AsyncTask<Void, Void, List<MapPoint>> {
        public Context context;

        public PersonalPointsTask(Context context) {
            this.context = context;
        }

        @Override
        public List<MapPoint> doInBackground(Void... params) {
            return PointDao.getAllPoints(context);
        }

        @Override
        public void onPostExecute(List<MapPoint> mapPoints) {
            super.onPostExecute(mapPoints);
            // Skipped entirely when the fragment is no longer ready.
            if (isReady())
                if (mapPoints.size() > 0)
                    addPersonalSection(mapPoints);
                else
                    baseLayout.setVisibility(View.GONE);

        }
    }

    /**
     * One search run: the constructor snapshots the query, the three filter flags and the map
     * position on the calling thread, doInBackground fetches, sorts and publishes results one by
     * one, and onPostExecute compares the snapshot with the current state.
     */
    public class SearchTask extends AsyncTask<Void, PointCache, Void> {
        public String query;
        public boolean roadFilter;
        public boolean pointFilter;
        public boolean busFilter;
        public List<PointCache> results;
        public MapPos myPose;

        public SearchTask(String query, boolean pointFilter, boolean roadFilter, boolean busFilter) {
            this.query = query;

            this.pointFilter = pointFilter;
            this.roadFilter = roadFilter;
            this.busFilter = busFilter;
            // myPose stays null without a known position, which leaves the results unsorted and
            // their distances unset.
            if (isReady() && ((MainActivity2) getActivity()).getFloatMapFragment() != null && ((MainActivity2) getActivity()).getFloatMapFragment().getLastPosition() != null) {
                this.myPose = ((MainActivity2) getActivity()).getFloatMapFragment().getLastPosition();

            }
            results = new ArrayList<>();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<GamePoint> gamePoints = null;
                if (isReady()) {
                    // Filter codes come from the fragment's current flags: buses add 3 and 2,
                    // points 1, roads 0; with every filter off a single 99 is sent instead of an
                    // empty list.
                    ArrayList<Integer> filter = new ArrayList<>();
                    if (busFilterEnabled) {
                        filter.add(3);
                        filter.add(2);
                    }
                    if (pointFilterEnabled) {
                        filter.add(1);
                    }
                    if (roadFilterEnabled) {
                        filter.add(0);
                    }
                    if (filter.isEmpty()) {
                        filter.add(99);
                    }
                    gamePoints = new PointSearcher(getActivity())
                            .searchPoints(query.trim(), 100, filter);
                }
                // No search is made once the fragment is not ready, so nothing is published.
                if (gamePoints == null) return null;
                if (myPose != null)
                    try {
                        // Sorts by distance divided by weight, so a heavier point can outrank a
                        // nearer light one: a point 2000 m away with weight 4 scores 500 and comes
                        // before one 800 m away with weight 1. A point without a weight (the
                        // searcher gives every result -1) counts as weight 1, so such results come
                        // nearest first. Bus lines have no position and come last.
                        Collections.sort(gamePoints, Comparator.comparingDouble(p -> p.getPosition() == null ? Double.MAX_VALUE
                                : GeoUtils.haversineDistance(p.getPosition(), myPose) / (p.getWeight() > 0 ? p.getWeight() : 1)));
                    } catch (Exception ignored) {
                    }


                // Publishes at most 50 of the sorted results, 20 ms apart, so rows appear one
                // after another; a failure on one result is logged and the loop goes on.
                for (int i = 0; i < Math.min(gamePoints.size(), 50); i++) {
                    try {
                        GamePoint gamePoint = gamePoints.get(i);
                        Thread.sleep(20);
                        publishProgress(new PointCache(gamePoint));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }
            return null;

        }

        /**
         * Drops results buffered by the previous run and, once the user has typed, switches to
         * Searching with a spinner and hides the clear button until the task ends.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            hasPendingResults = false;
            pendingResults = null;
            if (searchTimer != null) {
                searchSuppressed = true;
                searchResultsLayout.removeAllViews();
                setSearchState(SearchState.Searching);
                searchProgress.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
            }
        }

        /**
         * Results for a query that no longer matches the text are dropped. The first 15 rows are
         * added directly and later ones go to results, revealing the more label, so 50 results
         * give 15 rows and 35 buffered for the bottom-reached listener.
         */
        @Override
        public void onProgressUpdate(PointCache... values) {
            if (isReady()) {
                // Keeps the scroll listener from appending while rows are still arriving.
                hasPendingResults = false;
                if (query.equals(searchEditText.getText().toString().trim())) {
                    setSearchState(SearchState.Search);
                    PointCache gamePoint = values[0];
                    if (searchResultsLayout.getChildCount() < 15)
                        addHistoryRow(gamePoint, myPose);
                    else {
                        results.add(gamePoint);
                        moreLabel.setVisibility(View.VISIBLE);
                    }
                }

            }
            super.onProgressUpdate(values);
        }

        /**
         * Ends a run: hides the spinner and, once the user has typed, either restarts with the
         * current text and filters or settles the final state and releases searchSuppressed.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isReady()) {
                searchProgress.setVisibility(View.GONE);
                if (searchTimer != null) {
                    clearSearchButton.setVisibility(View.VISIBLE);

                    // the query or the filters changed while searching: search again
                    if ((!query.equals(searchEditText.getText().toString().trim())
                            || searchDirty
                            || pointFilter != pointFilterEnabled
                            || roadFilter != roadFilterEnabled
                            || busFilter != busFilterEnabled)
                            && searchEditText.getText().toString().trim().length() >= minSearchLength) {
                        // The re-run leaves searchSuppressed set; the new task's onPreExecute and
                        // onPostExecute take over from here.
                        searchTask = new RoutingSearchFragment.SearchTask(searchEditText.getText().toString().trim(), pointFilterEnabled, roadFilterEnabled,
                                busFilterEnabled).execute();
                        searchDirty = false;
                        return;
                    }
                    // Text cut below three characters during the search shows help, and emptied
                    // text goes back to Default.
                    if (searchEditText.getText().toString().trim().length() < minSearchLength && searchEditText.getText().toString().trim().length() > 0) {
                        setSearchState(SearchState.BeforeSearch);
                        searchSuppressed = false;
                    } else if (searchEditText.getText().toString().trim().length() == 0) {
                        if (searchState != SearchState.Default) {
                            setSearchState(SearchState.Default);
                            clearSearchButton.setVisibility(View.GONE);
                        }
                        searchSuppressed = false;
                    } else {
                        searchSuppressed = false;
                        // Rows past 15 become pending only now, so paging starts after the task
                        // has finished.
                        pendingResults = results;
                        hasPendingResults = true;
                        // The query matches the text here, so no rows means the search found
                        // nothing.
                        if (searchResultsLayout.getChildCount() == 0) {
                            searchingText.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }
        }

    }

    /**
     * Builds the collapsible personal points section and appends it to baseLayout: a header button
     * that expands or collapses the list and saves that choice in shared preferences, and one row
     * per point that selects it through selectPoi.
     */
    public final void addPersonalSection(List<MapPoint> mapPoints) {
        final ViewGroup vg = (ViewGroup) View.inflate(getContext(), R.layout.layout_routing_personal, null);
        TypefaceHelper.applyFontsToViews(getContext(), vg);

        final View headerView = vg.findViewById(R.id.view_expandable_headerLayout);
        final View contentView = vg.findViewById(R.id.view_expandable_contentLayout);
        contentView.setVisibility(View.GONE);
        final Button btnHeader = (Button) headerView.findViewById(R.id.btnCategory);

        btnHeader.setText("نقاط شخصی من");
        btnHeader.setTextColor(getResources().getColor(R.color.routing_text_color));
        btnHeader.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color),
                PorterDuff.Mode.SRC_ATOP);

        // Taps are ignored until animTime after a toggle, so a second tap cannot start the
        // opposite animation mid-way.
        btnHeader.setOnClickListener(v -> {
            if (!personalToggleBusy) {
                if (!contentView.isShown()) {
                    btnHeader.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
                    // open
                    btnHeader.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color),
                            PorterDuff.Mode.SRC_ATOP);
                    ViewUtils.expand(contentView, animTime);
                    getContext().
                            getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true).apply();
                } else {
                    btnHeader.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null);

                    // close
                    btnHeader.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color),
                            PorterDuff.Mode.SRC_ATOP);

                    ViewUtils.collapse(contentView, animTime);
                    getContext().
                            getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", false).apply();
                }

                personalToggleBusy = true;
                new Handler().postDelayed(() -> personalToggleBusy = false, animTime);
            }
        });
        final LinearLayout llSub = (LinearLayout) contentView.findViewById(R.id.llSub);
        final ScrollView svSub = (ScrollView) contentView.findViewById(R.id.svSub);
        // The scroll view height fits every row: 40 dp per row plus a 1 dp divider between rows,
        // so 3 points give 3 * 40 + 2 = 122 dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), (1 * (mapPoints.size() - 1) + 40 * mapPoints.size())));
        svSub.setLayoutParams(params);
        ViewGroup dataRow;
        for (int i = 0; i < mapPoints.size(); i++) {
            //create my points
            final MapPoint mapPoint = mapPoints.get(i);
            dataRow = (ViewGroup) View.inflate(getContext(), R.layout.row_routing_personal, null);
            TypefaceHelper.applyFontsToViews(getContext(), dataRow);
            final TextView tv = (TextView) dataRow.findViewById(R.id.tv);
            tv.setText(mapPoint.getTitle());
            Drawable image = null;
            // Icon types other than work, home and other get no drawable, and the colour string is
            // parsed only when a drawable was set.
            switch (mapPoint.getIconType()) {
                case "work":
                    image = getResources().getDrawable(R.drawable.ic_marker_work);
                    break;
                case "home":
                    image = getResources().getDrawable(R.drawable.ic_marker_home);
                    break;
                case "other":
                    image = getResources().getDrawable(R.drawable.ic_marker_other);
                    break;
            }
            if (image != null) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, image.mutate(), null);
                tv.getCompoundDrawables()[2].setColorFilter(Color.parseColor(mapPoint.getIconColor()), PorterDuff.Mode.SRC_ATOP);
            }
            // Personal points use id 0, so selectPoi builds the map point from these coordinates
            // and title.
            dataRow.setOnClickListener(v -> {
                PointCache pointCache = new PointCache();
                pointCache.setId(0);
                pointCache.setX(mapPoint.getX());
                pointCache.setY(mapPoint.getY());
                pointCache.setTitle(mapPoint.getTitle());
                selectPoi(pointCache);
            });
            llSub.addView(dataRow);
            // Dividers go only between rows, matching the n - 1 term of the height above.
            if (i < mapPoints.size() - 1) {
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 1)));
                imageView.setBackgroundColor(getResources().getColor(R.color.routing_background));
                llSub.addView(imageView);
            }
        }
        baseLayout.addView(vg);

        btnHeader.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
        // open
        btnHeader.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        // The saved expand status defaults to true, so the list opens the first time the section
        // is shown.
        if (getContext().
                getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true)) {
            ViewUtils.expand(contentView, animTime);
        }

    }

    /**
     * Records the state and shows its views; does nothing when the fragment is not ready, leaving
     * searchState unchanged.
     */
    public final synchronized void setSearchState(SearchState state) {
        if (isReady()) {
            searchState = state;

            switch (state) {
                case BeforeSearch:
                    showSearchHelp();
                    break;
                case Searching:
                    showSearchingState();
                    break;
                case Search:
                    showSearchState();
                    break;
                case Default:
                    showDefaultState();
                    break;
            }
        }
    }

    /**
     * May be called before the views exist; the values are stored and initListeners applies them
     * later.
     */
    public void setHintAndButtonText(String hint,
                                     String buttonText) {
        this.searchHint = hint;
        this.searchButtonText = buttonText;
        if (searchEditText != null) {
            searchEditText.setHint(hint);
        }
        if (searchButton != null) {
            searchButton.setText(buttonText);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2500 matches the voice recognition calls; the top recognised phrase goes
        // into the field, which fires the watcher and so a debounced search.
        if (resultCode == Activity.RESULT_OK && requestCode == 2500 && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            searchEditText.setText(result.get(0));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

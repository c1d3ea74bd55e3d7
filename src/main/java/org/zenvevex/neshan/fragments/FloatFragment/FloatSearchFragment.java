/*
 * Drives a floating place-search panel over the map. It combines a text field with delayed search,
 * two filter tabs for points and roads, a list of recent picks, optional personal points, and
 * buttons that send commands such as SHOW_SEARCH, CLOSE_SEARCH or SHOW_CHOOSE_ON_MAP to the
 * hosting MainActivity2. Typing schedules a timer that starts a SearchTask after 500 ms. Its
 * background thread queries PointRepository, and results arrive one by one on the UI thread: the
 * first 15 are shown directly and the rest are held until the scroll view reaches its bottom.
 * Which views are visible is decided by setSearchState, which maps each SearchState to a showOnly
 * call over the hideableViews list. History and result rows record the pick in PointHistory, and
 * every row hands a POINode to the activity through openPoint.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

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
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.util.LruCache;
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

import com.google.a.a.h;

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

import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.utils.AnimationRunner;
import org.zenvevex.neshan.utils.BitmapHelper;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.PointHistory;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.routing.V2.PersonalPoint;
import org.zenvevex.neshan.routing.V2.PointCache;
import org.zenvevex.neshan.tools.personal.PersonalPointLoader;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.widget.InteractiveScrollView;
import org.zenvevex.neshan.zurich.search.PointRepository;
import com.carto.core.MapPos;

/**
 * Fills in the FloatFragment hooks createView, setupViews, loadArguments and onViewReady. Most
 * fields below are view references bound in createView or flags read from the fragment arguments.
 */
public class FloatSearchFragment extends FloatFragment {
    @Override
    protected void onViewReady() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending timer and schedules a fresh one, so only a 500 ms
                // pause after the last keystroke reaches the search. Typing "caf" and then "e"
                // within 300 ms runs a single search for "cafe".
                if (searchTimer != null)
                    searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer task runs on the timer's own thread, so the view work is
                        // posted to the UI thread, and it is skipped when the activity is no
                        // longer ready.
                        if (isActivityReady())
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // While a SearchTask is running nothing starts here; that
                                    // task's onPostExecute compares its query and filters with the
                                    // field and starts a follow-up search itself when they differ.
                                    if (!searchInProgress)
                                        if (searchEditText.getText().toString().trim().length() >= minSearchLength) {
                                            // With minSearchLength 3, "ab" shows the help text
                                            // (BeforeSearch), an empty field returns to Default,
                                            // and "abc" or longer starts a SearchTask with the
                                            // current tab flags.
                                            new SearchTask(searchEditText.getText().toString().trim(), pointSearchEnabled, roadSearchEnabled).execute();
                                        } else if (searchEditText.getText().toString().trim().length() > 0) {
                                            setSearchState(SearchState.BeforeSearch);
                                        } else if (searchEditText.getText().toString().trim().length() == 0) {
                                            setSearchState(SearchState.Default);
                                            clearSearchButton.setVisibility(View.GONE);
                                        } else {
                                            setSearchState(SearchState.Search);
                                        }
                                }
                            });
                    }
                }, 500);

                // The spinner appears right away for a searchable query, before the 500 ms delay
                // ends; SearchTask.onPostExecute hides it again when the activity is ready.
                if (searchEditText.getText().toString().trim().length() >= minSearchLength) {
                    searchProgress.setVisibility(View.VISIBLE);
                }

            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).sendCommand(FloatSearchFragment.class.getName(),
                        new Intent("CLOSE_SEARCH"));
                // With a permanent search bar the field stays open; otherwise the pending timer is
                // cancelled and the field collapses back into the search button.
                if (!showSearchBar) {
                    if (searchTimer != null)
                        searchTimer.cancel();
                    hideSearch();
                }
            }
        });

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing, showHistory rebuilds the empty list and disables the clear
                // button. The seeded default points do not return, because initDefaultPoints seeds
                // only once.
                PointHistory.getInstance(getContext()).clear();
                showHistory();
            }
        });
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a toast is shown here; the field is filled from a recognizer result in
                // onActivityResult.
                DeviceUtils.showToast(getActivity(), "صحبت کنید", 2500);
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is left alone while a search is running, but in both cases the clear
                // button is hidden and Default is shown. Setting empty text fires the watcher,
                // which schedules a new timer; cancelling right after keeps that timer from
                // running.
                if (!searchInProgress) {
                    searchEditText.setText("");
                    if (searchTimer != null)
                        searchTimer.cancel();
                }
                clearSearchButton.setVisibility(View.GONE);
                setSearchState(SearchState.Default);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
        // Asks the activity to switch to picking a point on the map and hides the soft keyboard.
        chooseOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).sendCommand(FloatSearchFragment.class.getName(),
                        new Intent("SHOW_CHOOSE_ON_MAP"));
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((searchEditText).getWindowToken(), 0);
            }
        });
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).sendCommand(FloatSearchFragment.class.getName(),
                        new Intent("CHOOSE_MY_LOCATION"));
            }
        });

        // The two tabs act as filters, and at least one always stays on: turning roads off forces
        // points on, and turning roads on leaves points as they were. For example, with both on, a
        // click here leaves only points, so SearchTask passes "1" to PointRepository.
        roadTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roadSearchEnabled) {
                    roadSearchEnabled = false;
                    roadTab.setTextColor(getResources().getColor(R.color.gray));
                    // Index 2 is the right-hand compound drawable. mutate gives this view its own
                    // drawable state, so the tint does not spread to other views that share the
                    // drawable resource.
                    roadTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                    pointSearchEnabled = true;
                    pointTab.setTextColor(getResources().getColor(R.color.theme_color));
                    pointTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                } else {
                    roadSearchEnabled = true;
                    roadTab.setTextColor(getResources().getColor(R.color.theme_color));
                    roadTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                }
                // Writing back the trimmed text fires the text watcher, which reruns the search
                // with the new filters after the usual delay.
                searchEditText.setText(searchEditText.getText().toString().trim());
            }
        });
        // Mirrors the road tab: turning points off forces roads on, which makes SearchTask pass
        // "0" as the filter.
        pointTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pointSearchEnabled) {
                    pointSearchEnabled = false;
                    pointTab.setTextColor(getResources().getColor(R.color.gray));
                    pointTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                    roadSearchEnabled = true;
                    roadTab.setTextColor(getResources().getColor(R.color.theme_color));
                    roadTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                } else {
                    pointSearchEnabled = true;
                    pointTab.setTextColor(getResources().getColor(R.color.theme_color));
                    pointTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                }
                searchEditText.setText(searchEditText.getText().toString().trim());
            }
        });

        mainScrollView.setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
            @Override
            public void onBottomReached() {
                // SearchTask leaves rows beyond the first 15 in pendingPoints. Reaching the bottom
                // appends them all, with distances from the current user position, then empties
                // the list and clears the flag so they are added only once.
                if (hasPendingPoints && pendingPoints != null) {
                    if (pendingPoints.size() > 0 && isActivityReady()) {
                        MapPos location = null;
                        if (((MainActivity2) getActivity()).getMapPart() != null && ((MainActivity2) getActivity()).getMapPart().getUserLocation() != null)
                            location = ((MainActivity2) getActivity()).getMapPart().getUserLocation().getPosition();
                        for (PointCache point : pendingPoints) {
                            addResultRow(point, location);

                        }
                        pendingPoints.clear();
                        hasPendingPoints = false;
                    }
                }
            }
        });

        // The more link appears once a search yields more than 15 results; it hands the trimmed
        // query to the activity's own search.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).search(searchEditText.getText().toString().trim());
            }
        });

    }

    /**
     * Set in SearchTask.onPreExecute and cleared by its onPostExecute when the search settles.
     * While it is set, the delayed timer and the clear button leave the query alone.
     */
    private boolean searchInProgress = false;
    /**
     * Trimmed queries shorter than this never reach PointRepository; they only show the help text.
     */
    private int minSearchLength = 3;
    /**
     * Tab filters. SearchTask copies them when it is created so it can notice later changes, but
     * its background query reads these fields directly.
     */
    private boolean pointSearchEnabled = true;
    private boolean roadSearchEnabled = true;
    /**
     * The view group setSearchState shows: Default shows history and action buttons, BeforeSearch
     * the help for a too-short query, Searching the searching message, and Search the result list.
     */
    private enum SearchState {
        Default,
        Search,
        BeforeSearch,
        Searching
    }

    /**
     * Reverses showSearch: the search button grows back while the field collapses. Only after the
     * collapse ends are the text, timer, mode flag and state reset and the keyboard toggled.
     */
    public void hideSearch(){
        DimensionUtils.expand(searchButton, animDuration);
        DimensionUtils.collapse(searchFieldView, animDuration, new Runnable() {
            @Override
            public void run() {
                clearSearchButton.setVisibility(View.GONE);
                // Clearing the text fires the watcher, which schedules a timer; the cancel below
                // stops it.
                searchEditText.setText("");
                if (searchTimer != null)
                    searchTimer.cancel();
                // Clearing searchModeActive before setSearchState makes showDefaultState list the
                // search button instead of the field when the bar is not permanent.
                searchModeActive = false;
                setSearchState(SearchState.Default);
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(
                        searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

    }

    /**
     * Tells the activity that search opened, marks search mode, and swaps the button for a 56 dp
     * field. Once the expansion ends, it focuses the field and forces the keyboard open.
     */
    public void showSearch() {
        ((MainActivity2) getActivity()).sendCommand(FloatSearchFragment.class.getName(), new Intent("SHOW_SEARCH"));
        searchModeActive = true;
        DimensionUtils.collapse(searchButton, animDuration);
        DimensionUtils.expand(searchFieldView, animDuration, DimensionUtils.toPixels(getContext(), 56), new Runnable() {
            @Override
            public void run() {
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(
                        searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    /**
     * Reads the display flags from the fragment arguments; a missing key reads as false. Hint and
     * button text stored earlier by setHints are applied here, because the views may not have
     * existed when setHints ran.
     */
    @Override
    protected void loadArguments() {
        showSearchBar = getArguments().getBoolean("showSearchBar");
        showChooseOnMap = getArguments().getBoolean("showChooseOnMap");
        showMyLocation = getArguments().getBoolean("showMyLocation");
        showAdditionalOption = getArguments().getBoolean("showAdditionalOption");
        loadPersonalPoint = getArguments().getBoolean("loadPersonalPoint");
        loadHistory = getArguments().getBoolean("loadHistory");
        if (StringUtils.isNotEmpty(searchHint))
            searchEditText.setHint(searchHint);
        if (StringUtils.isNotEmpty(searchButtonText))
            searchButton.setText(searchButtonText);
        // Default builds the idle layout from the flags just read, so it has to come after them.
        setSearchState(SearchState.Default);

        // Personal points load on the thread pool executor, so this task does not queue behind
        // SearchTask, which uses execute and therefore the default serial executor.
        if (loadPersonalPoint)
            new PersonalPointsTask(getContext())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the recent-points rows from PointHistory, each with a distance from the user when a
     * position is known. It returns false only when the history is empty while the state is
     * Default, after making the empty view visible.
     */
    public boolean showHistory() {
        // On the very first call this seeds PointHistory with the default points, so the list has
        // entries before the user picks any.
        initDefaultPoints();
        ArrayList<PointCache> points = PointHistory.getInstance(getContext()).getAll();
        loadedHistoryLayout.removeAllViews();
        loadedHistoryLayout.setVisibility(View.VISIBLE);

        MapPos location = null;
        // Every link of the chain is checked. A missing map part, location or position leaves
        // location null, and rows then keep whatever distance the point already holds.
        if (isActivityReady() && ((MainActivity2) getActivity()).getMapPart() != null && ((MainActivity2) getActivity()).getMapPart().getUserLocation() != null && ((MainActivity2) getActivity()).getMapPart().getUserLocation().getPosition() != null) {
            location = ((MainActivity2) getActivity()).getMapPart().getUserLocation().getPosition();
        }

        for (PointCache point : points) {
            if (location != null)
                point.setDistance(location.distanceFromPoint(new MapPos(point.getX2(), point.getY2())));
            View row = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
            FontHelper.applyFont(getContext(), (ViewGroup) row);
            TextView title = (TextView) row.findViewById(R.id.tv);
            TextView detail = (TextView) row.findViewById(R.id.tv2);
            TextView distance = (TextView) row.findViewById(R.id.tvDistance);
            TextView transparent = (TextView) row.findViewById(R.id.tvTransparentWarning);

            ImageView iv = (ImageView) row.findViewById(R.id.iv);
            if (StringUtils.isNotEmpty(point.getDetail()))
            {
                detail.setVisibility(View.VISIBLE);
                detail.setText(point.getDetail());
            }
            title.setText(point.getTitle());
            if (point.isTransparent()) {
                transparent.setVisibility(View.VISIBLE);
            }

            if (point.getDistance() >= 0) {
                distance.setVisibility(View.VISIBLE);
                distance.setText(StringUtils.formatDistance(point.getDistance()));
            }


            // An icon that cannot be read is logged, and the row keeps the image from its layout.
            if (point.getIcon() != null)
                try {
                    iv.setImageDrawable(loadIcon(point.getIcon()));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            // The point travels in the view tag so that the click handler can recover it from the
            // tapped row.
            row.setTag(point);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a history entry adds it to PointHistory again before opening it. A
                    // failure to record is logged and the point still opens.
                    if (v.getTag() != null && v.getTag() instanceof PointCache) {
                        PointCache point = (PointCache) v.getTag();
                        try {
                            PointHistory.getInstance(getContext()).add(point);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        openPoint(point);
                    }
                }
            });
            loadedHistoryLayout.addView(row);
        }
        // The clear button is disabled and greyed out when there is nothing to clear.
        if (points.size() > 0) {
            clearHistoryButton.setEnabled(true);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearHistoryButton.setEnabled(false);
            clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color_holo_light), PorterDuff.Mode.SRC_ATOP);
            if (searchState == SearchState.Default) {
                noDataView.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }


    /**
     * Sends the chosen point to the activity as a SELECT_POI command and plays the panel
     * animations again. When the bar is not permanent, it also closes search mode and resets the
     * field. The keyboard is hidden in every case.
     */
    private void openPoint(PointCache point) {
        Intent command = new Intent();
        command.setAction("SELECT_POI");
        // Road entries and points whose id is not positive are built from their cached fields;
        // seeded defaults use 0, -1, -2 and so on, and personal points use 0. All other points are
        // loaded again by id through IconLoader.
        if(point.isRoad() || point.getId() <= 0)
            command.putExtra("poiNode", buildPoiNode(point));
        else
            command.putExtra("poiNode", IconLoader.loadNode(getContext(), point.getId()));
        ((MainActivity2) getActivity()).sendCommand(FloatSearchFragment.class.getName(), command);
        new AnimationRunner(getContext(), moreActionView, R.anim.fade_out, 150, 0).start();
        new AnimationRunner(getContext(), bodyView, R.anim.fade_out, 150, 0).start();
        new AnimationRunner(getContext(), moreActionView, R.anim.routing_main_items, 350, 200).start();
        new AnimationRunner(getContext(), bodyView, R.anim.routing_main_items, 350, 300).start();
        // The text reset below fires the watcher; cancelling the timer straight after keeps that
        // empty-text timer from running.
        if (!showSearchBar) {
            ((MainActivity2) getActivity()).sendCommand(FloatSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            searchModeActive = false;
            clearSearchButton.setVisibility(View.GONE);
            searchEditText.setText("");
            if (searchTimer != null)
                searchTimer.cancel();
            setSearchState(SearchState.Default);
        }
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((searchEditText).getWindowToken(), 0);
    }

    private POINode buildPoiNode(PointCache point) {
        // The zoom depends on the icon name: area gives 14; street, square or boulevard give 16.5;
        // alley gives 18; any other name gives 15.
        POINode poiNode = new POINode(point.getId(), new MapPos(point.getX2(), point.getY2()), point.getTitle(), "", point.getIcon(), point.getIcon());
        // A null icon uses the default zoom.
        switch (point.getIcon() != null ? point.getIcon() : "") {
            case "area":
                poiNode.setZoom((float) 14);
                break;
            case "street":
            case "square":
            case "boulevard":
                poiNode.setZoom((float) 16.5);
                break;
            case "alley":
                poiNode.setZoom((float) 18);
                break;
            default:
                poiNode.setZoom((float) 15);
                break;
        }
        // Marks the node as coming from the cache rather than the database, which matches how it
        // was just built.
        poiNode.setFromDatabase(false);
        poiNode.setFromCache(true);

        return poiNode;
    }


    /**
     * Memory cache of decoded icons keyed by name. With no sizeOf override, LruCache counts
     * entries, so at most 50 icons are kept and the least recently used is dropped first.
     */
    private LruCache<String, BitmapDrawable> bitmapCache = new LruCache<>(50);

    /**
     * Looks an icon up in three layers: the memory cache, then a PNG in the icons folder under the
     * app cache dir, then the bundled asset icons/<name>.png. A missing asset falls back to
     * icons/marker.png, and that image is then cached under the requested name, so later calls for
     * that name also get the marker. Other IOExceptions reach the callers, which log them.
     */
    private Drawable loadIcon(String icon) throws IOException {
        BitmapDrawable cachedDrawable = bitmapCache.get(icon);
        if (cachedDrawable == null) {
            // For an icon named "cafe", the disk lookup is <cacheDir>/icons/cafe.png.
            final String path = getContext().getCacheDir() + "/icons/";
            File file = new File(path + icon + ".png");
            //if not exist
            if (!file.exists()) {
                InputStream in;
                try {
                    in = getContext().getAssets().open("icons/" + icon + ".png");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    in = getContext().getAssets().open("icons/" + "marker" + ".png");
                }
                Bitmap bmp = BitmapFactory.decodeStream(in);
                //store in cache
                BitmapHelper.saveBitmap(bmp, path, icon);
                cachedDrawable = new BitmapDrawable(getResources(), bmp);
                bitmapCache.put(icon, cachedDrawable);
            } else {
                cachedDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(path + icon + ".png"));
                bitmapCache.put(icon, cachedDrawable);
            }
        }
        return cachedDrawable;
    }

    /**
     * Runs its body once per install: first_show_routing in the NESHAN preferences stays true
     * until this method writes false. Each entry of default_point_cache is itself an array read as
     * title, icon, x and y strings, and becomes a road PointCache added to PointHistory.
     */
    private void initDefaultPoints() {
        SharedPreferences sharedPreference = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        boolean isFirstCall = sharedPreference.getBoolean("first_show_routing", true);

        if (isFirstCall) {
            try {
                TypedArray typedArray = getResources().obtainTypedArray(R.array.default_point_cache);
                for (int i = 0; i < typedArray.length(); i++) {
                    TypedArray point = getResources().obtainTypedArray(typedArray.getResourceId(i, 0));
                    PointCache pointCache = new PointCache();
                    // Ids 0, -1, -2 and so on keep the seeded points at or below zero, so
                    // openPoint builds their node from these fields instead of loading it by id.
                    pointCache.setId(-1 * i);
                    pointCache.setTitle(point.getString(0));
                    pointCache.setIcon(point.getString(1));
                    pointCache.setX(Double.parseDouble(point.getString(2)));
                    pointCache.setY(Double.parseDouble(point.getString(3)));
                    pointCache.setRoad(true);
                    PointHistory.getInstance(getContext()).add(pointCache);
                    Thread.sleep(10);
                    point.recycle();
                }
                typedArray.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            editor.putBoolean("first_show_routing", false);
            editor.apply();
        }
    }

    /**
     * Loads the user's personal points off the UI thread through PersonalPointLoader. Back on the
     * UI thread, it passes a non-empty list to showPersonalPoints or hides baseLayout when the
     * list is empty.
     */
    private class PersonalPointsTask extends AsyncTask<Void, Void, List<PersonalPoint>> {
        /**
         * Context captured when the task is created; only the background load uses it.
         */
        private Context context;

        PersonalPointsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<PersonalPoint> doInBackground(Void... params) {
            return loadPersonalPoints(params);

        }

        @Override
        protected void onPostExecute(List<PersonalPoint> personalPoints) {
            showLoadedPoints(personalPoints);
        }

        protected List<PersonalPoint> loadPersonalPoints(Void... vds) {
            return PersonalPointLoader.load(context);
        }

        /**
         * Does nothing when the activity is no longer ready, so a late result does not touch views
         * of a closed screen.
         */
        protected void showLoadedPoints(List<PersonalPoint> personalPoints) {
            super.onPostExecute(personalPoints);
            if (isActivityReady()) {
                if (personalPoints.size() > 0) {
                    showPersonalPoints(personalPoints);
                } else {
                    baseLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the collapsible personal-points block into baseLayout. It has a header button that
     * expands or collapses the content, one row per point with a type icon tinted in the point's
     * colour, and 1 dp dividers between rows. The open or closed choice is kept in the NESHAN
     * preferences under PERSONAL_POINT_EXPAND_VIEW_STATUS.
     */
    private void showPersonalPoints(final List<PersonalPoint> list) {
        View partialView = View.inflate(getContext(), R.layout.layout_routing_personal, null);
        FontHelper.applyFont(getContext(), (ViewGroup) partialView);
        final View headerLayout = partialView.findViewById(R.id.view_expandable_headerLayout);
        final View contentLayout = partialView.findViewById(R.id.view_expandable_contentLayout);
        // The content starts hidden and is expanded at the end only when the saved status asks for
        // it.
        contentLayout.setVisibility(View.GONE);
        final Button buttonCategory = (Button) headerLayout.findViewById(R.id.btnCategory);
        buttonCategory.setText("نقاط شخصی من");
        buttonCategory.setTextColor(getResources().getColor(R.color.routing_text_color));
        buttonCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            /**
             * Expands or collapses the personal points list and remembers the choice.
             *
             * @param v the view which has attached this listener
             */
            @Override
            public void onClick(View v) {
                if (!personalExpandBusy) {
                    // isShown is false while the content is collapsed, so this branch expands it
                    // and saves true; the other branch collapses it and saves false.
                    if (!contentLayout.isShown()) {
                        buttonCategory.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
                        buttonCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                        DimensionUtils.expand(contentLayout, animDuration);
                        getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                                .edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true).apply();
                    } else {
                        buttonCategory.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null);
                        buttonCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                        DimensionUtils.collapse(contentLayout, animDuration);
                        getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                                .edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", false).apply();
                    }
                    // ignore further clicks until the animation has finished
                    personalExpandBusy = true;
                    // The Handler is created inside the click on the UI thread, so the flag is
                    // reset there once animDuration has passed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            personalExpandBusy = false;
                        }
                    }, animDuration);
                }
            }
        });
        LinearLayout subContainerLayout = (LinearLayout) contentLayout.findViewById(R.id.llSub);
        ScrollView subLayoutScrollView = (ScrollView) contentLayout.findViewById(R.id.svSub);
        // The scroll view height covers every row at 40 dp plus 1 dp per divider; three points
        // give 3 × 40 + 2 = 122 dp. The list is not empty here, because PersonalPointsTask hides
        // the block instead.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DimensionUtils.toPixels(getContext(), list.size() * 40 + (list.size() - 1)));
        subLayoutScrollView.setLayoutParams(params);
        for (int i = 0; i < list.size(); i++) {
            final int j = i;
            final PersonalPoint personalPoint = list.get(j);
            final View row = View.inflate(getContext(), R.layout.row_routing_personal, null);
            FontHelper.applyFont(getContext(), (ViewGroup) row);
            TextView tv = (TextView) row.findViewById(R.id.tv);
            tv.setText(personalPoint.getName());
            Drawable drawable = null;
            // Types other than work, home and other leave the row without an icon, and the point's
            // colour string is then not parsed.
            switch (personalPoint.getType()) {
                case "work":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_work);
                    break;
                case "home":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_home);
                    break;
                case "other":
                    drawable = getResources().getDrawable(R.drawable.ic_marker_other);
                    break;
            }
            if (drawable != null) {
                // mutate keeps each row's tint separate, because rows of the same type load the
                // same drawable resource.
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable.mutate(), null);
                tv.getCompoundDrawables()[2].setColorFilter(Color.parseColor(personalPoint.getColor()), PorterDuff.Mode.SRC_ATOP);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A personal point becomes a PointCache with id 0, so openPoint builds its
                    // node from these coordinates. Unlike history and result rows, it is not added
                    // to PointHistory.
                    PointCache point = new PointCache();
                    point.setId(0);
                    point.setX(personalPoint.getX());
                    point.setY(personalPoint.getY());
                    point.setTitle(personalPoint.getName());
                    FloatSearchFragment.this.openPoint(point);
                }

            });
            subContainerLayout.addView(row);
            // Dividers go only between rows, which matches the (size - 1) term in the height
            // above.
            if (j < list.size() - 1) {
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams lv = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.toPixels(getContext(), 1f));
                imageView.setLayoutParams(lv);
                imageView.setBackgroundColor(getResources().getColor(R.color.routing_background));
                subContainerLayout.addView(imageView);
            }
        }
        baseLayout.addView(partialView);
        buttonCategory.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
        buttonCategory.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        boolean isExpandView = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE)
                .getBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true);

        // The saved status defaults to true, so the block opens unless the user last closed it.
        if (isExpandView) {
            DimensionUtils.expand(contentLayout, animDuration);
        }
    }

    private View searchFieldView;
    private ImageButton closeSearchButton;
    private EditText searchEditText;
    private ImageButton clearSearchButton;
    private ProgressBar searchProgress;
    private ImageButton speechButton;
    private View moreActionView;
    private Button searchButton;
    private Button myLocationButton;
    private Button chooseOnMapButton;
    private LinearLayout baseLayout;
    private View bodyView;
    private View historyHeaderView;
    private TextView historyTitleView;
    private ImageButton clearHistoryButton;
    private LinearLayout loadedHistoryLayout;
    private TextView searchHelpView;
    private TextView searchingView;
    private LinearLayout searchResultsLayout;
    private View additionalOptionView;
    private TextView moreView;
    private TextView pointTab;
    private TextView roadTab;
    private InteractiveScrollView mainScrollView;
    private View noDataView;
    /**
     * Delay timer for typing, replaced on every edit. No code here sets it back to null once one
     * exists, and SearchTask changes the views only when it is set.
     */
    private Timer searchTimer;
    /**
     * When true, the field stays open permanently; when false, the panel starts with a search
     * button that expands into the field.
     */
    private boolean showSearchBar;
    private boolean showChooseOnMap;
    private boolean showMyLocation;
    private boolean showAdditionalOption;
    private boolean loadPersonalPoint;
    private boolean loadHistory;
    /**
     * Views that showOnly hides unless they are named. Views outside this list, such as
     * baseLayout, chooseOnMapButton or additionalOptionView, are only ever made visible by it.
     */
    private ArrayList<View> hideableViews;
    private String searchHint;
    private String searchButtonText;
    /**
     * The platform's short animation time, used for every expand and collapse and for the personal
     * header's click block.
     */
    private int animDuration;
    /**
     * True while the field is open in a panel whose bar is not permanent; showSearch sets it, and
     * hideSearch, openPoint and back navigation clear it.
     */
    private boolean searchModeActive;
    /**
     * Remembers hideMyLocation, so showDefaultState leaves the button out whenever it rebuilds the
     * visible set.
     */
    private boolean myLocationHidden;
    private SearchState searchState;
    private boolean personalExpandBusy = false;
    /**
     * Results past the first 15, shared with the finished SearchTask. hasPendingPoints is only set
     * after that task ends, so the scroll listener does not append rows while results still
     * arrive.
     */
    private List<PointCache> pendingPoints;
    private boolean hasPendingPoints = false;

    @Override
    protected void setupViews() {
        historyTitleView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        closeSearchButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        speechButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        clearSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        searchButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        myLocationButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        chooseOnMapButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        roadTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        pointTab.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        moreView.getBackground().setColorFilter(getResources().getColor(R.color.more), PorterDuff.Mode.SRC_ATOP);

    }

    @Override
    protected View createView(LayoutInflater inflater) {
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
        baseLayout = (LinearLayout) view.findViewById(R.id.llBase);
        bodyView = view.findViewById(R.id.vBody);
        historyHeaderView = view.findViewById(R.id.vHistoryHeader);
        historyTitleView = (TextView) view.findViewById(R.id.tvHistoryTitle);
        clearHistoryButton = (ImageButton) view.findViewById(R.id.ibClearHistory);
        loadedHistoryLayout = (LinearLayout) view.findViewById(R.id.llLoadedHistory);
        searchHelpView = (TextView) view.findViewById(R.id.tvSearchHelp);
        searchingView = (TextView) view.findViewById(R.id.tvSearching);
        searchResultsLayout = (LinearLayout) view.findViewById(R.id.llSearch);
        additionalOptionView = view.findViewById(R.id.vAdditionalOption);
        moreView = (TextView) view.findViewById(R.id.tvMore);
        pointTab = (TextView) view.findViewById(R.id.tvPoint);
        roadTab = (TextView) view.findViewById(R.id.tvRoad);
        mainScrollView = (InteractiveScrollView) view.findViewById(R.id.isvMain);
        noDataView = view.findViewById(R.id.vDataNotFind);
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        collectHideableViews();
        return view;
    }

    private void collectHideableViews() {
        hideableViews = new ArrayList<>();
        hideableViews.add(historyHeaderView);
        hideableViews.add(loadedHistoryLayout);
        hideableViews.add(searchHelpView);
        hideableViews.add(searchingView);
        hideableViews.add(searchResultsLayout);
        hideableViews.add(noDataView);
        hideableViews.add(searchProgress);
        hideableViews.add(searchFieldView);
        hideableViews.add(moreActionView);
        hideableViews.add(searchButton);
        hideableViews.add(myLocationButton);
    }


    /**
     * Runs one query. onPreExecute switches to Searching, doInBackground queries PointRepository
     * and publishes up to 50 results, and onProgressUpdate adds rows while the text still matches.
     * onPostExecute either settles the state or starts a follow-up task when the text or tabs
     * changed in the meantime.
     */
    private class SearchTask extends AsyncTask<Void, PointCache, Void> {
        private String query;
        /**
         * User position taken at creation. It is null when the map part or location is missing,
         * which turns off sorting and leaves distances as stored.
         */
        private MapPos location;
        /**
         * Copies of the tab flags at creation; onPostExecute compares them with the fields to
         * detect a tab change during the search.
         */
        private boolean pointSearchClone;
        private boolean roadSearchClone;
        /**
         * Results past the first 15; onPostExecute hands this list over to pendingPoints.
         */
        private List<PointCache> points;

        SearchTask(String query, boolean pointSearch, boolean roadSearch) {
            this.query = query;
            this.pointSearchClone = pointSearch;
            this.roadSearchClone = roadSearch;
            if (isActivityReady())
                if (((MainActivity2) getActivity()).getMapPart() != null && ((MainActivity2) getActivity()).getMapPart().getUserLocation() != null)
                    this.location = ((MainActivity2) getActivity()).getMapPart().getUserLocation().getPosition();
            points = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dropping the previous pending rows stops a scroll to the bottom from appending
            // results of an older query.
            hasPendingPoints = false;
            pendingPoints = null;
            // The view changes happen only once typing has created a timer.
            if (searchTimer != null) {
                searchInProgress = true;
                searchResultsLayout.removeAllViews();
                setSearchState(SearchState.Searching);
                searchProgress.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                List<POINode> result = null;
                if (isActivityReady()) {
                    // The filter argument is null when both kinds are on, "0" for roads only and
                    // "1" for points only. With neither on, the result stays null and nothing is
                    // published.
                    if (pointSearchEnabled && roadSearchEnabled)
                        result = new PointRepository(getActivity()).search(StringUtils.normalize(query), 250, null);
                    else if (!pointSearchEnabled && roadSearchEnabled)
                        result = new PointRepository(getActivity()).search(StringUtils.normalize(query), 250, "0");
                    else if (pointSearchEnabled)
                        result = new PointRepository(getActivity()).search(StringUtils.normalize(query), 250, "1");
                }

                if (result != null) {
                    // Without a position, the repository's own order is kept.
                    if (location != null)
                        Collections.sort(result, new Comparator<POINode>() {
                            @Override
                            public int compare(POINode lhs, POINode rhs) {
                                return compareNodes(lhs, rhs);
                            }

                            public int compareNodes(POINode lhs, POINode rhs) {
                                // Sorts by distance divided by importance, smallest first. A node
                                // 1000 away with importance 2 scores 500, so it comes before one
                                // 300 away with importance 0.5, which scores 600.
                                return Double.compare(lhs.getPosition().distanceFromPoint(location) / lhs.getImportance(),
                                        rhs.getPosition().distanceFromPoint(location) / rhs.getImportance());
                            }
                        });

                    // At most 50 results are published, one every 20 ms, so rows appear one after
                    // another on the UI thread instead of in one burst.
                    for (int j = 0; j < Math.min(result.size(), 50); j++) {
                        POINode node = result.get(j);
                        try {
                            Thread.sleep(20);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        publishProgress(new PointCache(node));

                    }
                }
            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void point) {
            super.onPostExecute(point);
            if (isActivityReady()) {
                searchProgress.setVisibility(View.GONE);
                if (searchTimer != null) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                    if (!(!this.query.equals(searchEditText.getText().toString().trim())
                            || this.pointSearchClone != pointSearchEnabled
                            || this.roadSearchClone != roadSearchEnabled

                    ) || searchEditText.getText().toString().trim().length() < minSearchLength) {
                        // A text cut to one or two characters during the search shows the help
                        // text instead of results.
                        if (searchEditText.getText().toString().trim().length() < minSearchLength && searchEditText.getText().toString().trim().length() > 0) {
                            setSearchState(SearchState.BeforeSearch);
                            searchInProgress = false;
                        } else if (searchEditText.getText().toString().trim().length() == 0) {
                            if (searchState != SearchState.Default)
                                setSearchState(SearchState.Search);
                            searchInProgress = false;
                        } else {
                            // Normal finish: the overflow rows are handed to the scroll listener,
                            // and the empty view appears when no row was added at all.
                            searchInProgress = false;
                            pendingPoints = points;
                            hasPendingPoints = true;
                            if (searchResultsLayout.getChildCount() == 0) {
                                searchingView.setVisibility(View.GONE);
                                noDataView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        new SearchTask(searchEditText.getText().toString().trim(),
                                pointSearchEnabled, roadSearchEnabled).execute();
                    }

                }
            }
        }

        @Override
        protected void onProgressUpdate(PointCache... args) {
            if (isActivityReady()) {
                // Every arriving result clears the pending flag, so the scroll listener waits
                // until onPostExecute hands the overflow over.
                hasPendingPoints = false;
                // Results for a query that no longer matches the field are dropped without a row.
                if (query.equals(searchEditText.getText().toString().trim())) {
                        setSearchState(SearchState.Search);
                    PointCache point = args[0];

                    // Up to 15 rows are added directly; later results are held in points and the
                    // more link is shown.
                    if (searchResultsLayout.getChildCount() < 15) {
                        addResultRow(point, location);
                    } else {
                        points.add(point);
                        moreView.setVisibility(View.VISIBLE);
                    }
                }
            }
            super.onProgressUpdate(args);
        }
    }

    /**
     * Inflates one result row with title, optional detail, distance and icon, and adds it to
     * searchResultsLayout. Tapping the row records the point in PointHistory, logging any
     * JSONException, and then opens it.
     */
    private void addResultRow(final PointCache node, MapPos location) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
        FontHelper.applyFont(getContext(), (ViewGroup) row);
        TextView title = (TextView) row.findViewById(R.id.tv);
        TextView detail = (TextView) row.findViewById(R.id.tv2);
        TextView distance = (TextView) row.findViewById(R.id.tvDistance);
        TextView transparent = (TextView) row.findViewById(R.id.tvTransparentWarning);
        ImageView iv = (ImageView) row.findViewById(R.id.iv);
        if (node.getDetail() != null && node.getDetail().length() > 0) {
            detail.setVisibility(View.VISIBLE);
            detail.setText(node.getDetail());
        }

        title.setText(node.getTitle());
        // A distance from the given position replaces any stored value. With a null position, the
        // stored distance is shown if it is zero or more.
        if (location != null)
            node.setDistance(location.distanceFromPoint(new MapPos(node.getX2(), node.getY2())));

        if (node.isTransparent()) {
            transparent.setVisibility(View.VISIBLE);
        }

        if (node.getDistance() >= 0) {
            distance.setVisibility(View.VISIBLE);
            distance.setText(StringUtils.formatDistance(node.getDistance()));
        }
        if (node.getIcon() != null)
            try {
                iv.setImageDrawable(loadIcon(node.getIcon()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        row.setTag(node);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null && v.getTag() instanceof PointCache) {
                    PointCache poiNode = (PointCache) v.getTag();
                    try {
                        PointHistory.getInstance(getContext()).add(poiNode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    openPoint(poiNode);
                }
            }
        });
        searchResultsLayout.addView(row);
    }

    /**
     * Records the state and shows its views. When the activity is not ready, the call is ignored
     * and searchState keeps its old value. synchronized shares this object's lock with showOnly.
     */
    private synchronized void setSearchState(SearchState state) {
        if (isActivityReady()) {
            searchState = state;
            switch (state) {
                case Default:
                    showDefaultState();
                    break;
                case BeforeSearch:
                    showBeforeSearch();
                    break;
                case Searching:
                    showSearching();
                    break;
                case Search:
                    showSearchResults();
                    break;
            }
        }
    }

    // hides and resets every tracked view except the given ones, then shows the given ones
    private synchronized void showOnly(View... views) {
        ArrayList<View> exception = new ArrayList<View>(Arrays.asList(views));
        for (View view : com.google.a.b.c_2.a(hideableViews, h.a(h.a(exception)))) {
            // Alpha and running animations are reset too, so a view hidden mid-animation is fully
            // opaque when it is made visible again.
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
            view.clearAnimation();
            view.animate().cancel();
        }
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void showSearchResults() {
        showOnly(searchFieldView, searchResultsLayout);
    }

    private void showSearching() {
        showOnly(searchFieldView, searchingView);
    }

    private void showBeforeSearch() {
        showOnly(searchFieldView, searchHelpView);
    }

    private void showDefaultState() {
        // Builds the idle panel's visible set from the argument flags, starts entry animations
        // only for views not yet shown, and passes the set to showOnly. st starts at 250 and grows
        // by 100 per animated block: with a permanent bar and a hidden action row, the field gets
        // 250, the action row 350 and the body 450.
        List<View> visibles = new ArrayList<>();
        int st = 250;
        if (showSearchBar || searchModeActive) {
            visibles.add(searchFieldView);
            if (!searchFieldView.isShown()) {
                if (showSearchBar) {
                    (new AnimationRunner(getContext(), searchFieldView, R.anim.routing_main_items, 350, st)).start();
                    st += 100;
                } else if (searchModeActive)
                    DimensionUtils.expand(searchFieldView, animDuration, DimensionUtils.toPixels(getContext(), 56));
            }
        }
        // The action row appears when the bar is not permanent, since it then holds the search
        // button, or when choose-on-map, my-location or personal points is enabled.
        if (!showSearchBar || showChooseOnMap || showMyLocation || loadPersonalPoint) {
            visibles.add(moreActionView);
            if (!moreActionView.isShown()) {
                (new AnimationRunner(getContext(), moreActionView, R.anim.routing_main_items, 350, st)).start();
                st += 100;
            }
            if (!showSearchBar && !searchModeActive) {
                if (!searchButton.isShown())
                    DimensionUtils.expand(searchButton, animDuration);
                visibles.add(searchButton);
            }
            if (showChooseOnMap) {
                visibles.add(chooseOnMapButton);
            }
            if (showMyLocation && !myLocationHidden) {
                visibles.add(myLocationButton);
            }

            if (loadPersonalPoint) {
                visibles.add(baseLayout);
            }
        }

        // showHistory rebuilds the rows here. A false return means the history is empty, so the
        // empty view joins the visible set.
        if (loadHistory) {
            if (!loadedHistoryLayout.isShown()) {
                (new AnimationRunner(getContext(), bodyView, R.anim.routing_main_items, 350, st)).start();
            }
            visibles.add(historyHeaderView);
            visibles.add(loadedHistoryLayout);
            if (!showHistory()) {
                visibles.add(noDataView);
            }
        }

        // additionalOptionView is not in hideableViews, so it is made visible here directly and
        // showOnly never hides it.
        if (showAdditionalOption) {
            if (!additionalOptionView.isShown()) {
                (new AnimationRunner(getContext(), additionalOptionView, R.anim.down_to_100, 300, 0)).start();
            }
            additionalOptionView.setVisibility(View.VISIBLE);
        }

        showOnly(visibles.toArray(new View[visibles.size()]));
    }

    /**
     * Stores the texts for loadArguments and applies them at once if the views already exist, so
     * it works before or after the view is built.
     */
    public void setHints(String searchHint, String searchButtonText) {
        this.searchHint = searchHint;
        this.searchButtonText = searchButtonText;
        if (searchEditText != null)
            searchEditText.setHint(searchHint);
        if (searchButton != null)
            searchButton.setText(searchButtonText);
    }

    public void hideMyLocation() {
        // The flag outlives later showDefaultState calls, which would otherwise list the button
        // again.
        myLocationHidden = true;
        if (myLocationButton != null)
            myLocationButton.setVisibility(View.GONE);
    }

    public void showMyLocation() {
        myLocationHidden = false;
        if (myLocationButton != null)
            myLocationButton.setVisibility(View.VISIBLE);
    }
    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onHide() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow((searchEditText).getWindowToken(), 0);
        super.onHide();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (showSearchBar) {
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 2500, the first recognizer result fills the field, and the text watcher
        // then runs the usual delayed search.
        if (resultCode == Activity.RESULT_OK && requestCode == 2500 && data != null) {
            ArrayList<String> suggestions = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchEditText.setText(suggestions.get(0));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public boolean allowsBackNavigation() {
        boolean allowed;
        if (searchEditText != null && StringUtils.isNotEmpty(searchEditText.getText().toString())) {

            clearSearchButton.setVisibility(View.GONE);
            // Clearing fires the watcher; the cancel right after stops the timer it scheduled.
            searchEditText.setText("");
            if (searchTimer != null)
                searchTimer.cancel();
            setSearchState(SearchState.Default);
            allowed = false;
        }
        else if (!showSearchBar && searchFieldView != null && searchFieldView.isShown()) {
            ((MainActivity2) getActivity()).sendCommand(FloatSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            DimensionUtils.expand(searchButton, animDuration);
            // searchModeActive is cleared only after the collapse ends, so the Default state then
            // lists the search button instead of the field.
            DimensionUtils.collapse(searchFieldView, animDuration, new Runnable() {
                @Override
                public void run() {
                    searchModeActive = false;
                    setSearchState(SearchState.Default);
                }
            });
            allowed = false;
        }
        else
            allowed = true;
        return allowed;
    }

}

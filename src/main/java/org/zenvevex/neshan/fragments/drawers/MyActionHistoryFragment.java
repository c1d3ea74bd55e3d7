/*
 * Shows the user's action history as a paged list, with the same scroll-to-end paging,
 * first-response caching and offline fallback as the leaderboard but with no type or header. Each
 * parsed row becomes an item through buildItem, which picks the text and score by action name.
 * formatRelativeTime turns the row's timestamp into an age phrase built from string resources. The
 * fields page, isLoading and shouldCache are shared by the scroll listener, the refresh handler
 * and the request callbacks.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.adapters.drawers.history.ActionHistoryAdapter;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.tools.network.HttpRequest;
import org.zenvevex.neshan.traffic.tehran.R;

public class MyActionHistoryFragment extends Fragment {
    /**
     * Next page to request; it advances only when a response carries rows.
     */
    private int page = 1;
    /**
     * Set while a request is in flight. It is cleared on success with rows and on error, but not
     * after an empty page, which stops further scroll loads.
     */
    private boolean isLoading = false;
    private boolean shouldCache = true;

    private ListView historyListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private ProgressBar centerProgressBar;
    private ActionHistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        // Passing the container with attachToRoot false applies the root's layout params without
        // adding the view.
        View view = inflater.inflate(R.layout.fragment_my_action_history, container, false);

        historyListView = (ListView) view.findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        centerProgressBar = (ProgressBar) view.findViewById(R.id.progressBarCenter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                centerProgressBar.setVisibility(View.INVISIBLE);
                // resetList clears isLoading, and the next line sets it again before the thread
                // starts. This keeps the scroll listener from sending a second request for page 1.
                resetList();

                isLoading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        requestPage();
                    }
                }).start();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright
        );

        adapter = new ActionHistoryAdapter(getActivity());

        historyListView.setAdapter(adapter);

        // Connectivity is checked once here. Offline, only the cached first page is shown, and no
        // paging listener is attached.
        boolean hasNetwork = DeviceUtils.isOnline((Context) getActivity());

        if (!hasNetwork) {
            progressBar.setVisibility(View.INVISIBLE);
            centerProgressBar.setVisibility(View.INVISIBLE);

            try {
                String cache = getCachedResponse();

                JSONObject response = new JSONObject(cache);

                adapter.addAll(parseItems(response));
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Load the next page when the end of the list is reached
            historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // With an empty adapter, both sides are -1, so the first onScroll callback
                    // loads page 1.
                    if (historyListView.getLastVisiblePosition() == adapter.getCount() - 1 &&
                            !isLoading) {
                        isLoading = true;

                        progressBar.setVisibility(View.VISIBLE);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                requestPage();
                            }
                        }).start();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Only clears state and the list; the caller is responsible for starting the new request.
     */
    private void resetList() {
        page = 1;
        shouldCache = true;
        isLoading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);
    }

    private void requestPage() {
        HttpRequest.post(getActivity(), buildRequestParams(), new HttpRequest.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the first response after creation or refresh is cached.
                if (shouldCache) {
                    cacheResponse(response.toString());
                    shouldCache = false;
                }

                ArrayList<ActionHistoryAdapter.ActionHistoryItem> items = parseItems(response);

                if(items.size() > 0) {
                    appendItems(items);
                }

                progressBar.setVisibility(View.INVISIBLE);
                centerProgressBar.setVisibility(View.INVISIBLE);

                swipeRefreshLayout.setRefreshing(false);
            }
        }, new HttpRequest.ErrorListener() {
            // Clearing isLoading without advancing page means the next scroll to the end retries
            // the same page.
            @Override
            public void onError(Exception error) {
                progressBar.setVisibility(View.INVISIBLE);
                centerProgressBar.setVisibility(View.INVISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;

                Log.e("Volley error:", error.getMessage() + "");
            }
        });
    }

    /**
     * Expects res.data to be an array. Each row is parsed in its own try block, so a malformed row
     * is skipped while the others are kept. A failure at the top level returns an empty list.
     */
    private ArrayList<ActionHistoryAdapter.ActionHistoryItem> parseItems(JSONObject response) {
        ArrayList<ActionHistoryAdapter.ActionHistoryItem> items = new ArrayList<>();

        try {
            JSONArray jsonArray = response.getJSONObject("res").getJSONArray("data");

            if (jsonArray == null || jsonArray.length() == 0) {
                items = new ArrayList<>();
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject childObject = jsonArray.getJSONObject(i);

                        String action = childObject.getString("action");

                        // The value is read as seconds since the epoch, as formatRelativeTime
                        // compares it with currentTimeMillis() / 1000.
                        Long createdAt = childObject.getLong("creationdatetime");

                        // The nested data.title fills the format placeholder in historyDesc for
                        // actions other than AddBadge and UserRegistered.
                        String report = childObject.getJSONObject("data").getString("title");

                        String score = childObject.getString("score");

                        String historyDesc = childObject.getString("historyDesc");

                        String iconUrl = childObject.getString("url");

                        ActionHistoryAdapter.ActionHistoryItem historyItem = buildItem(action, createdAt, report, score, historyDesc, iconUrl);

                        items.add(historyItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    private void appendItems(ArrayList<ActionHistoryAdapter.ActionHistoryItem> items) {
        page++;

        adapter.addAll(items);
        adapter.notifyDataSetChanged();

        isLoading = false;
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "historyLog");
        params.put("page", page + "");
        params.put("resName", "res");
        params.put("uuid", DeviceUtils.getUuid(getActivity()));

        return params;
    }

    private void cacheResponse(String response) {
        if (isAdded() && getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("HISTORY_LOG", response);
            editor.apply();
        }
    }

    private String getCachedResponse() {
        String response = "";

        if (isAdded() && getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            response = preferences.getString("HISTORY_LOG", "");
        }

        return response;
    }

    /**
     * AddBadge rows show the description as is, with the fixed score "-13". UserRegistered rows
     * show the description as is, with the row's score. Any other action formats historyDesc with
     * the title; for example, "Reported %s" with "Accident" becomes "Reported Accident".
     */
    private ActionHistoryAdapter.ActionHistoryItem buildItem(String action, long createdAt, String report, String score, String historyDesc, String iconUrl) {
        if ("AddBadge".equals(action)) {
            return new ActionHistoryAdapter.ActionHistoryItem(iconUrl, historyDesc, formatRelativeTime(createdAt), "-13");
        } else if ("UserRegistered".equals(action)) {
            return new ActionHistoryAdapter.ActionHistoryItem(iconUrl, historyDesc, formatRelativeTime(createdAt), score);
        } else {
            return new ActionHistoryAdapter.ActionHistoryItem(iconUrl, String.format(historyDesc, report), formatRelativeTime(createdAt), score);
        }
    }

    /**
     * Returns "" when the fragment is detached or any step throws. Age in seconds is bucketed by
     * whole days: under a day it uses hours, or minutes when under an hour. From 2 to 30 days it
     * uses days, and day 1 has its own phrase. From 31 to 365 days it uses 30-day months, and
     * beyond that 365-day years.
     */
    private String formatRelativeTime(Long time) {
        String relativeTime = "";

        if (isAdded() && getActivity() != null) {
            try {
                String minuteBefore = getActivity().getResources().getString(R.string.minute_before);
                String hourBefore = getActivity().getResources().getString(R.string.hour_before);
                String dayBefore = getActivity().getResources().getString(R.string.day_before);
                String monthBefore = getActivity().getResources().getString(R.string.month_before);
                String yearBefore = getActivity().getResources().getString(R.string.year_before);
                String yesterdayRemaining = getActivity().getResources().getString(R.string.day_ago);
                String yearRemaining = getActivity().getResources().getString(R.string.year_ago);

                // Example: a timestamp 5400 seconds old gives days 0 and hours 1, producing "1 "
                // plus the hour phrase. A timestamp 120 seconds old gives "2 " plus the minute
                // phrase.
                Long value = System.currentTimeMillis() / 1000 - time;

                int days = (int) (value / 86400);

                // A time more than a day in the future makes days negative, matches neither
                // branch, and returns "".
                if (days == 0) {
                    int hours = (int) (value / 3600);
                    if (hours > 0) {
                        relativeTime = String.valueOf(hours) + " " + hourBefore;
                    } else {
                        relativeTime = String.valueOf((int) (value / 60)) + " " + minuteBefore;
                    }
                } else if (days > 0) {
                    // Example: 45 days gives 1 month, 365 days gives 12 months, 400 days gives the
                    // single-year phrase, and 800 days gives "2 " plus the years phrase.
                    if (days > 30) {
                        if (days > 365) {
                            int years = days / 365;
                            if (years != 1) {
                                relativeTime = String.valueOf(years) + " " + yearBefore;
                            } else {
                                relativeTime = yearRemaining;
                            }
                        } else {
                            relativeTime = String.valueOf(days / 30) + " " + monthBefore;
                        }
                    } else {
                        if (days == 1) {
                            relativeTime = yesterdayRemaining;
                        } else {
                            relativeTime = String.valueOf(days) + " " + dayBefore;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return relativeTime;
    }
}

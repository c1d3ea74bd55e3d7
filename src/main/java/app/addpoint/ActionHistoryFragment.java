/*
 * Shows the player's action history as a paged list fetched from the server, and caches the first
 * page in shared preferences for offline viewing. When online, a scroll listener starts
 * loadHistory on a background thread whenever the last row is visible. loadHistory passes the
 * response through parseHistory and createItem, and appendHistory adds the rows to the adapter.
 * The pageNumber, loading and firstPage fields hold the shared paging state: loading blocks
 * overlapping requests, appendHistory advances the page, and resetHistory, called by
 * pull-to-refresh, rewinds all three and empties the list. When offline, only the cached page is
 * parsed and no scroll listener is installed.
 */
package app.addpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.history.ui.HistoryLogAdapter;
import app.history.ui.HistoryLogAdapter.LogItem;
import app.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

public class ActionHistoryFragment extends Fragment {

    public SwipeRefreshLayout refreshLayout;
    public ListView listView;
    public HistoryLogAdapter adapter;
    public ProgressBar progressBar;
    public ProgressBar progressBarCenter;
    /**
     * Next page to request; starts at 1 and is advanced by appendHistory only after a non-empty
     * page arrives.
     */
    public int pageNumber = 1;
    /**
     * True while a page request is in flight, so the scroll listener does not start another.
     * appendHistory, the error callback and resetHistory clear it. An empty page leaves it true,
     * so paging stops until a refresh.
     */
    public boolean loading = false;
    /**
     * Marks that the next response is page 1 and should be written to the offline cache.
     */
    public boolean firstPage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_my_action_history, container, false);
        listView = (ListView) root.findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        progressBarCenter = (ProgressBar) root.findViewById(R.id.progressBarCenter);
        // Refresh does nothing offline beyond stopping the indicator. Online, it rewinds paging
        // and empties the list so the scroll listener can fetch page 1 again.
        refreshLayout.setOnRefreshListener(() -> {
            if (!AppUtils.isNetworkConnected(getActivity())) {
                refreshLayout.setRefreshing(false);
                return;
            }
            progressBarCenter.setVisibility(ProgressBar.INVISIBLE);
            resetHistory();
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_blue_bright);
        adapter = new HistoryLogAdapter(getActivity());
        listView.setAdapter(adapter);
        if (!AppUtils.isNetworkConnected(getActivity())) {
            // Offline: show the cached first page
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            progressBarCenter.setVisibility(ProgressBar.INVISIBLE);
            try {
                // When nothing usable is cached, parsing throws and the catch leaves the list
                // empty.
                JSONObject jso = new JSONObject(getCachedHistory());
                adapter.addAll(parseHistory(jso));
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The listener is only installed when online, so the offline list never pages.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // With an empty adapter, the last visible position and getCount() - 1 are both -1,
                // so page 1 is requested as soon as onScroll is reported; later pages load when
                // the last loaded row comes into view.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the last row is visible
                    if (listView.getLastVisiblePosition() == adapter.getCount() - 1 && !loading) {
                        // Set before the thread starts so the repeated onScroll calls made during
                        // the request do not start duplicate loads.
                        loading = true;
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                        // pageNumber is read when getRequestParams builds this request.
                        new Thread(() -> loadHistory()).start();
                    }
                }
            });
        }
        return root;
    }

    /**
     * Requests the page numbered pageNumber. On success it caches the response if it is page 1,
     * appends any parsed items and hides the spinners. On error it hides the spinners and clears
     * loading, so the next scroll retries the same page.
     */
    public final void loadHistory() {
        HttpClient.requestOnUiThread(getActivity(), getRequestParams(), response -> {
            // Only the first response after creation or after a reset is cached, and that response
            // answers the page 1 request.
            if (firstPage) {
                cacheHistory(response.toString());
                firstPage = false;
            }
            ArrayList<LogItem> logItems = parseHistory(response);
            // An empty page skips appendHistory, so pageNumber stays put and loading stays true.
            if (logItems.size() > 0) {
                appendHistory(logItems);
            }
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            progressBarCenter.setVisibility(ProgressBar.INVISIBLE);
            refreshLayout.setRefreshing(false);
        }, err -> {
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            progressBarCenter.setVisibility(ProgressBar.INVISIBLE);
            refreshLayout.setRefreshing(false);
            String msg = err.getMessage()+"";
            loading = false;

        });
    }

    /**
     * Builds the POST form for the history call. page is pageNumber as text, e.g. "2" once one
     * page has been appended, and uuid is the stored login token.
     */
    public final Map<String, String> getRequestParams() {
        Map<String, String> paramsPOST = new HashMap<String, String>();

        paramsPOST.put("module", "ZurichMobileV10");
        paramsPOST.put("method", "historyLog");
        paramsPOST.put("page", "" + pageNumber);
        paramsPOST.put("resName", "res");
        paramsPOST.put("uuid", AppUtils.getLoginToken(getActivity()));

        return paramsPOST;
    }

    public final void cacheHistory(String json) {
        // isAdded() and getActivity() guard against writing after the fragment has left its activity, since this
        // can run when a response arrives late.
        if (!isAdded() || getActivity() == null)
            return;
        // The whole first-page response is kept under one key and overwrites any earlier copy.
        SharedPreferences prefs = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("HISTORY_LOG", json);
        editor.apply();
    }

    public final String getCachedHistory() {
        // Returns an empty string when the fragment is detached or when no history has been
        // cached.
        if (!isAdded() || getActivity() == null)
            return "";
        SharedPreferences prefs = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);

        return prefs.getString("HISTORY_LOG", "");
    }

    /**
     * Rewinds the paging state and empties the list; the spinner stays visible until loadHistory's
     * callbacks hide it.
     */
    public final void resetHistory() {
        pageNumber = 1;
        firstPage = true;
        loading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    /**
     * Expects the items under res.data. Each item is parsed in its own try, so an item missing a
     * field is skipped while the rest are kept. If res.data itself is missing, the outer catch
     * returns an empty list.
     */
    public final ArrayList<LogItem> parseHistory(JSONObject jso) {
        ArrayList<LogItem> items = new ArrayList<>();
        try {
            JSONArray historyArr = jso.getJSONObject("res").getJSONArray("data");
            if (historyArr == null || historyArr.length() == 0)
                return new ArrayList<>();

            for (int i = 0; i < historyArr.length(); i++) {
                try {
                    JSONObject historyItem = historyArr.getJSONObject(i);
                    String action = historyItem.getString("action");
                    long createDateTime = historyItem.getLong("creationdatetime");
                    JSONObject objectData = historyItem.getJSONObject("data");
                    String title = objectData.getString("title");
                    String score = historyItem.getString("score");
                    String description = historyItem.getString("historyDesc");
                    String imageUrl = historyItem.getString("url");
                    items.add(createItem(action, createDateTime, title, score, description, imageUrl));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Chooses the row text by action. AddBadge shows the description with the fixed score "-13",
     * and UserRegistered shows the description with the item's score. Any other action treats the
     * description as a format string filled with the title, e.g. "Added %s" with title "Cafe"
     * gives "Added Cafe".
     */
    public final LogItem createItem(String action, long createDateTime, String title, String score, String description, String imageUrl) {
        if ("AddBadge".equals(action)) {
            return new LogItem(imageUrl, description, "-13", timeAgo(createDateTime));
        } else if ("UserRegistered".equals(action)) {
            return new LogItem(imageUrl, description, score, timeAgo(createDateTime));
        } else {
            return new LogItem(imageUrl, String.format(description, title), score, timeAgo(createDateTime));
        }
    }

    /**
     * Increments pageNumber before adding the rows, so after page 1 is appended the next request
     * asks for page 2.
     */
    public final void appendHistory(ArrayList<LogItem> items) {
        pageNumber++;
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        loading = false;
    }

    /**
     * Treats the argument as epoch seconds, matching currentTimeMillis() / 1000, and turns the age
     * into a relative label using truncating integer division.
     */
    public final String timeAgo(Long timeDiff) {
        if (!isAdded() || getActivity() == null)
            return "";
        try {
            Resources res = getActivity().getResources();
            String minute = res.getString(R.string.minute_before);
            String hour = res.getString(R.string.hour_before);
            String day = res.getString(R.string.day_before);
            String month = res.getString(R.string.month_before);
            String year = res.getString(R.string.year_before);
            String dayAgo = res.getString(R.string.day_ago);
            String yearAgo = res.getString(R.string.year_ago);
            String timeAgo = "";
            Long now = System.currentTimeMillis() / 1000L;
            Long dur = now - timeDiff;
            // Counts whole days elapsed; e.g. 7200 seconds gives 0 days, so the hour branch yields
            // "2 " + hour.
            int unit = (int) (dur / (24 * 60 * 60));
            int times = 0;
            if (unit == 0) {
                times = (int) (dur / 3600);
                if (times > 0) {
                    timeAgo = times + " " + hour;
                } else {
                    // Ages under an hour are counted in minutes, so anything under 60 seconds
                    // gives "0 " + minute.
                    times = (int) (dur / 60);
                    timeAgo = times + " " + minute;
                }
            } else if (unit > 0) {
                // Months are 30-day blocks and years are 365-day blocks: 40 days gives 1 month,
                // 400 days gives yearAgo, and 800 days gives 2 years.
                if (unit > 30) {
                    if (unit > 365) {
                        times = unit / 365;
                        if (times == 1) {
                            timeAgo = yearAgo;
                        } else {
                            timeAgo = times + " " + year;
                        }
                    } else {
                        timeAgo = (unit / 30) + " " + month;
                    }
                } else {
                    // Exactly one day uses the dayAgo string instead of a count.
                    if (unit == 1) {
                        timeAgo = dayAgo;
                    } else {
                        timeAgo = unit + " " + day;
                    }
                }
            }

            return timeAgo;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}

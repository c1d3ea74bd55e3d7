/*
 * Shows a paged leaderboard for the "type" argument. While the device is online, scrolling to the
 * last row starts a background thread that posts a request for the current page. A response with
 * rows appends them to the adapter and advances the page. The first response after creation or
 * refresh is stored in SharedPreferences under a per-type key, and that copy is shown instead when
 * the view is built offline. For a logged-in user, page 1 also fills a header with the user's own
 * rank, name, avatar and score. The fields page, isLoading, shouldCache and generation are shared
 * by the scroll listener, the refresh handler and the response callbacks.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.adapters.drawers.leaderboard.LeaderBoardAdapter;
import org.zenvevex.neshan.images.AvatarLoader;
import org.zenvevex.neshan.handler.ActivityHandler;
import org.zenvevex.neshan.handler.DeviceUtils;
import org.zenvevex.neshan.handler.LoginHandler;
import org.zenvevex.neshan.tools.network.HttpRequest;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.user.UserProfile;

public class LeaderBoardFragment extends Fragment {

    /**
     * Next page to request, starting at 1. It advances only when a response carries at least one
     * row.
     */
    private int page = 1;
    /**
     * Set when a request starts and cleared only in appendItems. After an empty page or an error
     * it stays true, so no further scroll loads start until a refresh returns rows.
     */
    private boolean isLoading = false;
    /**
     * True until the first response after creation or reset has been cached, so only page 1 is
     * stored.
     */
    private boolean shouldCache = true;
    /**
     * Incremented on every reset so responses to requests made before it are ignored.
     */
    private volatile int generation = 0;

    private LeaderBoardAdapter adapter;
    private ListView leaderBoardListView;

    /**
     * Sent with every request and part of the cache key; for example, type 2 uses
     * "LEADER_BOARD_2".
     */
    private int type;
    private Typeface typeface;

    private FrameLayout myPositionFrameLayout;
    private FrameLayout colorFrameLayout;
    private ImageView profileImageView;

    private TextView myIndexTextView;
    private TextView myNameTextView;
    private TextView myNumberTextView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private ProgressBar centerProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getArguments().getInt("type");

        // Loaded once per fragment and applied to the three header labels.
        typeface = Typeface.createFromAsset(
                getActivity().getAssets(),
                getResources().getString(R.string.font_path)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater);
    }

    private View createView(LayoutInflater inflater) {
        // With a null root, the layout params of the XML root are not applied.
        View view = inflater.inflate(R.layout.fragment_leaderboard, null);

        leaderBoardListView = (ListView) view.findViewById(R.id.leaderBoardListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        centerProgressBar = (ProgressBar) view.findViewById(R.id.progressBarCenter);

        myPositionFrameLayout = (FrameLayout) view.findViewById(R.id.myPositionFrameLayout);
        colorFrameLayout = (FrameLayout) view.findViewById(R.id.colorFrameLayout);
        profileImageView = (ImageView) view.findViewById(R.id.profileImageView);
        ImageView backgroundImageView = (ImageView) view.findViewById(R.id.backgroundImageView);

        myIndexTextView = (TextView) view.findViewById(R.id.myIndexTextView);
        myNameTextView = (TextView) view.findViewById(R.id.myNameTextView);
        myNumberTextView = (TextView) view.findViewById(R.id.myNumberTextView);


        // SRC_ATOP tints the background image with the highlight color while keeping its
        // transparency.
        backgroundImageView.setColorFilter(
                getResources().getColor(R.color.highlight_background),
                PorterDuff.Mode.SRC_ATOP
        );

        myIndexTextView.setTypeface(typeface);
        myNameTextView.setTypeface(typeface);
        myNumberTextView.setTypeface(typeface);

        // Set SwipeRefreshLayout params
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator already shows progress, so the center spinner is hidden.
                centerProgressBar.setVisibility(View.INVISIBLE);
                // A pull to refresh clears the list and requests page 1 again.
                resetList();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright
        );

        adapter = new LeaderBoardAdapter(getActivity());

        leaderBoardListView.setAdapter(adapter);

        leaderBoardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's id selects which user's profile opens.
                int userId = ((LeaderBoardAdapter.LeaderBoardItem)adapter.getItem(position)).id;
                LoginHandler.openProfile(getActivity(), userId);
            }
        });


        // Connectivity is checked only when the view is built. The paging listener is attached
        // only if the device is online at that moment, so an offline view shows just the cached
        // page and never pages.
        boolean hasNetwork = DeviceUtils.isOnline((Context) getActivity());

        if (!hasNetwork) {
            progressBar.setVisibility(View.INVISIBLE);
            centerProgressBar.setVisibility(View.INVISIBLE);

            swipeRefreshLayout.setRefreshing(false);

            // If nothing is cached, the empty string fails to parse, the exception is caught, and
            // the list stays empty.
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
            leaderBoardListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // While the list is empty, both sides equal -1, so the first onScroll callback
                    // requests page 1. Later requests fire when the last row becomes visible.
                    if (leaderBoardListView.getLastVisiblePosition() == adapter.getCount() - 1 &&
                            !isLoading) {
                        // The flag is set before the thread starts, so repeated onScroll calls
                        // during a request start no duplicate requests.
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

    private void requestPage() {
        // The generation is captured when the request is sent. If resetList runs before the reply
        // arrives, both callbacks return early, so a stale page is neither cached nor appended.
        final int requestGeneration = generation;
        // buildRequestParams reads page at send time. Two requests sent before either returns
        // would carry the same page number.
        HttpRequest.post(getActivity(), buildRequestParams(), new HttpRequest.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (requestGeneration != generation) {
                    return;
                }
                if (shouldCache) {
                    cacheResponse(response.toString());
                    shouldCache = false;
                }
                ArrayList<LeaderBoardAdapter.LeaderBoardItem> items = parseItems(response);

                // An empty page appends nothing and leaves page unchanged.
                if (items.size() > 0) {
                    appendItems(items);
                }

                progressBar.setVisibility(View.INVISIBLE);
                centerProgressBar.setVisibility(View.INVISIBLE);

                swipeRefreshLayout.setRefreshing(false);
            }
        }, new HttpRequest.ErrorListener() {
            @Override
            public void onError(Exception error) {
                if (requestGeneration != generation) {
                    return;
                }
                progressBar.setVisibility(View.INVISIBLE);
                centerProgressBar.setVisibility(View.INVISIBLE);
                swipeRefreshLayout.setRefreshing(false);

                error.printStackTrace();
            }
        });
    }

    /**
     * Returns the rows of one response, or an empty list when the fragment is detached or the
     * outer JSON is malformed. As a side effect it shows, fills or hides the personal header. A
     * JSONException inside the row loop stops parsing, but the rows built before it are kept.
     */
    private ArrayList<LeaderBoardAdapter.LeaderBoardItem> parseItems(JSONObject response) {
        ArrayList<LeaderBoardAdapter.LeaderBoardItem> items = new ArrayList<>();

        if (isAdded()) {
            FragmentActivity activity = getActivity();

            try {
                if (activity != null) {
                    // Expected shape is res.data, holding a "Data" array plus current_position and
                    // current_score for the caller.
                    JSONObject parentObject = response.getJSONObject("res").getJSONObject("data");
                    JSONArray jsonArray = parentObject.getJSONArray("Data");

                    if (LoginHandler.isLoggedIn(getActivity())) {
                        // page is advanced only after parsing, so while the first response is
                        // parsed it still equals 1. The header is filled only then, and later
                        // pages leave it as it is.
                        if (page == 1) {
                            myPositionFrameLayout.setVisibility(View.VISIBLE);
                        }

                        myPositionFrameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityHandler.openProfile(getActivity());
                            }
                        });

                        UserProfile userProfile = UserProfile.getInstance(getActivity());

                        if (page == 1) {
                            int myPosition = parentObject.getInt("current_position");

                            // A position of -1 means the user has no rank, and the header is
                            // hidden.
                            if (myPosition != -1) {
                                int myScore = parentObject.getInt("current_score");

                                AvatarLoader.load(
                                        getActivity(), profileImageView, userProfile.getAvatarUrl(),
                                        R.drawable.ic_avatar
                                );
                                myIndexTextView.setText("" + myPosition);
                                myNameTextView.setText(userProfile.getName());
                                myNumberTextView.setText("" + myScore);

                                // For example, position 2 gets the silver color and position 4
                                // falls to the theme color.
                                switch (myPosition) {
                                    case 1:
                                        colorFrameLayout.setBackgroundResource(R.color.gold_color);
                                        break;

                                    case 2:
                                        colorFrameLayout.setBackgroundResource(R.color.silver_color);
                                        break;

                                    case 3:
                                        colorFrameLayout.setBackgroundResource(R.color.bronze_color);
                                        break;

                                    default:
                                        colorFrameLayout.setBackgroundResource(R.color.theme_color);
                                        break;
                                }
                            } else {
                                myPositionFrameLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        myPositionFrameLayout.setVisibility(View.GONE);
                    }

                    if (jsonArray == null || jsonArray.length() == 0) {
                        items = new ArrayList<>();
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject childObject = jsonArray.getJSONObject(i);
                            // Each row needs an integer "id" and the string fields value, name,
                            // rowid, Details and pic. A missing key throws and ends the loop.
                            items.add(new LeaderBoardAdapter.LeaderBoardItem(
                                    childObject.getInt("id"),
                                    childObject.getString("value"),
                                    childObject.getString("name"),
                                    childObject.getString("rowid"),
                                    childObject.getString("Details"),
                                    childObject.getString("pic")
                            ));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    private void appendItems(ArrayList<LeaderBoardAdapter.LeaderBoardItem> items) {
        // page is advanced only here, so the next scroll request asks for the following page.
        page++;

        adapter.addAll(items);
        adapter.notifyDataSetChanged();

        isLoading = false;
    }

    /**
     * Builds the POST form for the current page and type. For example, after two appended pages,
     * "page" is "3".
     */
    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "LeaderBoard");
        params.put("method", "leaderBoard");
        params.put("page", page + "");
        params.put("type", type + "");
        params.put("resName", "res");
        params.put("uuid", DeviceUtils.getUuid(getActivity()));

        return params;
    }

    /**
     * Invalidates in-flight replies by bumping generation, then restarts at page 1. isLoading is
     * set true so the scroll listener cannot start a second request while this one runs.
     */
    private void resetList() {
        page = 1;
        shouldCache = true;
        generation++;
        isLoading = true;
        adapter.clear();
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                requestPage();
            }
        }).start();
    }

    /**
     * Skipped when the fragment is detached. apply() writes asynchronously, and each type keeps a
     * single cached response that is overwritten on every refresh.
     */
    private void cacheResponse(String response) {
        if (isAdded() && getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("LEADER_BOARD_"+type, response);
            editor.apply();
        }
    }

    /**
     * Returns "" when the fragment is detached or nothing is stored for this type.
     */
    private String getCachedResponse() {
        String response = "";

        if (isAdded() && getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            response = preferences.getString("LEADER_BOARD_"+type, "");
        }

        return response;
    }
}

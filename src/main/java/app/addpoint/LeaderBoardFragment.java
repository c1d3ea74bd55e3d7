/*
 * Shows a paged leaderboard with pull-to-refresh, plus a header row for the signed-in user's own
 * rank. Online, a scroll listener fetches the next page on a background thread whenever the last
 * row is visible. refreshLeaderBoard sends the request built by createRequestParams, and its
 * callbacks parse the reply with parseLeaderBoard and append it through addPage. The fields page,
 * loadingMore, firstPage and generation are shared between these callbacks and resetList, which
 * starts the board over. The first page of each board type is cached in shared preferences, and
 * that copy is shown when the device is offline.
 */
package app.addpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.SessionHelper;
import app.leaderboard.LeaderboardAdapter;
import app.map.AvatarHelper;
import app.network.HttpClient;
import app.profile.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

public class LeaderBoardFragment extends Fragment {


    // Member variables //

    public LeaderboardAdapter adapter;
    public ListView listView;
    public SwipeRefreshLayout refreshLayout;
    public Typeface typeface;
    public ProgressBar loadingProgress;
    public ProgressBar centerProgress;
    /**
     * This is the page number for the next request. It starts at 1 and is only advanced by
     * addPage, after a page has returned entries.
     */
    public int page = 1;
    /**
     * This flag stops fetches from overlapping: it is true while a request is in flight. It stays
     * true after a page with no entries, so scrolling stops asking for more until resetList clears
     * it.
     */
    public boolean loadingMore = false;
    /**
     * Incremented on every reset so responses to requests made before it are ignored.
     */
    private volatile int generation = 0;
    /**
     * True until the first successful reply after a reset. Only that reply is written to the
     * cache.
     */
    public boolean firstPage = true;

    /**
     * Taken from the "type" argument. It picks the board in the request and the key of its cached
     * copy.
     */
    public int leaderBoardType;

    // Personal info variable //
    public FrameLayout myPositionLayout;
    public FrameLayout colorFrame;
    public ImageView profileImage;
    public TextView myIndexText;
    public TextView myNameText;
    public TextView myNumberText;


    @Override
    public View onCreateView(LayoutInflater onCreateInflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(onCreateInflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        leaderBoardType = getArguments().getInt("type");
        // Loads the app font once per fragment. The header text views use it.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
    }


    public final View inflateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_leaderboard, null);

        listView = (ListView) view.findViewById(R.id.leaderBoardListView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        loadingProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        centerProgress = (ProgressBar) view.findViewById(R.id.progressBarCenter);

        myPositionLayout = (FrameLayout) view.findViewById(R.id.myPositionFrameLayout);
        colorFrame = (FrameLayout) view.findViewById(R.id.colorFrameLayout);
        profileImage = (ImageView) view.findViewById(R.id.profileImageView);
        ImageView backgroundImage = (ImageView) view.findViewById(R.id.backgroundImageView);
        myIndexText = (TextView) view.findViewById(R.id.myIndexTextView);
        myNameText = (TextView) view.findViewById(R.id.myNameTextView);
        myNumberText = (TextView) view.findViewById(R.id.myNumberTextView);

        backgroundImage.setColorFilter(getResources().getColor(R.color.highlight_background), PorterDuff.Mode.SRC_ATOP);

        myIndexText.setTypeface(typeface);
        myNameText.setTypeface(typeface);
        myNumberText.setTypeface(typeface);


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                centerProgress.setVisibility(View.INVISIBLE);
                // Refresh first bumps the generation and clears the list. It then sets
                // loadingMore, so the scroll listener cannot start a second page-1 fetch while
                // this one runs.
                resetList();
                loadingMore = true;
                new Thread(() -> refreshLeaderBoard()).start();
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_blue_bright);


        adapter = new LeaderboardAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Opens the profile of the tapped entry, passing its rank field, which was filled
                // from the reply's "rowid".
                SessionHelper.downloadProfile(getActivity(), ((LeaderboardAdapter.LeaderboardEntry)adapter.getItem(pos)).rank);
            }
        });

        // Offline, the cached first page is shown and no scroll listener is attached, so no paging
        // happens. An empty cache makes the JSONObject constructor throw; that is logged and the
        // list stays empty.
        if (!AppUtils.isPingOnline(getActivity())) {
            loadingProgress.setVisibility(View.INVISIBLE);
            centerProgress.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(false);

            try {
                JSONObject jsonObject = new JSONObject(loadCachedData());
                adapter.addAll(parseLeaderBoard(jsonObject));
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Attach the on scroll listener //
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // The condition compares the last visible row with getCount() - 1. An empty
                // adapter gives -1, which matches an empty list's last visible position, so the
                // same check also requests the first page. Setting loadingMore before the thread
                // starts keeps repeated onScroll calls from queuing duplicate requests.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Check if the last view is visible //
                    if (listView.getLastVisiblePosition() == adapter.getCount() - 1 && loadingMore == false) {
                        // Start loading //
                        loadingMore = true;

                        loadingProgress.setVisibility(View.VISIBLE);

                        // Fetch the next page in the background //
                        new Thread(new Runnable() {
                            public void run() {
                                refreshLeaderBoard();
                            }
                        }).start();
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Do nothing //
                }
            });
        }
        return view;
    }

    /**
     * All values are sent as strings: page 2 of type 1 becomes "page"="2" and "type"="1". The
     * login token is sent under "uuid".
     */
    public final Map<String, String> createRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "LeaderBoard");
        params.put("method", "leaderBoard");
        params.put("page", page + "");
        params.put("type", leaderBoardType + "");
        params.put("resName", "res");

        String token = AppUtils.getLoginToken(getActivity());
        params.put("uuid", token);

        return params;
    }

    public final void refreshLeaderBoard() {
        // The generation is captured when the request is sent. For example, a page 2 request sent
        // at generation 0 that returns after a pull-to-refresh raised it to 1 is dropped by both
        // callbacks, so old rows never mix into the new list.
        final int requestGeneration = generation;
        HttpClient.requestOnUiThread(getActivity(), createRequestParams(), jsonObject -> {
            if (requestGeneration != generation)
                return;
            // Only the first reply after a reset is cached, so the offline view always shows the
            // start of the board.
            if (firstPage) {
                saveCache(jsonObject.toString());
                firstPage = false;
            }

            ArrayList<LeaderboardAdapter.LeaderboardEntry> result = parseLeaderBoard(jsonObject);
            // When a page has no entries, addPage is skipped and loadingMore stays true, which
            // ends scroll-triggered paging at the end of the board. A parse failure, which also
            // yields an empty list, has the same effect.
            if (result.size() > 0) {
                addPage(result);
            }

            loadingProgress.setVisibility(View.INVISIBLE);
            centerProgress.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(false);


        }, volleyError -> {
            // On failure loadingMore is cleared while page is left unchanged, so the next scroll
            // to the bottom retries the same page.
            if (requestGeneration != generation)
                return;
            // Remove loading progress //
            loadingProgress.setVisibility(View.INVISIBLE);
            centerProgress.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(false);
            loadingMore = false;
            volleyError.printStackTrace();
        });
    }

    public final void resetList() {
        // Bumping the generation here makes every reply still in flight be ignored. Page and
        // firstPage go back to their starting values so the next reply is treated as page 1 and
        // cached.
        generation++;
        page = 1;
        firstPage = true;
        loadingMore = false;
        adapter.clear();
        adapter.notifyDataSetChanged();

        loadingProgress.setVisibility(View.VISIBLE);
    }

    public final void addPage(ArrayList<LeaderboardAdapter.LeaderboardEntry> entries) {
        // Page is advanced only here, after a non-empty page: entries for page 1 move the next
        // request to page 2.
        page++;
        adapter.addAll(entries);
        adapter.notifyDataSetChanged();
        loadingMore = false;
    }

    public final ArrayList<LeaderboardAdapter.LeaderboardEntry> parseLeaderBoard(JSONObject jsonObject) {
        ArrayList<LeaderboardAdapter.LeaderboardEntry> resultList = new ArrayList<>();

        // A detached fragment gets an empty list, and no view is touched.
        if (!isAdded() || getActivity() == null) return resultList;

        try {
            JSONObject dataJsonObject = jsonObject.getJSONObject("res").getJSONObject("data");
            JSONArray array = dataJsonObject.getJSONArray("Data");

            boolean loggedIn = SessionHelper.hasStoredKey(getActivity());

            if (loggedIn) {
                // This runs before addPage increments page, so page == 1 here means the first page
                // is being parsed. The user's own header is filled only from that reply.
                if (page == 1) {
                    myPositionLayout.setVisibility(View.VISIBLE);
                }
                myPositionLayout.setOnClickListener(v -> ActivityNavigator.startProfileWithoutData(getActivity()));

                UserProfile profile = UserProfile.getInstance(getActivity());

                if (page == 1) {
                    int myIndex = dataJsonObject.getInt("current_position");

                    // A current_position of -1 hides the header, meaning the user has no place on
                    // this board. Any other value fills it with the avatar, the name, the score
                    // from current_score and a frame colour.
                    if (myIndex != -1) {
                        int myScore = dataJsonObject.getInt("current_score");

                        AvatarHelper.loadAvatar(getActivity(), profileImage, profile.getPlayerId(), R.drawable.ic_avatar);
                        myIndexText.setText(myIndex + "");
                        myNameText.setText(profile.getFullName());
                        myNumberText.setText(myScore + "");

                        // Ranks 1, 2 and 3 get gold, silver and bronze frames. Every other rank,
                        // such as 4 or 120, gets the theme colour.
                        switch (myIndex) {
                            case 1:
                                colorFrame.setBackgroundResource(R.color.gold_color);
                                break;
                            case 2:
                                colorFrame.setBackgroundResource(R.color.silver_color);
                                break;
                            case 3:
                                colorFrame.setBackgroundResource(R.color.bronze_color);
                                break;
                            default:
                                colorFrame.setBackgroundResource(R.color.theme_color);
                                break;
                        }
                    } else {
                        myPositionLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                myPositionLayout.setVisibility(View.GONE);
            }

            // An empty "Data" array returns an empty list, which the caller reads as the end of
            // the board.
            if (array == null || array.length() == 0) {
                return new ArrayList<>();
            }

            // Each element must have id, value, name, rowid, Details and pic. A missing key
            // throws, and the entries parsed before it are still returned.
            for (int i = 0; i < array.length(); i++) {
                JSONObject newsJsonObject = array.getJSONObject(i);

                int id = newsJsonObject.getInt("id");
                String score = newsJsonObject.getString("value");
                String name = newsJsonObject.getString("name");
                String rank = newsJsonObject.getString("rowid");
                String reason = newsJsonObject.getString("Details");
                String imageUrl = newsJsonObject.getString("pic");

                resultList.add(new LeaderboardAdapter.LeaderboardEntry(id, score, name, rank, reason, imageUrl));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    public final String loadCachedData() {
        String cachedData = "";
        if (isAdded() && this.getActivity() != null) {
            SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            // Each board type has its own key, so type 2 is stored as LEADER_BOARD_2. An absent
            // key yields an empty string.
            cachedData = sharedPreferences.getString("LEADER_BOARD_" + leaderBoardType, "");
        }
        return cachedData;
    }

    public final void saveCache(String json) {
        if (isAdded() && getActivity() != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("LEADER_BOARD_" + leaderBoardType, json);
            // apply() writes the preferences asynchronously and does not report failure.
            editor.apply();
        }
    }
}

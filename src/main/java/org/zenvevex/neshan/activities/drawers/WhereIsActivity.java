package org.zenvevex.neshan.activities.drawers;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.core.AppUtils;
import app.data.ServiceFactory;
import app.location.CacheScope;
import app.map.PrefsStore;
import app.map2.ApiResponse;
import app.profile.UserProfile;
import app.ui.adapters.ProfilePagerAdapter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Location sharing: the players who follow the user (page 0) and those the user follows (page 1),
 * as WhereIsFragment tabs. The lists come with the where-is token registration. Choosing to see a
 * followed player on the map returns RESULT_OK with "title" and "playerId".
 */
public class WhereIsActivity extends AppCompatActivity {
    /**
     * The user's player id, login token and city, as every where-is request sends them.
     */
    public int regionId;
    public String userToken;
    /**
     * The same fixed city goes with every request.
     */
    public String cityName = "tehran";

    public ViewPager viewPager;
    public View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_where_is);

        // Read once here, so every later request uses the player id and token from when the screen
        // opened.
        regionId = UserProfile.getInstance(this).getPlayerId();
        userToken = AppUtils.getLoginToken(this);

        viewPager = findViewById(R.id.viewPager);
        loadingView = findViewById(R.id.pbLoading);
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);

        // Opens on page 1, the players the user follows.
        loadData(1);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Reloads both lists and then shows the given page (0 followers, 1 followings).
     */
    public void loadData(final int page) {
        showLoading();
        // Falls back to "" when no FCM token has been stored.
        String fcmToken = PrefsStore.getInstance(this).getString(CacheScope.General, "FCM_TOKEN", "");
        ServiceFactory.getWhereIsService().registerToken(regionId, userToken, cityName,
                UserProfile.getInstance(this).getFullName(), fcmToken).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The answer can arrive after the user has left. A finishing screen skips all UI
                // work.
                if (isFinishing())
                    return;
                hideLoading();
                // Needs both a successful status and a body. Otherwise the current pages stay and
                // only a toast is shown.
                if (ServiceFactory.isSuccessful(response) && response.body() != null) {
                    // A new adapter replaces both lists, which is why the page has to be set
                    // again.
                    viewPager.setAdapter(new ProfilePagerAdapter(getSupportFragmentManager(), response.body()));
                    viewPager.setCurrentItem(page, false);
                } else {
                    Toast.makeText(WhereIsActivity.this, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // The trace is printed even for a finishing screen; only the UI work is skipped.
                t.printStackTrace();
                if (isFinishing())
                    return;
                hideLoading();
                Toast.makeText(WhereIsActivity.this, "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

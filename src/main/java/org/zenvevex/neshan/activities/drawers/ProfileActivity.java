/*
 * Shows a user profile screen, either for the signed-in user from UserProfile.getInstance or for
 * another player whose JSON arrives in the "player_data" intent extra. onCreate only stores that
 * extra. Each onResume calls setupViews, which inflates the layout, styles the widgets, picks the
 * profile source and hides buttons to match, then hands the UserProfile to bindPlayer to fill
 * texts, the medal, button actions and the badge grid. canEdit and hasPlayerData start true and
 * false and are flipped only when external data is shown. The report button opens a dialog whose
 * text goes to sendReport, which posts the parameters from buildReportParams through HttpClient.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.map.AvatarHelper;
import app.network.HttpClient;
import app.profile.UserProfile;
import app.ui.adapters.BadgeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.traffic.tehran.R;

public class ProfileActivity extends AppCompatActivity {
    //region widgets
    public ImageView medalImageView;
    public TextView nameTextView;
    public TextView levelTextView;
    public TextView pointTextView;
    public TextView pointValidTextView;
    public FloatingActionButton editButton;
    public FloatingActionButton reportButton;
    public FloatingActionButton showButton;
    public RecyclerView recyclerView;
    public Typeface fontTypeface;
    //endregion

    public String playerData;
    public boolean canEdit = true;
    public UserProfile player;

    public boolean hasPlayerData = false;


    /**
     * Expects an object with res.data holding name, score, user_level, impact, id, gender, a
     * points object with Validated, and an additional array of badges. Any missing key or wrong
     * type throws JSONException, which is caught and turns into a null return; setupViews treats
     * null as a server error. A badge entry for which Badge.fromJson returns null is skipped, so
     * the list can be shorter than the array.
     */
    public final UserProfile parsePlayer(String playerData) {
        UserProfile player;
        try {
            JSONObject s = new JSONObject(playerData);
            JSONObject data = s.getJSONObject("res").getJSONObject("data");
            player = UserProfile.create(this);
            player.setFullName(data.getString("name"));
            player.setScore(data.getInt("score"));
            player.setUserLevel(data.getInt("user_level"));
            player.setImpact(data.getInt("impact"));
            player.setPlayerId(data.getInt("id"));

            JSONObject points = data.getJSONObject("points");
            player.setValidPoint(points.getInt("Validated"));

            ArrayList<UserProfile.Badge> badges = new ArrayList<>();
            JSONArray jBadges = data.getJSONArray("additional");
            for (int i = 0; i < jBadges.length(); i++) {
                UserProfile.Badge tempBadge = UserProfile.Badge.fromJson(getBaseContext(), jBadges.getJSONObject(i), true);
                if (tempBadge != null) {
                    badges.add(tempBadge);
                }
            }
            player.setBadges(badges);

            // Only the exact value "m" gives MALE; any other string, such as "f" or "", gives
            // FEMALE.
            if ("m".equals(data.getString("gender")))
                player.setGender(UserProfile.Gender.MALE);
            else
                player.setGender(UserProfile.Gender.FEMALE);

            return player;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null when the extra is absent, and setupViews reads null as showing the signed-in
        // user's own profile.
        playerData = getIntent().getExtras().getString("player_data", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in setupViews, and it behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole screen is rebuilt on every resume, so coming back from the login screen opened
        // by the edit button inflates the layout again and rebinds from the current profile
        // source.
        setupViews();
    }

    /**
     * Returns false once another player's data has been shown, because setupViews clears canEdit
     * in that branch.
     */
    public boolean isEditable() {
        return canEdit;
    }

    public final void setupViews() {
        // The font path comes from a string resource. This typeface is also used later by the
        // report dialog, so setupViews must run before showReportDialog.
        fontTypeface = Typeface.createFromAsset(getAssets(), getResources().getString((R.string.font_path)));

        // The layout has to be set before any findViewById below, or the lookups find no views.
        setContentView(R.layout.activity_profile);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        ImageView profileImageView = findViewById(R.id.profileImageView);
        medalImageView = findViewById(R.id.medalImageView);
        nameTextView = findViewById(R.id.fullNameTextView);
        levelTextView = findViewById(R.id.levelTextView);
        pointTextView = findViewById(R.id.pointTextView);
        TextView pointLabelTextView = findViewById(R.id.pointLabelTextView);
        pointValidTextView = findViewById(R.id.pointValidTextView);
        TextView pointValidLabelTextView = findViewById(R.id.pointValidLabelTextView);
        editButton = findViewById(R.id.editFloatingActionButton);
        reportButton = findViewById(R.id.reportFloatingActionButton);
        showButton = findViewById(R.id.showFloatingActionButton);
        recyclerView = findViewById(R.id.recyclerView);


        editButton.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));
        reportButton.setBackgroundTintList(getResources().getColorStateList(R.color.deny_button));
        showButton.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));

        collapsingToolbarLayout.setTitleEnabled(false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.profile);
        setSupportActionBar(toolbar);
        // The toolbar must already be installed as the support action bar before
        // getSupportActionBar() is called on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Toolbar keeps its title view in a private field, so reflection reads it to apply the
        // font and a size from an integer resource. If the field is missing or cannot be read, the
        // stack trace is printed and the title keeps its default style.
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView mtoolbar_title = (TextView) f.get(toolbar);
            mtoolbar_title.setTypeface(fontTypeface);
            mtoolbar_title.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        nameTextView.setTypeface(fontTypeface);
        levelTextView.setTypeface(fontTypeface);
        pointTextView.setTypeface(fontTypeface);
        pointLabelTextView.setTypeface(fontTypeface);
        pointValidTextView.setTypeface(fontTypeface);
        pointValidLabelTextView.setTypeface(fontTypeface);

        // A GridLayoutManager with span 3 lays the badges out three per row; it is stored through
        // its LinearLayoutManager supertype.
        LinearLayoutManager linearLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(linearLayoutManager);

        // With no external data the shared profile of the signed-in user is shown and the edit
        // button stays. With external data the screen becomes read-only: canEdit is cleared and
        // the edit button is hidden.
        if (playerData == null) {
            player = UserProfile.getInstance(this);
        } else {
            hasPlayerData = true;
            canEdit = false;
            player = parsePlayer(playerData);

            // A failed parse shows an error toast and closes the screen. The return stops
            // setupViews before player is dereferenced below.
            if (player == null) {
                Toast.makeText(this, R.string.profile_server_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            } else {
                editButton.setVisibility(View.GONE);
            }
        }

        // The avatar is fetched by player id with ic_avatar as the placeholder, and tapping it
        // opens the large version in showAvatarDialog.
        AvatarHelper.loadAvatar(this, profileImageView, player.getPlayerId(), R.drawable.ic_avatar);
        profileImageView.setOnClickListener(v -> showAvatarDialog());


        // Reporting makes sense only for another player, so the button is hidden on the user's own
        // profile.
        if (!hasPlayerData) {
            reportButton.setVisibility(View.GONE);
        }

        // The show button becomes visible only while the static titleClicked flag of
        // RightDrawerFragment4 is set; otherwise it keeps the visibility from the layout.
        if (RightDrawerFragment4.titleClicked)
            showButton.setVisibility(View.VISIBLE);


        bindPlayer(player);
    }

    /**
     * Shows the same avatar larger in a borderless dialog. The progress bar is hidden the first
     * time a layout change finds a drawable in the image view, which happens once the image has
     * been set.
     */
    public final void showAvatarDialog() {
        final Dialog dialog = new Dialog(ProfileActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_avatar);
        dialog.setTitle("Title...");

        ImageView bigAvatarImageView = dialog.findViewById(R.id.bigAvatarImageView);
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        AvatarHelper.loadAvatar(this, bigAvatarImageView, player.getPlayerId(), R.drawable.ic_avatar);
        bigAvatarImageView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bigAvatarImageView.getDrawable() != null) {
                progressBar.setVisibility(View.GONE);
            }
        });

        Window window = dialog.getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Builds the report dialog from layout_report, titled with the reported player's name. On
     * submit the trimmed text is passed to sendReport on a new thread. Cancel only closes the
     * dialog.
     */
    public final void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        View dialogView = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.layout_report, null);

        TextView dialogTitleTextView = dialogView.findViewById(R.id.reportTitleTextView);
        EditText editText = (dialogView.findViewById(R.id.reportDescriptionEditText));
        editText.setTypeface(fontTypeface);
        dialogTitleTextView.setTypeface(fontTypeface);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        dialogTitleTextView.setText(getString(R.string.report_user) + " " + player.getFullName());
        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.submit), (dialog, which) -> new Thread(() -> sendReport("" + editText.getText().toString().trim())).start());

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.show();

        // The buttons exist only after the dialog is shown, so their font is set after
        // builder.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(fontTypeface);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(fontTypeface);
    }

    /**
     * Fills the views from the given profile and wires the three floating buttons and the badge
     * adapter. For the medal, levels 1 to 3 pick medal_lvl_1 to medal_lvl_3, while level 0 or any
     * other value hides the medal. For example, level 2 shows medal_lvl_2 and level 5 hides it.
     */
    public final void bindPlayer(UserProfile player) {
        nameTextView.setText(player.getFullName());
        levelTextView.setText(player.getUserLevelName());
        pointTextView.setText(String.valueOf(player.getScore()));
        pointValidTextView.setText(String.valueOf(player.getValidPoint()));

        switch (player.getUserLevel()) {
            case 0:
                medalImageView.setVisibility(View.GONE);
                break;
            case 1:
                medalImageView.setImageResource(R.drawable.medal_lvl_1);
                break;
            case 2:
                medalImageView.setImageResource(R.drawable.medal_lvl_2);
                break;
            case 3:
                medalImageView.setImageResource(R.drawable.medal_lvl_3);
                break;
            default:
                medalImageView.setVisibility(View.GONE);
        }

        // The edit button opens the login screen.
        editButton.setOnClickListener(v -> {
            ActivityNavigator.startLogin(ProfileActivity.this);
        });
        reportButton.setOnClickListener(v -> showReportDialog());
        // Opens the user layer for this profile's player id; the lambda reads the id at click
        // time.
        showButton.setOnClickListener(v -> ActivityNavigator.showUserLayer(ProfileActivity.this, player.getPlayerId()));

        BadgeAdapter badgeAdapter = new BadgeAdapter(ProfileActivity.this, player.getBadges());
        recyclerView.setAdapter(badgeAdapter);

    }

    /**
     * The request is posted through HttpClient.requestOnUiThread, and one short toast reports
     * success or failure.
     */
    public final void sendReport(String message) {

        HttpClient.requestOnUiThread(ProfileActivity.this,
                buildReportParams(message),
                response -> Toast.makeText(ProfileActivity.this, getString(R.string.report_sent), Toast.LENGTH_SHORT).show(),
                throwable -> Toast.makeText(ProfileActivity.this, getString(R.string.report_not_sent), Toast.LENGTH_SHORT).show());
    }

    /**
     * Form parameters for the report call. The player id is turned into text by string
     * concatenation, and the login token is sent as uuid.
     */
    public final Map<String, String> buildReportParams(String message) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "Report");
        params.put("type", "player");
        params.put("id", player.getPlayerId() + "");
        params.put("message", message);
        params.put("uuid", AppUtils.getLoginToken(ProfileActivity.this));
        return params;
    }
}

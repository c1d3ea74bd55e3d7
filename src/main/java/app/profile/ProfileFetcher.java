package app.profile;

import android.content.Context;

import java.util.ArrayList;

import app.core.SessionHelper;
import app.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the stored UserProfile from the server (v4 ZurichMobileV10/profile, the same request
 * SessionHelper.downloadProfile makes; the login token identifies the user). Nothing changes when
 * the request fails or the reply lacks a key.
 */
public class ProfileFetcher {
    public final Context context;

    public ProfileFetcher(Context context) {
        this.context = context;
    }

    public static ProfileFetcher create(Context context) {
        return new ProfileFetcher(context);
    }

    public void fetchProfile() {
        // The own profile is the login token's (-1: no player id); a stored id may be a guest's from before the login.
        HttpClient.requestV4Json(SessionHelper.buildProfileParams(context, -1),
                json -> saveProfile(json), null);
    }

    /**
     * Reads res.data {name, score, user_level, impact, id, points.Validated, additional[], gender,
     * warning, can_logout} into the stored profile.
     */
    public final void saveProfile(JSONObject json) {
        try {
            // Every required key is read before anything is written, so a missing one throws here
            // and nothing, not even a badge, is stored.
            JSONObject data = json.getJSONObject("res").getJSONObject("data");
            String name = data.getString("name");
            int score = data.getInt("score");
            int level = data.getInt("user_level");
            int impact = data.getInt("impact");
            int id = data.getInt("id");
            int validated = data.getJSONObject("points").getInt("Validated");
            ArrayList<UserProfile.Badge> badges = new ArrayList<>();
            JSONArray jBadges = data.getJSONArray("additional");
            for (int i = 0; i < jBadges.length(); i++) {
                // A badge lacking a key is skipped rather than failing the profile; each kept one
                // is also saved under its id for fromPreferences.
                UserProfile.Badge badge = UserProfile.Badge.fromJson(context, jBadges.getJSONObject(i), true);
                if (badge != null) {
                    badges.add(badge);
                }
            }

            // Stored in one write, so who watches the profile never sees one half of another user's.
            UserProfile profile = UserProfile.getInstance(context);
            profile.fullName = name;
            profile.score = score;
            profile.userLevel = level;
            profile.impact = impact;
            profile.playerId = id;
            profile.validPoint = validated;
            profile.badges = badges;
            // Any value but "m", a missing one included, gives FEMALE.
            profile.gender = "m".equals(data.optString("gender")) ? UserProfile.Gender.MALE : UserProfile.Gender.FEMALE;
            // These two are optional and read as false when absent.
            profile.hasWarning = data.optBoolean("warning", false);
            profile.canLogout = data.optBoolean("can_logout", false);
            profile.save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

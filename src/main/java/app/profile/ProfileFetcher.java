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
        // No player id: the token names the user, whose id changes with a login.
        HttpClient.requestV4Json(SessionHelper.buildProfileParams(context, -1),
                json -> saveProfile(json), null);
    }

    /**
     * Reads res.data {name, score, user_level, impact, id, points.Validated, additional[], gender,
     * warning, can_logout} into the stored profile.
     */
    public final void saveProfile(JSONObject json) {
        try {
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
                UserProfile.Badge badge = UserProfile.Badge.fromJson(context, jBadges.getJSONObject(i), true);
                if (badge != null) {
                    badges.add(badge);
                }
            }

            UserProfile profile = UserProfile.getInstance(context);
            profile.setFullName(name);
            profile.setScore(score);
            profile.setUserLevel(level);
            profile.setImpact(impact);
            profile.setPlayerId(id);
            profile.setValidPoint(validated);
            profile.setBadges(badges);
            profile.setGender("m".equals(data.optString("gender")) ? UserProfile.Gender.MALE : UserProfile.Gender.FEMALE);
            profile.setHasWarning(data.optBoolean("warning", false));
            profile.setCanLogout(data.optBoolean("can_logout", false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

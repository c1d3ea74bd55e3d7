/*
 * Keeps the signed-in user's profile fields in memory and mirrors them into a preferences file. A
 * saved profile loads every key in its constructor and writes them all back together in save. An
 * unsaved profile (null preferences) lives in memory only. Fields can be set directly and then
 * saved once, as ProfileFetcher.saveProfile does, or one at a time through setters that each
 * rewrite the whole set. Badges are stored as one JSON array string. Parsing badges with save also
 * files each one under its id in the BADGES preferences, which fromPreferences reads back.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * The signed-in user's profile. getInstance gives the stored profile (preferences "PROFILE"), whose
 * setters save at once; create gives an unsaved profile, such as another player's parsed from a
 * server reply.
 */
public class UserProfile {

    public enum Gender {MALE, FEMALE}

    /**
     * Set by the first getInstance call and returned by every later one, whatever context is
     * passed then.
     */
    public static UserProfile instance;

    public final Context context;
    // Null for an unsaved profile
    public final SharedPreferences preferences;

    /**
     * -1 marks no known player, and hasPlayerId also treats 0 as none.
     */
    public int playerId = -1;
    public String fullName;
    public int score;
    public int userLevel;
    public int impact;
    public int validPoint;
    public ArrayList<Badge> badges = new ArrayList<>();
    public Gender gender = Gender.MALE;
    public boolean hasWarning;
    public boolean canLogout;

    public UserProfile(Context context, SharedPreferences preferences) {
        // The application context outlives any activity passed in, so the long-lived shared
        // instance does not keep an activity reachable. When the application context is null, the
        // given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = preferences;
        // load reads from the preferences, so an unsaved profile keeps the field defaults above.
        if (preferences != null) {
            load();
        }
    }

    /**
     * synchronized so that two threads asking at once still get one instance; the context only
     * matters on the first call.
     */
    public static synchronized UserProfile getInstance(Context context) {
        if (instance == null) {
            instance = new UserProfile(context, context.getSharedPreferences("PROFILE", Context.MODE_PRIVATE));
        }
        return instance;
    }

    public static UserProfile create(Context context) {
        return new UserProfile(context, null);
    }

    public final void load() {
        // These defaults match reset and the field initialisers, so an empty file gives a fresh
        // profile: playerId -1, null name, zeros, MALE and false flags.
        playerId = preferences.getInt("playerId", -1);
        fullName = preferences.getString("fullName", null);
        score = preferences.getInt("score", 0);
        userLevel = preferences.getInt("userLevel", 0);
        impact = preferences.getInt("impact", 0);
        validPoint = preferences.getInt("validPoint", 0);
        gender = Gender.valueOf(preferences.getString("gender", Gender.MALE.name()));
        hasWarning = preferences.getBoolean("hasWarning", false);
        canLogout = preferences.getBoolean("canLogout", false);
        // The list is replaced rather than cleared, so a list handed out earlier by getBadges
        // keeps its old items.
        badges = new ArrayList<>();
        try {
            // An empty array is read when no badges were saved. If a later entry fails to parse,
            // the badges read before it are kept.
            JSONArray array = new JSONArray(preferences.getString("badges", "[]"));
            for (int i = 0; i < array.length(); i++) {
                // save is false, so loading writes nothing to the BADGES preferences.
                Badge badge = Badge.fromJson(context, array.getJSONObject(i), false);
                if (badge != null) {
                    badges.add(badge);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void save() {
        // An unsaved profile keeps its changes in memory only.
        if (preferences == null) return;
        JSONArray array = new JSONArray();
        for (Badge badge : badges) {
            array.put(badge.toJson());
        }
        // All keys go through one editor and a single apply(), so the in-memory preferences see
        // the whole new profile at once, while the disk write happens in the background.
        preferences.edit()
                .putInt("playerId", playerId)
                .putString("fullName", fullName)
                .putInt("score", score)
                .putInt("userLevel", userLevel)
                .putInt("impact", impact)
                .putInt("validPoint", validPoint)
                .putString("gender", gender.name())
                .putBoolean("hasWarning", hasWarning)
                .putBoolean("canLogout", canLogout)
                .putString("badges", array.toString())
                .apply();
    }

    /**
     * Forgets the stored user (logout or data wipe).
     */
    public void reset() {
        // Only the PROFILE file is cleared; badges filed in the BADGES preferences by
        // Badge.fromJson stay as they are.
        if (preferences != null) {
            preferences.edit().clear().apply();
        }
        // The fields are reset by hand because nothing reloads after clear; they get the same
        // defaults load uses.
        playerId = -1;
        fullName = null;
        score = 0;
        userLevel = 0;
        impact = 0;
        validPoint = 0;
        badges = new ArrayList<>();
        gender = Gender.MALE;
        hasWarning = false;
        canLogout = false;
    }

    public int getPlayerId() {
        return playerId;
    }

    public boolean hasPlayerId() {
        // Both the -1 default and 0 count as no id.
        return playerId > 0;
    }

    public String getFullName() {
        return fullName;
    }

    public int getScore() {
        return score;
    }

    public int getUserLevel() {
        return userLevel;
    }

    /**
     * The level's display name; a level outside the named ones gives "".
     */
    public String getUserLevelName() {
        // Example: with four names, levels 0 to 3 give a name, and level 4 or -1 gives "".
        String[] names = context.getResources().getStringArray(R.array.user_level_names);
        return userLevel >= 0 && userLevel < names.length ? names[userLevel] : "";
    }

    public int getImpact() {
        return impact;
    }

    public int getValidPoint() {
        return validPoint;
    }

    public ArrayList<Badge> getBadges() {
        return badges;
    }

    public Gender getGender() {
        return gender;
    }

    // True while the account has no password of its own
    public boolean isHasWarning() {
        return hasWarning;
    }

    public boolean isCanLogout() {
        return canLogout;
    }

    /**
     * Each setter rewrites every key through save; on an unsaved profile it only sets the field.
     * To change several fields, assign them directly and call save once.
     */
    public void setPlayerId(int playerId) {
        this.playerId = playerId;
        save();
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
        save();
    }

    public void setScore(int score) {
        this.score = score;
        save();
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
        save();
    }

    public void setImpact(int impact) {
        this.impact = impact;
        save();
    }

    public void setValidPoint(int validPoint) {
        this.validPoint = validPoint;
        save();
    }

    public void setBadges(ArrayList<Badge> badges) {
        this.badges = badges;
        save();
    }

    public void setGender(Gender gender) {
        this.gender = gender;
        save();
    }

    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
        save();
    }

    public void setCanLogout(boolean canLogout) {
        this.canLogout = canLogout;
        save();
    }

    /**
     * A badge the player earned: {id, title, description, url}.
     */
    public static class Badge {
        public int id;
        public String title;
        public String description;
        public String url;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                // A null title, description or url drops its key, because JSONObject.put with null
                // removes it, and fromJson then returns null for that badge.
                json.put("title", title);
                json.put("description", description);
                json.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Null when a key is missing. With save, the badge is kept under its id so that
         * fromPreferences can rebuild it later (e.g. when its notification is opened).
         */
        public static Badge fromJson(Context context, JSONObject json, boolean save) {
            // Any missing or mistyped key lands in the catch, so a half-built badge is never
            // returned, and BADGES is written only after all four keys were read.
            try {
                Badge badge = new Badge();
                badge.id = json.getInt("id");
                badge.title = json.getString("title");
                badge.description = json.getString("description");
                badge.url = json.getString("url");
                // Filed under String.valueOf(id), so a later badge with the same id overwrites the
                // earlier one.
                if (save) {
                    context.getSharedPreferences("BADGES", Context.MODE_PRIVATE).edit()
                            .putString(String.valueOf(badge.id), badge.toJson().toString()).apply();
                }
                return badge;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Null when no badge was saved under this id.
         */
        public static Badge fromPreferences(Context context, String id) throws JSONException {
            // The key is the id's decimal string, the same form fromJson with save writes.
            String json = context.getSharedPreferences("BADGES", Context.MODE_PRIVATE).getString(id, null);
            if (json == null) return null;
            // save is false, so reading a stored badge does not write it back.
            return fromJson(context, new JSONObject(json), false);
        }
    }
}

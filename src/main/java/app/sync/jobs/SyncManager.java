/*
 * Keeps local data in step with a server by pulling batches of jobs, applying each one to a local
 * store, and then fetching the ids of validated and "don't know" points. sync() gets a request
 * from buildPacksParams and hands the reply to processPacks, which sends each job by its action
 * code to a JobHandler subclass together with the store that matches it, and then records the user
 * and player ids the server returned. While processPacks returns false, sync calls itself again;
 * once it returns true, sendPendingRequest fetches the status lists and applyResponse applies
 * them. The counters userId, playerId, validationId and dontKnowId are read from the settings
 * table at construction and written back there after each round, and packsFinished carries the
 * last packs result into a saved preference.
 */
package app.sync.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.data.ServiceFactory;
import app.network.HttpClient;
import app.points.PointLoader;
import app.points.db.ActionStore;
import app.points.db.CategoryListener;
import app.points.db.IconStore;
import app.points.db.ItemStore;
import app.points.db.LayerStore;
import app.points.db.RouteStore;
import app.points.db.SqlPointStore;
import app.search2.IndexManager;
import app.profile.UserProfile;
import app.sync.action.ActionAdd;
import app.sync.action.ActionRemove;
import app.sync.action.ActionUpdate;
import app.sync.category.CategoryAdd;
import app.sync.category.CategoryRemove;
import app.sync.category.CategoryUpdate;
import app.sync.icon.IconDelete;
import app.sync.icon.IconInsert;
import app.sync.icon.IconUpdate;
import app.sync.item.ItemAdd;
import app.sync.item.ItemRemove;
import app.sync.layer.LayerCategoryBind;
import app.sync.layer.LayerInsert;
import app.sync.point.PointDelete;
import app.sync.point.PointDeleteLegacy;
import app.sync.point.PointSync;
import app.sync.point.PointSyncSilent;
import app.sync.route.RouteAdd;
import app.sync.route.RouteRemove;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    /**
     * Set only by getInstance on its first call; later calls reuse this object and the Context it
     * was built with, whatever Context they pass.
     */
    public static SyncManager instance = null;
    /**
     * Holds the "last" value from the previous don't-know reply, is loaded from settings, and is
     * sent back as notknow_id.
     */
    public int dontKnowId = 0;
    /**
     * Holds the "last" value from the previous validated reply, is loaded from settings, and is
     * sent as both validate_id and id.
     */
    public int validationId = 0;
    public final Context context;
    public int userId = 0;
    /**
     * -1 means no player is known; refreshPlayerId raises it to 0 once the user level is positive,
     * and processPacks replaces it with the server's value.
     */
    public int playerId = -1;
    public boolean packsFinished = false;

    /**
     * Together with lastSentPlayerId, records the pair sent in the last packs request;
     * buildPacksParams returns null while both match the current ids. Starting at -1 makes the
     * first request go out unless userId is also -1.
     */
    public int lastSentUserId = -1;
    public int lastSentPlayerId = -1;

    /**
     * loadSettings must run first so that refreshPlayerId works on the stored player id rather
     * than the -1 default.
     */
    public SyncManager(Context context) {
        this.context = context;
        loadSettings();
        refreshPlayerId();
    }

    /**
     * Deleting before inserting leaves one validation row in settings. The insert relies on the
     * table's column order being key then value, which is how loadSettings reads it. An
     * SQLException is printed and swallowed, so callers cannot tell whether the save happened.
     */
    public static synchronized void saveValidation(Context context, int validationId) {
        try {
            Connection con = ServiceFactory.getConnection(context);

            con.createStatement().execute("DELETE FROM settings WHERE `key` ='validation' ");

            PreparedStatement statement = con.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            statement.setString(1, "validation");
            statement.setInt(2, validationId);
            statement.execute();

            String url = "validation:" + validationId;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delete-then-insert pattern as saveValidation, applied to the single dontknow row.
     */
    public static synchronized void saveDontKnow(Context context, int dontKnowId) {
        try {
            Connection con = ServiceFactory.getConnection(context);
            con.createStatement().execute("DELETE FROM settings WHERE `key` ='dontknow' ");

            PreparedStatement statement = con.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            statement.setString(1, "dontknow");
            statement.setInt(2, dontKnowId);
            statement.execute();

            String url = "dontknow:" + dontKnowId;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * refreshPlayerId runs on every call, not only when the instance is created, so a user level
     * that has risen since then is picked up.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context);
        }
        instance.refreshPlayerId();
        return instance;
    }

    /**
     * Marks each server id in "ids" as validated (1). An SQLException stops the loop at that id,
     * yet validationId still moves to "last". A JSONException thrown inside the loop leaves the
     * method before validationId changes.
     */
    public final void applyValidated(JSONObject validated) throws JSONException {
        try {
            Connection con = ServiceFactory.getConnection(context);
            PreparedStatement statement = con.prepareStatement("UPDATE points set is_validate=1 where server_id=?");
            JSONArray ids = validated.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                statement.setInt(1, ids.getInt(i));
                statement.execute();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        validationId = validated.getInt("last");
    }

    /**
     * Unlike applyValidated, each id has its own catch, so an id that is not an int or fails to
     * update is skipped and the rest are still marked -1.
     */
    public final void applyDontKnow(JSONObject dontKnow) throws JSONException {
        try {
            Connection con = ServiceFactory.getConnection(context);
            PreparedStatement statement = con.prepareStatement("UPDATE points set is_validate=-1 where server_id=?");
            JSONArray ids = dontKnow.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                try {
                    statement.setInt(1, ids.getInt(i));
                    statement.execute();
                } catch (Exception ignored) {
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dontKnowId = dontKnow.getInt("last");
    }

    /**
     * Returns null when userId and playerId equal the pair already sent. The pair is recorded
     * before any request is made, so a failed request must reset it, which sync's error handler
     * does. Example: after sending user 7 and player 3, the next call returns null until
     * processPacks stores a different user or player.
     */
    public final synchronized Map<String, String> buildPacksParams() {
        refreshPlayerId();
        if (lastSentUserId == userId && lastSentPlayerId == playerId) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "getPacks");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("user", String.valueOf(userId));
        params.put("player", String.valueOf(playerId));
        lastSentUserId = userId;
        lastSentPlayerId = playerId;
        return params;
    }

    /**
     * Only ever lifts a negative playerId to 0 and never lowers it. At user level 2, -1 becomes 0
     * and 4 stays 4; at level 0, -1 stays -1.
     */
    @Deprecated
    public final void refreshPlayerId() {
        UserProfile userProfile = UserProfile.getInstance(context);
        if (userProfile.getUserLevel() > 0) {
            playerId = Math.max(playerId, 0);
        }
    }

    /**
     * Built fresh on every call from the stored counters; there is no skip check like the one in
     * buildPacksParams.
     */
    public final synchronized Map<String, String> buildValidationParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "playerValidateAndNotKnow");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("notknow_id", String.valueOf(dontKnowId));
        params.put("validate_id", String.valueOf(validationId));
        params.put("id", String.valueOf(validationId));
        return params;
    }

    /**
     * Holds the index writer for the whole batch, and all jobs share one instance of each store.
     * Each job has its own try, so an unknown action code or a failing handler skips only that
     * job. Any other exception, such as a missing "user" field, leads to the final return true,
     * which sync treats as finished.
     */
    public final synchronized boolean processPacks(JSONObject response) {
        boolean acquired = false;
        try {
            IndexManager.instance.acquireWriter(context);
            acquired = true;
            if (!response.isNull("packs")) {
                SqlPointStore pointStore = new SqlPointStore(context);
                IconStore iconStore = new IconStore(context);
                CategoryListener categoryListener = new CategoryListener(context);
                LayerStore layerStore = new LayerStore(context);
                ActionStore actionStore = new ActionStore(context);
                ItemStore itemStore = new ItemStore(context);
                RouteStore routeStore = new RouteStore(context);
                JSONArray packs = response.getJSONArray("packs");
                for (int i = 0; i < packs.length(); i++) {
                    JSONObject pack = packs.getJSONObject(i);
                    JSONArray jobs = pack.getJSONArray("jobs");
                    for (int j = 0; j < jobs.length(); j++) {
                        // A null entry in a pack's jobs array is skipped without error.
                        if (jobs.isNull(j)) {
                            continue;
                        }
                        JSONObject job = jobs.getJSONObject(j);
						try {
                            // valueOf needs the exact constant name; an unknown code throws
                            // IllegalArgumentException, which the per-job catch absorbs.
                            JobHandler.JobAction action = JobHandler.JobAction.valueOf(job.getString("action"));
                            JobHandler executor = null;
                            switch (action) {
                                case AT:
                                    executor = new PointSync(context);
                                    break;
								case A:
									executor = new PointSyncSilent(context);
									break;
                                case DT:
                                    executor = new PointDeleteLegacy(context);
                                    break;
                                case D:
                                    executor = new PointDelete(context);
                                    break;
                                case AL:
                                    executor = new IconInsert(context);
                                    break;
                                case EL:
                                    executor = new IconUpdate(context);
                                    break;
                                case DL:
                                    executor = new IconDelete(context);
                                    break;
                                case AC:
                                    executor = new CategoryAdd(context);
                                    break;
                                case EC:
                                    executor = new CategoryUpdate(context);
                                    break;
                                case DC:
                                    executor = new CategoryRemove(context);
                                    break;
                                case ALC:
                                    executor = new LayerInsert(context);
                                    break;
                                case DLC:
                                    executor = new LayerCategoryBind(context);
                                    break;
                                case AM:
                                    executor = new ActionAdd(context);
                                    break;
                                case EM:
                                    executor = new ActionUpdate(context);
                                    break;
                                case DM:
                                    executor = new ActionRemove(context);
                                    break;
								case AML:
									executor = new ItemAdd(context);
									break;
								case DML:
									executor = new ItemRemove(context);
									break;
                                case AMS:
                                    executor = new RouteAdd(context);
                                    break;
                                case DMS:
                                    executor = new RouteRemove(context);
                                    break;
                            }
                            // execute is declared on JobHandler with a PointStore parameter, so
                            // each store passed here must be a PointStore subtype. The second
                            // switch only picks which store goes with the handler chosen above.
                            switch (action) {
                                case AT:
									case A:
                                executor.execute(job.getJSONObject("data"), pointStore);
                                break;
                                case DT:
                                case D:
                                    executor.execute(job.getJSONObject("data"), pointStore);
                                    break;
                                case AL:
                                case EL:
                                case DL:
                                    executor.execute(job.getJSONObject("data"), iconStore);
                                    break;
                                case AC:
                                case EC:
                                case DC:
                                    executor.execute(job.getJSONObject("data"), categoryListener);
                                    break;
                                case ALC:
                                case DLC:
                                    executor.execute(job.getJSONObject("data"), layerStore);
                                    break;
                                case AM:
								case EM:
                                case DM:
                                    executor.execute(job.getJSONObject("data"), actionStore);
                                    break;
								case AML:
                                case DML:
                                    executor.execute(job.getJSONObject("data"), itemStore);
                                    break;
                                case AMS:
                                case DMS:
                                    executor.execute(job.getJSONObject("data"), routeStore);
                                    break;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Read even when "packs" is null. A missing field throws here before the ids change,
            // and the method then returns true.
            userId = response.getInt("user");
            playerId = response.getInt("player");
            // When the server reports the last batch, points are reloaded from page 0 before the
            // result is returned.
            if (response.getBoolean("finished")){
                PointLoader.loadPage(context, 0);
            }
            return response.getBoolean("finished");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, so the index writer taken at the start is always released,
            // even when parsing throws; a writer that failed to open is not released.
            if (acquired)
                IndexManager.instance.release();
        }
        // Reached only after an exception in the outer try, and it ends the sync loop as if all
        // packs were finished.
        return true;

    }

    /**
     * Each counter is saved right after its ids are applied. If the don't-know part throws, the
     * validation counter has already been stored.
     */
    public final void applyResponse(JSONObject response) throws JSONException {
        JSONObject body = response.getJSONObject("res").getJSONObject("data");
        applyValidated(body.getJSONObject("playersvalidated"));
        saveValidation(context, validationId);
        applyDontKnow(body.getJSONObject("playersNotKnow"));
        saveDontKnow(context, dontKnowId);
    }

    /**
     * On success, the new ids are saved first. If processPacks returned false, pack_finished is
     * stored as false and sync runs again, but that call sends a request only if the user or
     * player id changed, as buildPacksParams decides. On true, the validation round follows.
     */
    public synchronized void sync() {

        Map<String, String> params = buildPacksParams();
        if (params == null)
            return;
        HttpClient.requestV4Json(params, response -> {
            packsFinished = processPacks(response);
            saveUserAndPlayer(context, userId, playerId);
            if (!packsFinished) {
                savePacksFinished(false);
                sync();
            } else {
                sendPendingRequest();
            }
        }, error -> {
            // The user value differs from any user id of at least 0, so the next buildPacksParams
            // call is not skipped. With playerId 5 this becomes lastSentPlayerId 0,
            // lastSentUserId -1.
            lastSentPlayerId = playerId > 0 ? 0 : -1;
            lastSentUserId = -1;
            String url = "err:" + error.getMessage();
        });


    }

    /**
     * pack_finished is written on success and on error, after the validation round, so it becomes
     * true only after this request completes either way.
     */
    public final void sendPendingRequest() {
        HttpClient.requestV4Json(buildValidationParams(), response -> {
            try {
                // Failures while applying the reply are printed, and the preference is still saved
                // after them.
                applyResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            savePacksFinished(packsFinished);
        }, error -> {
            savePacksFinished(packsFinished);
            error.printStackTrace();
        });
    }

    /**
     * One prepared statement is reused for both inserts. The shared delete clears both rows first,
     * so a failure between the two inserts can leave only the user row.
     */
    public static synchronized void saveUserAndPlayer(Context context, int userId, int playerId) {
        try {
            Connection con = ServiceFactory.getConnection(context);

            con.createStatement().execute("DELETE FROM settings WHERE `key`='user' or `key`='player'");

            PreparedStatement statement = con.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");

            statement.setString(1, "user");
            statement.setInt(2, userId);
            statement.execute();

            statement.setString(1, "player");
            statement.setInt(2, playerId);
            statement.execute();
            String url = "user-player:" + userId + "**" + playerId;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * apply() queues the write in the background, so a reader may briefly still see the old value.
     */
    public final void savePacksFinished(boolean finished) {
        SharedPreferences preferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("pack_finished", finished).apply();
    }

    /**
     * Rows with other keys are ignored. A missing row leaves its field at the default: 0, or -1
     * for playerId.
     */
    public final void loadSettings() {

        try {
            Connection con = ServiceFactory.getConnection(context);
            ResultSet resultSet = con.createStatement().executeQuery("SELECT * FROM SETTINGS");
            while (resultSet.next()) {
                if (resultSet.getString("key").equals("user")) {
                    userId = resultSet.getInt("value");
                } else if (resultSet.getString("key").equals("player")) {
                    playerId = resultSet.getInt("value");
                } else if (resultSet.getString("key").equals("dontknow")) {
                    dontKnowId = resultSet.getInt("value");
                } else if (resultSet.getString("key").equals("validation")) {
                    validationId = resultSet.getInt("value");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Returns -1 until a player id is loaded, returned by the server, or raised to 0 by
     * refreshPlayerId.
     */
    public int getPlayerId() {
        return playerId;
    }
}

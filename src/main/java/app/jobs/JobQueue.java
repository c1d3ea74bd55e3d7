/*
 * Keeps outgoing requests as JSON strings in shared preferences and replays them. Each enqueue
 * method takes a fresh id from nextId, builds the request for it, and store writes the type tag
 * and the request's serialize() string under job_<id>. processJobs reads all jobs with loadJobs in
 * id order, rebuilds each with restore and starts it, marking v4 requests in runningJobs so a
 * second pass does not resend them while they are in flight. Jobs leave the preferences only
 * through deleteJob, so a job whose send fails is tried again on the next pass; nextId, store and
 * deleteJob all lock on JobQueue.class.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.carto.core.MapPos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zenvevex.neshan.zurich.request.RoadEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outgoing contributions, kept until the server took them. Each job is stored in the
 * "DATABASE" preferences (which SessionHelper.clearAllUserData wipes after a last processJobs)
 * as {"type", "data"}, data being the request's serialize() string, under "job_&lt;id&gt;".
 * processJobs sends every stored job through its request class; the request deletes the job
 * (deleteJob) once the server answered it as done, so a failed job is sent again next time.
 */
public class JobQueue {
    /**
     * Ids of v4 jobs whose request is in flight; processJobs skips them, BaseRequest.execute
     * removes them when the reply or the error arrives.
     */
    public static final Collection<Integer> runningJobs = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * The id counter under KEY_LAST_ID lives in this same file, which is why loadJobs filters keys
     * by KEY_PREFIX and by value type.
     */
    public static final String PREFS = "DATABASE";
    /**
     * A job key is this prefix followed by the decimal id, e.g. job_12; loadJobs parses the part
     * after the prefix back to an int.
     */
    public static final String KEY_PREFIX = "job_";
    /**
     * Highest id handed out so far; when absent it reads as 0, so the first job gets id 1.
     */
    public static final String KEY_LAST_ID = "last_job_id";

    /**
     * The tags are written into every stored job and matched in restore's switch; renaming one
     * leaves already stored jobs of that type unrestorable, since restore then returns null and
     * processJobs neither sends nor deletes them.
     */
    public static final String TYPE_ADD_POINT = "AddPoint";
    public static final String TYPE_EDIT_POINT = "EditPoint";
    public static final String TYPE_DELETE_POINT = "DeletePoint";
    public static final String TYPE_POINT_IMAGE = "PointImage";
    public static final String TYPE_VALIDATE = "Validate";
    public static final String TYPE_DONT_KNOW = "DontKnow";
    public static final String TYPE_VIOLATION = "Violation";
    public static final String TYPE_VIEW_POINT = "ViewPoint";
    public static final String TYPE_POINT_COMMENT = "PointComment";
    public static final String TYPE_POINT_ERROR_REPORT = "PointErrorReport";
    public static final String TYPE_ROAD_ERROR_REPORT = "RoadErrorReport";
    public static final String TYPE_ADD_EVENT = "AddEvent";
    public static final String TYPE_GALSA_RIX = "GalsaRix";
    public static final String TYPE_LOGOUT = "Logout";

    public final Context context;
    public final SharedPreferences preferences;

    /**
     * Every request built here gets this context; the preferences are opened once, in private
     * mode.
     */
    public JobQueue(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void enqueueAddPoint(int pointId) {
        // Same as enqueueAddPointWithTags with a null image list.
        enqueueAddPointWithTags(pointId, null);
    }

    public void enqueueAddPointWithTags(int pointId, List<String> imagePaths) {
        // The id is taken first because the request keeps it as its job id and store uses the same
        // id for the preference key.
        int id = nextId();
        store(id, TYPE_ADD_POINT, new AddPointRequest(context, id, pointId, imagePaths));
    }

    public void enqueueEditPoint(int newPointId, int oldPointId) {
        int id = nextId();
        store(id, TYPE_EDIT_POINT, new EditPointRequest(context, id, newPointId, oldPointId));
    }

    public void enqueueDeletePoint(int pointId) {
        int id = nextId();
        store(id, TYPE_DELETE_POINT, new DeletePointRequest(context, id, pointId));
    }

    public void enqueuePointImage(int pointId, String imagePath) {
        int id = nextId();
        store(id, TYPE_POINT_IMAGE, new PointImageRequest(context, id, pointId, imagePath));
    }

    public void enqueueValidate(int pointId, boolean validate) {
        int id = nextId();
        store(id, TYPE_VALIDATE, new ValidateRequest(context, id, pointId, validate));
    }

    public void enqueueDontKnow(int pointId) {
        int id = nextId();
        store(id, TYPE_DONT_KNOW, new PointStatusRequest(context, id, pointId));
    }

    public void enqueueViolation(int violationCode) {
        int id = nextId();
        store(id, TYPE_VIOLATION, new ViolationRequest(context, id, violationCode));
    }

    public void enqueueViewPoint(int pointId) {
        int id = nextId();
        store(id, TYPE_VIEW_POINT, new ViewPointRequest(context, id, pointId));
    }

    public void enqueuePointComment(int pointId, String comment, int rating) {
        int id = nextId();
        store(id, TYPE_POINT_COMMENT, new PointCommentRequest(context, id, pointId, comment, rating));
    }

    public void enqueuePointErrorReport(int pointId, int errorType, String description, String imagePath) {
        int id = nextId();
        store(id, TYPE_POINT_ERROR_REPORT, new PointErrorReportRequest(context, id, pointId, errorType, description, imagePath));
    }

    public void enqueueRoadErrorReport(RoadEntity report) {
        int id = nextId();
        store(id, TYPE_ROAD_ERROR_REPORT, new RoadErrorReportRequest(context, id, report));
    }

    public void enqueueAddEvent(MapPos position, String description, String imagePath, String audioPath) {
        int id = nextId();
        store(id, TYPE_ADD_EVENT, new PointNoteRequest(context, id, position, description, imagePath, audioPath));
    }

    public void enqueueGalsaRix(String type, MapPos snappedPos, MapPos gpsPos, int speed, float degree, long time) {
        int id = nextId();
        store(id, TYPE_GALSA_RIX, new PositionReportRequest(context, id, type, snappedPos, gpsPos, speed, degree, time));
    }

    public void enqueueLogout() {
        int id = nextId();
        store(id, TYPE_LOGOUT, new LogoutRequest(context, id));
    }

    /**
     * Sends every stored job that is not already in flight, oldest first.
     */
    public void processJobs() {
        // loadJobs returns a TreeMap, so jobs start in ascending id order; with stored ids 3, 10
        // and 9 they are sent as 3, 9, 10.
        for (Map.Entry<Integer, JSONObject> entry : loadJobs().entrySet()) {
            int id = entry.getKey();
            // An id in runningJobs belongs to a v4 request still waiting for its reply; starting
            // it again would send it a second time.
            if (runningJobs.contains(id)) {
                continue;
            }
            try {
                // getString throws JSONException when type or data is missing; the catch below
                // then only logs, and the job stays stored.
                String type = entry.getValue().getString("type");
                String data = entry.getValue().getString("data");
                // restore returns null for an unknown tag, which matches neither branch, so such a
                // job is kept but never sent.
                Object job = restore(id, type, data);
                if (job instanceof BaseRequest) {
                    // Marked before execute so that a processJobs pass running in the meantime
                    // skips it; BaseRequest.execute clears the mark when the reply or the error
                    // arrives.
                    runningJobs.add(id);
                    ((BaseRequest) job).execute(id, this);
                } else if (job instanceof RestJob) {
                    ((RestJob) job).sendRequest(this);
                }
            } catch (Exception e) {
                // Clears the mark when restore or execute threw, so the next pass tries the job
                // again; for a RestJob, whose id is never added, the removal does nothing.
                runningJobs.remove(id);
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes one stored job; commit writes synchronously, and the lock is the one nextId and
     * store hold.
     */
    public void deleteJob(int id) {
        synchronized (JobQueue.class) {
            preferences.edit().remove(KEY_PREFIX + id).commit();
        }
    }

    /**
     * Removes the pending add jobs of a local point that are not in flight; true when one was
     * removed, i.e. the server has not been sent the point.
     */
    public boolean removeAddPoints(int pointId) {
        // Every matching job is deleted, not just the first; the flag tells whether at least one
        // was.
        boolean removed = false;
        for (Map.Entry<Integer, JSONObject> entry : loadJobs().entrySet()) {
            try {
                // Only add-point jobs are candidates, and one already in runningJobs is left in
                // place and does not count as removed.
                if (!TYPE_ADD_POINT.equals(entry.getValue().getString("type"))
                        || runningJobs.contains(entry.getKey())) {
                    continue;
                }
                // The data value is a JSON string inside the stored object, so it is parsed a
                // second time here to read its point_id.
                JSONObject data = new JSONObject(entry.getValue().getString("data"));
                if (data.getInt("point_id") == pointId) {
                    deleteJob(entry.getKey());
                    removed = true;
                }
            } catch (JSONException e) {
                // A malformed entry is only logged and skipped; the remaining jobs are still
                // checked.
                e.printStackTrace();
            }
        }
        return removed;
    }

    /**
     * Stored jobs by id (ascending, i.e. in the order they were queued).
     */
    public final Map<Integer, JSONObject> loadJobs() {
        // A TreeMap of Integer keys sorts numerically, so job_10 follows job_9, whereas sorting
        // the key strings would put job_10 first.
        Map<Integer, JSONObject> jobs = new TreeMap<>();
        for (Map.Entry<String, ?> entry : new ArrayList<>(preferences.getAll().entrySet())) {
            // Skips last_job_id and any other key without the prefix, as well as prefixed entries
            // whose value is not a string.
            if (!entry.getKey().startsWith(KEY_PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            try {
                // A key such as job_x throws NumberFormatException and a broken value throws
                // JSONException; either one only leaves that entry out of the result, while the
                // preference itself stays.
                jobs.put(Integer.parseInt(entry.getKey().substring(KEY_PREFIX.length())),
                        new JSONObject((String) entry.getValue()));
            } catch (NumberFormatException | JSONException e) {
                e.printStackTrace();
            }
        }
        return jobs;
    }

    /**
     * Rebuilds a stored job: the request is made with placeholder values, then deserialize sets
     * the stored ones (ids already resolved to server ids when the job was queued).
     */
    public final Object restore(int id, String type, String data) throws JSONException {
        // Each case builds its request with placeholder arguments, then deserialize overwrites the
        // fields from data; a new job type needs a tag constant, an enqueue method and a case
        // here.
        switch (type) {
            case TYPE_ADD_POINT: {
                AddPointRequest job = new AddPointRequest(context, id, 0, null);
                job.deserialize(data);
                return job;
            }
            case TYPE_EDIT_POINT: {
                EditPointRequest job = new EditPointRequest(context, id, 0, 0);
                job.deserialize(data);
                return job;
            }
            case TYPE_DELETE_POINT: {
                DeletePointRequest job = new DeletePointRequest(context, id, 0);
                job.deserialize(data);
                return job;
            }
            case TYPE_POINT_IMAGE: {
                PointImageRequest job = new PointImageRequest(context, id, 0, null);
                job.deserialize(data);
                return job;
            }
            case TYPE_VALIDATE: {
                ValidateRequest job = new ValidateRequest(context, id, 0, false);
                job.deserialize(data);
                return job;
            }
            case TYPE_DONT_KNOW: {
                PointStatusRequest job = new PointStatusRequest(context, id, 0);
                job.deserialize(data);
                return job;
            }
            case TYPE_VIOLATION: {
                ViolationRequest job = new ViolationRequest(context, id, 0);
                job.deserialize(data);
                return job;
            }
            case TYPE_VIEW_POINT: {
                ViewPointRequest job = new ViewPointRequest(context, id, 0);
                job.deserialize(data);
                return job;
            }
            case TYPE_POINT_COMMENT: {
                PointCommentRequest job = new PointCommentRequest(context, id, 0, "", 0);
                job.deserialize(data);
                return job;
            }
            case TYPE_POINT_ERROR_REPORT: {
                PointErrorReportRequest job = new PointErrorReportRequest(context, id, 0, 0, "", null);
                job.deserialize(data);
                return job;
            }
            case TYPE_ROAD_ERROR_REPORT: {
                RoadErrorReportRequest job = new RoadErrorReportRequest(context, id, null);
                job.deserialize(data);
                return job;
            }
            case TYPE_ADD_EVENT: {
                PointNoteRequest job = new PointNoteRequest(context, id, null, null, null, null);
                job.deserialize(data);
                return job;
            }
            case TYPE_GALSA_RIX: {
                PositionReportRequest job = new PositionReportRequest(context, id, null, null, null, 0, 0, 0);
                job.deserialize(data);
                return job;
            }
            case TYPE_LOGOUT: {
                // The constructor reads the current login token, which deserialize then replaces
                // with the token saved when the job was queued.
                LogoutRequest job = new LogoutRequest(context, id);
                job.deserialize(data);
                return job;
            }
        }
        // Unknown tag: the caller gets null, and the job is neither sent nor deleted.
        return null;
    }

    /**
     * The read, increment and commit happen under one lock, so two jobs queued at the same moment
     * cannot share an id; with last_job_id 7, the next job gets 8.
     */
    private int nextId() {
        synchronized (JobQueue.class) {
            int id = preferences.getInt(KEY_LAST_ID, 0) + 1;
            // commit rather than apply, so the new counter is written to storage before the id is
            // handed out.
            preferences.edit().putInt(KEY_LAST_ID, id).commit();
            return id;
        }
    }

    /**
     * Stores the job as {"type": tag, "data": serialized request}, where data is a string inside
     * the JSON, not a nested object.
     */
    private void store(int id, String type, Object job) {
        try {
            // Both job kinds expose serialize(), and its result becomes the data value.
            String data = job instanceof BaseRequest ? ((BaseRequest) job).serialize() : ((RestJob) job).serialize();
            JSONObject stored = new JSONObject();
            stored.put("type", type);
            stored.put("data", data);
            synchronized (JobQueue.class) {
                // Written under the shared lock, like the edits in nextId and deleteJob.
                preferences.edit().putString(KEY_PREFIX + id, stored.toString()).commit();
            }
        } catch (JSONException e) {
            // If serializing fails, nothing is stored and the id taken from nextId goes unused,
            // which leaves a gap in the ids.
            e.printStackTrace();
        }
    }
}

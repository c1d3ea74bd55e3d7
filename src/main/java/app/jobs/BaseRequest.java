/*
 * Base class for queued jobs that each become one gateway request. A subclass supplies the
 * parameters and its own text form, and execute sends them, finds the job's entry in the reply
 * under its res key and passes it to handleData or handleError. Their boolean result decides
 * whether the job is deleted from the JobQueue. resName is set only by buildResName, which
 * addCommonParams calls, so the reply lookup depends on buildParams having gone through one of
 * them. The job's id leaves JobQueue.runningJobs on both the reply and the error callback.
 */
package app.jobs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.network.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
    public final int id;
    /**
     * 1 if AppUtils.isPingOnline reported a connection when the job was built, else 0; a subclass
     * may overwrite it, as ViolationRequest sets -1 when its text form lacks it.
     */
    public int online;
    /**
     * Key of this job's entry in the reply; null until buildResName runs.
     */
    public String resName;


    public final Context context;


    public BaseRequest(Context context, int id) {
        this.id = id;
        this.context = context;
        // Connectivity is sampled once, at construction, not when the request is sent.
        this.online = AppUtils.isPingOnline(this.context) ? 1 : 0;
    }


    /**
     * Text form of the subclass's own fields, read back by deserialize.
     */
    public abstract String serialize()
            throws JSONException;


    public abstract void deserialize(String serialized)
            throws JSONException;


    /**
     * Full request parameters for this job; reqId names the reply entry through buildResName.
     */
    public abstract Map<String, String> buildParams(int reqId);


    // A job the server answered without error is done and leaves the queue, unless it says otherwise.
    public boolean handleData(JSONObject data) {
        return true;
    }


    /**
     * By default a failed job stays in the queue; a subclass returns true to drop it.
     */
    public boolean handleError(int errCode, JSONObject json) {
        return false;
    }


    /**
     * Also records resName as a side effect, through buildResName.
     */
    public void addCommonParams(Map<String, String> params, int reqId) {
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("resName", buildResName(reqId));
    }


    // The gateway parameters of a ZurichMobileV10 method, with the common ones already added.
    public final Map<String, String> moduleParams(String method, int reqId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", method);
        addCommonParams(params, reqId);
        return params;
    }


    public final int getId() {
        return this.id;
    }


    /**
     * Example: reqId 7 gives "res7", kept so a later getResName returns the same key.
     */
    public final String buildResName(int reqId) {
        this.resName = "res" + reqId;
        return resName;
    }


    public final String getResName() {
        return this.resName;
    }


    public void execute(final int reqId, final JobQueue jobQueue) {
        // buildParams runs before the request is sent, which fixes resName for the lookup in the
        // callback.
        HttpClient.requestV4Json(buildParams(reqId), message -> {
            // Removed before any parsing, so the id leaves the running set even when the reply
            // cannot be read.
            JobQueue.runningJobs.remove(Integer.valueOf(id));
            String jobResName = getResName();
            try {
                JSONObject res = message.getJSONObject(jobResName);
                boolean removeJob;
                // Error 0 hands only the data object to the subclass; any other code goes with the
                // whole entry to handleError.
                if (res.getInt("error") == 0) {
                    try {
                        removeJob = handleData(res.getJSONObject("data"));
                        if (removeJob) // Can be deleted
                            jobQueue.deleteJob(getId());
                    }
                    catch (Throwable throwable) {
                        // A throw from handleData is only logged, and the job stays queued.
                        throwable.printStackTrace();
                    }
                }
                else {
                    try {
                        removeJob = handleError(res.getInt("error"), res);
                        if (removeJob) // Can be deleted
                            jobQueue.deleteJob(getId());
                    }
                    catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // A reply without this job's entry or its error field lands here and leaves the
                // job queued.
                e.printStackTrace();
            }
        }, volleyError -> {
            // On a transport failure the job is left in the queue untouched.
            JobQueue.runningJobs.remove(Integer.valueOf(id));
        });
    }

}

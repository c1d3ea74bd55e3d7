package app.jobs;

import android.content.Context;

import org.json.JSONException;

/**
 * A queued job sent through the Retrofit service instead of the v4 gateway. It is stored as its
 * serialize() string and deletes itself from the queue (queue.deleteJob) once the server took it.
 */
public abstract class RestJob {
    public final Context context;
    /**
     * The job id, which is also the "job_" key suffix in the queue.
     */
    public final int id;

    public RestJob(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public abstract String serialize() throws JSONException;

    public abstract void deserialize(String value) throws JSONException;

    /**
     * Must call queue.deleteJob(id) once the server takes the job. Otherwise every processJobs
     * sends the job again.
     */
    public abstract void sendRequest(JobQueue queue);
}

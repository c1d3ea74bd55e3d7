package app.sync.jobs;

import android.content.Context;

import java.io.IOException;

import app.points.db.PointStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for one server job kind: a subclass gets the app context once and receives each job's
 * "data" object together with the store its action group writes to.
 */
public abstract class JobHandler {
    // Constant names are the action codes sent by the server and are looked up by name
    public enum JobAction{
        AT, 
        A, 
        DT, 
        D, 
        
        AL, EL, DL,
        
        AC, EC, DC,
        
        ALC, DLC,
        
        AM, EM, DM,

        AML, DML,

        AMS, DMS,
    }

    public final Context context;
    /**
     * The store's runtime type depends on the action group; SyncManager passes the matching one,
     * so implementations may rely on that pairing.
     */
    public abstract void execute(JSONObject data, PointStore pointStore) throws IOException, JSONException;

    public JobHandler(Context context) {
        this.context = context;
    }
}

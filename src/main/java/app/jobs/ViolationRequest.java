/*
 * Queued job that reports one violation code to the check_violation method together with the
 * connectivity flag captured when the job was made. It stores itself as two space-separated
 * integers, and every successful reply removes it from the queue.
 */
package app.jobs;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ViolationRequest extends BaseRequest {


    public int violationCode;


    public ViolationRequest(Context context, int id, int violationCode) {
        super(context, id);
        this.violationCode = violationCode;
    }


    @Override public String serialize() {
        // Example: code 12 and online 1 give "12 1".
        return String.format(Locale.US, "%d %d", this.violationCode, this.online);
    }


    @Override public void deserialize(String serialized) {
        Scanner scan = new Scanner(serialized);
        this.violationCode = scan.nextInt();
        // Text holding only a code gives online -1, which is then sent as isOnline -1.
        if (scan.hasNext())
            this.online = scan.nextInt();
        else
            this.online = -1;
    }


    @Override public Map<String, String> buildParams(int reqId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "check_violation");
        params.put("violation_code", "" + this.violationCode);
        params.put("isOnline", String.valueOf(this.online));
        addCommonParams(params, reqId);
        return params;
    }


    @Override public boolean handleError(int errCode, JSONObject json) {
        // Failures keep the job queued, as in the base class.
        return super.handleError(errCode, json);
    }


    @Override public boolean handleData(JSONObject data) {
        return true;
    }
}

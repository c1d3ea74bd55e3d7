package app.jobs;

import android.content.Context;

import java.util.Map;

import app.core.AppUtils;

/**
 * Ends the session on the server. The token is taken when the job is queued, because the local
 * session data is wiped right after; the request sends that token, not the current one.
 */
public class LogoutRequest extends BaseRequest {
    public String token;

    public LogoutRequest(Context context, int jobId) {
        super(context, jobId);
        // Read at construction, because the session is wiped right after the job is queued.
        this.token = AppUtils.getLoginToken(context);
    }

    @Override
    public String serialize() {
        // The raw token, not JSON; deserialize takes it back as is.
        return token;
    }

    @Override
    public void deserialize(String value) {
        token = value;
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = moduleParams("logout", jobId);
        // The token saved at queue time goes out as "uuid".
        params.put("uuid", token);
        return params;
    }
}

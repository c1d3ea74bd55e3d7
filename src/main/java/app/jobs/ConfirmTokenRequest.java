/*
 * Sends a new login token to the server for confirmation. Only after a successful reply is the
 * token saved locally, and then the profile, the commands and the first page of points are
 * fetched. The token string alone is the serialized form. Error codes -1 and -5 return true
 * without going through the base handling.
 */
package app.jobs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.points.PointLoader;
import app.points.command.CommandHandler;
import app.profile.ProfileFetcher;

import org.json.JSONObject;

public class ConfirmTokenRequest extends BaseRequest {

    public Context context2;
    /**
     * The "" default is replaced by the constructor or by deserialize.
     */
    public String token = "";

    public ConfirmTokenRequest(Context context, int jobId, String token) {
        super(context, jobId);
        this.context2 = context;
        this.token = token;
    }

    @Override
    public String serialize() {
        return token;
    }

    @Override
    public void deserialize(String value) {
        token = value;
    }

    @Override
    public Map<String, String> buildParams(int jobId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "confirmToken");
        params.put("newToken", token);
        addCommonParams(params, jobId);
        return params;
    }

    @Override
    public boolean handleData(JSONObject js) {
        // The token is saved first, then the profile, command and point-page (page 0) loads are
        // started in that order.
        AppUtils.setLoginToken(context2, token);
        ProfileFetcher profileFetcher = ProfileFetcher.create(context2);
        profileFetcher.fetchProfile();
        CommandHandler commandHandler = CommandHandler.getInstance(context2);
        commandHandler.fetchCommands();
        PointLoader.loadPage(context2, 0);
        return true;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject js) {
        // Only these two codes return true here; any other code is passed to the base handling.
        if (errorCode == -1 ||
                errorCode == -5) {
            return true;
        } else {
            return super.handleError(errorCode, js);
        }
    }
}

/*
 * Fetches pending commands from the server, runs each one, and reports the highest id back.
 * fetchCommands sends the request. executeCommands turns each entry into a PointCommand,
 * BadgeCommand or MessageCommand through createCommand and calls execute. confirmCommand then
 * sends the highest id seen. onNotificationClick is the other path: it reads the type and id put
 * into a notification intent and opens the matching badge command.
 */
package app.points.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.message.MessageStore;
import app.network.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler {

    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String ACTION_COMMAND = "ACTION_COMMAND";

    /**
     * Created lazily and shared; the context from the first getInstance call is kept for its whole
     * life and later contexts are ignored.
     */
    public static CommandHandler instance = null;

    public final Context context;

    public CommandHandler(Context context) {
        this.context = context;
    }

    public static CommandHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CommandHandler(context);
        }
        return instance;
    }

    public enum CommandType {
        point,
        badge,
        message,
    }

    public void fetchCommands() {
        final Map<String, String> params = commandParams();
        HttpClient.requestV4Json(
                params,
                res -> {
                    try {
                        // Commands run only when the response error code is 0; any other code or a
                        // JSON error leaves them unconfirmed.
                        if (res.getJSONObject("res").getInt("error") == 0) {
                            int lastId = executeCommands(res.getJSONObject("res").getJSONArray("data"));
                            // An empty or unusable list returns -1, so nothing is confirmed; an id
                            // of 0 is not confirmed either.
                            if (lastId > 0) {
                                confirmCommand(lastId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                Throwable::printStackTrace);
    }

    public final void confirmCommand(int lastId) {
        final Map<String, String> params = confirmParams(lastId);
        HttpClient.requestV4Json(params, null, Throwable::printStackTrace);
    }

    public final Map<String, String> commandParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "command");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(context));
        return params;
    }

    public final Map<String, String> confirmParams(int lastId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "confirmCommand");
        params.put("resName", "res");
        params.put("id", String.valueOf(lastId));
        params.put("uuid", AppUtils.getLoginToken(context));
        return params;
    }

    /**
     * Returns the highest id among entries that have id, command and data, or -1 if none do. The
     * id is counted before the command runs, so a command that throws is still confirmed. Example:
     * ids 5, 9, 7 return 9. Entries missing a key are skipped and never counted.
     */
    public final int executeCommands(JSONArray data) {
        int lastId = -1;
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject commandWrapper = data.getJSONObject(i);
                if (commandWrapper.has("id")
                        && commandWrapper.has("command")
                        && commandWrapper.has("data")) {
                    int id = commandWrapper.getInt("id");
                    if (id > lastId) lastId = id;

                    try {
                        // An unknown command name makes valueOf throw IllegalArgumentException,
                        // which is caught below so the loop moves on to the next entry.
                        CommandType type = CommandType.valueOf(commandWrapper.getString("command"));
                        Command command = createCommand(type, commandWrapper.getJSONObject("data"));
                        if (command != null) {
                            command.execute();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lastId;
    }

    public final Command createCommand(CommandType type, JSONObject data) {
        switch (type) {
            case point:
                return new PointCommand(context, data);
            case badge:
                return new BadgeCommand(context, data);
            case message:
                return new MessageCommand(context, data);
            default:
                return null;
        }
    }

    /**
     * Only the badge type yields a command here, built from the stored badge id; any other type
     * returns null.
     */
    public final Command createBadgeCommand(CommandType type, String id) {
        switch (type) {
            case badge:
                return new BadgeCommand(context, id);
            default:
                return null;
        }
    }

    /**
     * Reads EXTRA_TYPE and EXTRA_DATA from the opening activity's intent, as set by
     * BadgeCommand.execute. A missing extras bundle or type throws inside the try and is only
     * printed, which also skips marking the message read. notification_id reads as 0 when absent,
     * as Bundle.getInt does.
     */
    public void onNotificationClick(AppCompatActivity activity) {

        try {

            Intent intent2 = activity.getIntent();
            Bundle bundle = intent2.getExtras();

            CommandType type = CommandType.valueOf(bundle.getString(CommandHandler.EXTRA_TYPE, null));
            String badgeJson = bundle.getString(CommandHandler.EXTRA_DATA);
            Command command = createBadgeCommand(type, badgeJson);
            if (command != null) {
                command.onOpen(activity);
                bundle.remove(CommandHandler.EXTRA_TYPE);
                bundle.remove(CommandHandler.EXTRA_DATA);
            }
            (new MessageStore(activity)).markReadByType(bundle.getInt("notification_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

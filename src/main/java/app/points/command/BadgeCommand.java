/*
 * Handles badge commands: the server-data constructor reads the badge and action, and execute
 * posts a notification whose intent carries the badge type and id to MainActivity2. When that
 * notification is opened, CommandHandler.onNotificationClick rebuilds the command from the id with
 * the preferences constructor and calls onOpen to show the badge dialog.
 */
package app.points.command;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity2;

import app.core.NotificationHelper;
import app.message.Message2;
import app.message.NotificationBuilder;
import app.profile.UserProfile;
import app.ui.BadgeProfileDialog;

public class BadgeCommand extends Command {

    public UserProfile.Badge badge;
    public BadgeAction action;

    /**
     * Used for commands from the server. If "additional" or "action" is missing or invalid, the
     * exception is only printed and the matching field stays null.
     */
    public BadgeCommand(Context context, JSONObject data) {
        super(context);
        try {
            badge = UserProfile.Badge.fromJson(context, data.getJSONObject("additional"), true);
            action = BadgeAction.valueOf(data.getString("action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when a notification is opened; only badge is set and action stays null, and this path
     * leads to onOpen, not execute.
     */
    public BadgeCommand(Context context, String id) {
        super(context);
        try {
            badge = UserProfile.Badge.fromPreferences(context, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        // A null action makes this switch throw NullPointerException, which
        // CommandHandler.executeCommands catches.
        switch (action) {
            case add:
                // The notification is built and shown on a new thread, so execute returns before
                // it appears.
                new Thread(
                                () -> {
                                    Intent intent2 = new Intent(context, MainActivity2.class);
                                    intent2.setAction(CommandHandler.ACTION_COMMAND);
                                    intent2.putExtra(
                                            CommandHandler.EXTRA_TYPE, CommandHandler.CommandType.badge.toString());

                                    // Only the badge id travels in the intent; the click path
                                    // reloads the rest through UserProfile.Badge.fromPreferences.
                                    intent2.putExtra(CommandHandler.EXTRA_DATA, String.valueOf(badge.getId()));

                                    final NotificationBuilder builder =
                                            new NotificationBuilder(badge.getTitle(), badge.getDescription());
                                    builder.setIntent(intent2);

                                    // No bitmap is given here; only the badge URL is passed for
                                    // the large icon.
                                    builder.setLargeIcon((Bitmap) null, badge.getUrl());
                                    Message2 message2 = builder.build();

                                    NotificationHelper.showIfEnabled(context, message2);
                                })
                        .start();
                break;
        }
    }

    @Override
    public void onOpen(AppCompatActivity activity) {
        BadgeProfileDialog dialog = new BadgeProfileDialog();

        Bundle bundle = new Bundle();
        bundle.putString("title", badge.getTitle());
        bundle.putString("description", badge.getDescription());
        bundle.putString("url", badge.getUrl());
        dialog.setArguments(bundle);

        // The dialog reads title, description and url from its arguments, and show commits the
        // transaction under the tag "badgeProfile".
        dialog.show(activity.getSupportFragmentManager().beginTransaction(), "badgeProfile");
    }

    public enum BadgeAction {
        add
    }
}

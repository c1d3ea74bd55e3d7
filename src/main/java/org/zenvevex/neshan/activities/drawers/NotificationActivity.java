/*
 * Shows every message from MessageStore in a ListView and marks the unread ones read as soon as
 * the screen opens. Each row shows a message's title, text and date; tapping a row asks the
 * message's action to resolve an Intent from its stored intent and uri and starts it. The clear
 * button opens a MessageDialog whose cancel and delete buttons run NotificationDismissTask and
 * NotificationClearTask. The static helpers expose the store and list to other classes, along with
 * the switch to the empty view.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.actions.plugins.NotificationClearTask;
import app.actions.plugins.NotificationDismissTask;
import app.core.MessageDialog;
import app.message.Message2;
import app.message.MessageStore;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * The stored notifications (MessageStore), newest first. Opening the list marks them read; a tap
 * opens a message's target; "clear" asks, then empties the store (NotificationClearTask).
 */
public class NotificationActivity extends AppCompatActivity {

    public MessageStore notificationStore;
    public ListView listView;
    public TextView emptyView;

    public static MessageStore getNotificationStore(NotificationActivity activity) {
        return activity.notificationStore;
    }

    public static ListView getListView(NotificationActivity activity) {
        return activity.listView;
    }

    /**
     * Swaps the list for the empty text. Nothing in this class switches back, so the view stays
     * until the screen is recreated.
     */
    public static void showEmptyView(NotificationActivity activity) {
        activity.emptyView.setVisibility(View.VISIBLE);
        activity.listView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.tvEmpty);
        notificationStore = new MessageStore(this);

        List<Message2> messages = notificationStore.getMessages();
        // Marking happens when the screen opens, not when a row is tapped, so every listed message
        // has been marked read before it is drawn.
        for (Message2 message : messages) {
            if (!message.read)
                notificationStore.markRead(message);
        }
        // An empty store shows the empty text; the adapter below is still set, just with no rows.
        if (messages.isEmpty())
            showEmptyView(this);

        listView.setAdapter(new ArrayAdapter<Message2>(this, R.layout.row_notification, R.id.tvTitle, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses row_notification and fills tvTitle with the
                // item's toString(); the following lines overwrite it with the message's own
                // fields.
                View view = super.getView(position, convertView, parent);
                Message2 message = getItem(position);
                ((TextView) view.findViewById(R.id.tvTitle)).setText(message.title);
                ((TextView) view.findViewById(R.id.tvMessage)).setText(message.message);
                ((TextView) view.findViewById(R.id.tvDate)).setText(message.date);
                return view;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Message2 message = (Message2) parent.getItemAtPosition(position);
            // resolveIntent may give null, and then the tap does nothing.
            Intent intent = message.action.resolveIntent(this, message.intent, message.uri);
            if (intent != null) {
                // startActivity throws, for example ActivityNotFoundException, when nothing can
                // handle the intent; the error is printed and the tap ignored.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Cancel runs NotificationDismissTask and delete runs NotificationClearTask, which empties
        // the store.
        findViewById(R.id.btnClear).setOnClickListener(v -> new MessageDialog(this, null, getString(R.string.screens_clear_notifications_question), null, null,
                new MessageDialog.DialogButton(getString(R.string.cancel), new NotificationDismissTask(this)),
                new MessageDialog.DialogButton(getString(R.string.delete), R.color.theme_color, new NotificationClearTask(this)), null));
    }
}

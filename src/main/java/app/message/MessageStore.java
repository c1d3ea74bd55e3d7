package app.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The inbox of received messages, kept in the "MESSAGE" preferences as one Message2 JSON per
 * entry. The entry key is the time the message was stored, which is also its store id
 * (Message2.timestamp).
 */
public class MessageStore {
    public final SharedPreferences preferences;

    public MessageStore(Context context) {
        preferences = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
    }

    /**
     * Newest first. Entries that no longer parse are skipped.
     */
    public List<Message2> getMessages() {
        List<Long> keys = new ArrayList<>();
        // Keys are expected to be millisecond numbers; any other key is logged and skipped.
        for (String key : preferences.getAll().keySet()) {
            try {
                keys.add(Long.parseLong(key));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The keys are sorted as numbers, not strings, which puts the newest first.
        Collections.sort(keys, Collections.reverseOrder());
        List<Message2> messages = new ArrayList<>();
        for (long key : keys) {
            // Entries that fromJson cannot read come back as null and are left out.
            Message2 message = new Message2().fromJson(preferences.getString(String.valueOf(key), ""));
            if (message != null) {
                // The id comes from the key, not from the stored JSON, so markRead and delete
                // address the right entry.
                message.timestamp = key;
                messages.add(message);
            }
        }
        return messages;
    }

    public List<Message2> getUnreadMessages() {
        List<Message2> unread = new ArrayList<>();
        for (Message2 message : getMessages()) {
            if (!message.read) {
                unread.add(message);
            }
        }
        return unread;
    }

    public int countUnread() {
        return getUnreadMessages().size();
    }

    /**
     * Stores the message and sets its timestamp to the new store id; returns its notification id.
     */
    public synchronized int addMessage(Message2 message) {
        // The key starts at the current time in ms and moves up by one while taken, so two
        // messages stored in the same millisecond are both kept. The method is synchronized so
        // that two callers cannot pick the same free key.
        long key = System.currentTimeMillis();
        while (preferences.contains(String.valueOf(key))) {
            key++;
        }
        message.timestamp = key;
        preferences.edit().putString(String.valueOf(key), message.toJson()).apply();
        // notificationId is returned as already set on the message; the store does not assign it.
        return message.notificationId;
    }

    /**
     * Marks as read the messages shown under this notification id.
     */
    public void markReadByType(int notificationId) {
        for (Message2 message : getMessages()) {
            if (message.notificationId == notificationId) {
                markRead(message);
            }
        }
    }

    /**
     * Marks as read the messages of this push (FCM) message id.
     */
    public void markReadByText(String fcmMessageId) {
        if (fcmMessageId == null) return;
        for (Message2 message : getMessages()) {
            if (fcmMessageId.equals(message.fcmMessageId)) {
                markRead(message);
            }
        }
    }

    public final void markRead(Message2 message) {
        message.read = true;
        // Rewrites the entry under the same key, so the timestamp must come from getMessages or
        // addMessage.
        preferences.edit().putString(String.valueOf(message.timestamp), message.toJson()).apply();
    }

    public void deleteMessageById(long storeId) {
        preferences.edit().remove(String.valueOf(storeId)).apply();
    }

    /**
     * Deletes every stored message.
     */
    public void clearAll() {
        preferences.edit().clear().apply();
    }
}

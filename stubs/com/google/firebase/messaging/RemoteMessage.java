// Plain stand-in for Firebase Cloud Messaging (firebase-messaging RemoteMessage): a received push, its sender and data keys.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public final String from;
    public final String messageId;
    public final Map<String, String> data;

    public RemoteMessage(String from, String messageId, Map<String, String> data) {
        this.from = from;
        this.messageId = messageId;
        this.data = data != null ? data : new HashMap<>();
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}

// Plain stand-in for Firebase Instance ID (firebase-iid FirebaseInstanceId): hands out one random token per process, no Google service is contacted.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    public static FirebaseInstanceId instance;
    public final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        }, null);
    }
}

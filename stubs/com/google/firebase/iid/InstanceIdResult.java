// Plain stand-in for Firebase Instance ID (firebase-iid InstanceIdResult).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

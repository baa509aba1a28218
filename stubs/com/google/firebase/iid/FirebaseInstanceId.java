/*
 * Stand-in for Firebase Instance ID: the served firebase-iid cannot start without a Firebase
 * project's keys and servers. An instance id is issued by those servers, so the task fails here.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<String> getInstanceId() {
        return Task.failed(new IllegalStateException("No Firebase project is configured."));
    }
}

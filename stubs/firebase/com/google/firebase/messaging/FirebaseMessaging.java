/*
 * Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
 * servers. It keeps this install's push token: a random one made on first use, or the one that
 * the push service last handed to FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }

    synchronized void setToken(String newToken) {
        token = newToken;
    }
}

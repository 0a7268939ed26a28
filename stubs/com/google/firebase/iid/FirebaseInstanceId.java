// Stand-in for Firebase's FirebaseInstanceId: gives this install's push token, a random id made
// once per process and kept. Only old firebase-iid versions had getToken() and
// FirebaseInstanceIdService, and none of them fits this build.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}

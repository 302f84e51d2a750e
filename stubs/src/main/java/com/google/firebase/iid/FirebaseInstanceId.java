// Stand-in for Firebase's instance id (com.google.firebase.iid): this device's id for push messages, which Firebase's servers would issue.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/** The app's instance id and its push token: each made on first use, and new ones after deleteInstanceId. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) id = UUID.randomUUID().toString();
        return id;
    }

    /** The token the push service addresses this instance's messages to. */
    public synchronized String getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }

    /** Drops the id, so that the messages meant for it no longer arrive; blocking, as Firebase's. */
    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}

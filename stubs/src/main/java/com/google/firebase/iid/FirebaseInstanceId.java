// Stand-in for Firebase's instance id (com.google.firebase.iid): this device's id for push messages, which Firebase's servers would issue.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/** The app's instance id: made on first use, and a new one after deleteInstanceId. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) id = UUID.randomUUID().toString();
        return id;
    }

    /** Drops the id, so that the messages meant for it no longer arrive; blocking, as Firebase's. */
    public synchronized void deleteInstanceId() throws IOException {
        id = null;
    }
}

// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): a push message as the
// push service delivers it, its data being the string extras it came with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
    }

    /** The message's key/value data. */
    public Map<String, String> getData() {
        return data;
    }
}

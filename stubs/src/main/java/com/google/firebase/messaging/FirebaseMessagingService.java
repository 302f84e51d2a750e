// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging): the push
// service's servers can't be reached here. As on a device, the push service starts the app's subclass (registered
// in the manifest for ACTION_MESSAGING_EVENT) with the message's data as the intent's extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands each message it is started with to onMessageReceived, then stops. */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Called on every message that arrives for this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}

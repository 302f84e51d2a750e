// Stand-in for the translation SDK (co.lokalise): its translation service can't be reached, so no
// new translations ever arrive; it keeps the registered callbacks.
package co.lokalise.android.sdk;

import co.lokalise.android.sdk.core.callbacks.LokaliseCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LokaliseSDK {

    private static final List<LokaliseCallback> callbacks = new CopyOnWriteArrayList<>();

    private LokaliseSDK() {
    }

    public static void addCallback(LokaliseCallback callback) {
        callbacks.add(callback);
    }

    public static void removeCallback(LokaliseCallback callback) {
        callbacks.remove(callback);
    }
}

// Stand-in for the Facebook SDK's internal CallbackManagerImpl (com.facebook.internal in the real
// SDK): keeps one callback per request code and hands each forwarded activity result to it.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    /** Receives the activity result for the request code it was registered under. */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    CallbackManagerImpl() {
    }

    /** A later registration for the same request code replaces the earlier one, as in the SDK. */
    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        // No static callbacks are tried here, unlike the SDK, so a request code with no
        // registration simply gives false.
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}

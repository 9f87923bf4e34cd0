// Stand-in for com.facebook.FacebookSdk of the Facebook Android SDK 4.x (only what the app calls).
package com.facebook;

import android.content.Context;

/** Keeps the application context; the stand-in needs nothing else to start. */
public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // A null context is ignored here, which the SDK rejects.
        if (context != null) applicationContext = context.getApplicationContext();
    }
}

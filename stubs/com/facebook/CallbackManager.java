// Stand-in for com.facebook.CallbackManager of the Facebook Android SDK 4.x.
package com.facebook;

import android.content.Intent;

/** An activity forwards its onActivityResult here; a login's result then reaches its callback. */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

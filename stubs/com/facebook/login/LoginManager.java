// Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK 4.x: signs in the account
// set on com.facebook.FacebookStandIn instead of showing Facebook's login dialog.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookStandIn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * As in the SDK, a login ends with the activity's onActivityResult being called with the login
 * request code (on the main thread, after the login call has returned); the activity forwards it to
 * its CallbackManager, which hands it to the callback registered here. The stand-in answers at once:
 * RESULT_OK with the set account (onSuccess, the account's token becomes current), RESULT_OK with
 * an error when FacebookStandIn.setLoginError was used (onError), RESULT_CANCELED when no account
 * is set (onCancel).
 */
public class LoginManager {

    /** The SDK's request code for the login activity (0xface). */
    static final int LOGIN_REQUEST_CODE = 0xface;

    static final String EXTRA_USER_ID = "com.facebook.standin.USER_ID";
    static final String EXTRA_TOKEN = "com.facebook.standin.TOKEN";
    static final String EXTRA_PERMISSIONS = "com.facebook.standin.PERMISSIONS";
    static final String EXTRA_ERROR = "com.facebook.standin.ERROR";

    private static final String TAG = "LoginManager";
    private static LoginManager instance;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * Unlike the SDK, which throws FacebookException when a publish permission is passed to
     * logInWithReadPermissions or a read permission to logInWithPublishPermissions, both methods
     * here accept any permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(final Activity activity, Collection<String> permissions) {
        final int resultCode;
        final Intent data;
        FacebookStandIn.Account account = FacebookStandIn.getAccount();
        String error = FacebookStandIn.getLoginError();
        if (error != null) {
            resultCode = Activity.RESULT_OK;
            data = new Intent().putExtra(EXTRA_ERROR, error);
        } else if (account == null) {
            resultCode = Activity.RESULT_CANCELED;
            data = null;
        } else {
            Set<String> granted = new HashSet<String>();
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null && account.id.equals(current.getUserId())) granted.addAll(current.getPermissions());
            // Every permission asked for is granted, whereas with the SDK the user may decline
            // some of them.
            if (permissions != null) granted.addAll(permissions);
            resultCode = Activity.RESULT_OK;
            data = new Intent().putExtra(EXTRA_USER_ID, account.id)
                    .putExtra(EXTRA_TOKEN, "standin-" + UUID.randomUUID())
                    .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(granted));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(activity, resultCode, data);
            }
        });
    }

    /** Calls the activity's (protected) onActivityResult, as the framework does for a result. */
    private static void deliver(Activity activity, int resultCode, Intent data) {
        if (activity == null || activity.isDestroyed()) return;
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot deliver the login result", e);
        }
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            if (callback != null) callback.onCancel();
            return true;
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            if (callback != null) callback.onError(new FacebookException(error));
            return true;
        }
        ArrayList<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID),
                permissions);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult(token, token.getPermissions()));
        return true;
    }
}

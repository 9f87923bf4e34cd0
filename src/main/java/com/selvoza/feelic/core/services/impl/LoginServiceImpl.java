/*
 * Turns each account operation into one asynchronous Retrofit call and converts the server's reply
 * into the value the caller wants. Login and profile calls get a User; the other calls get a
 * message, a stored file path or an echoed ip. Every public method picks one of four reply
 * adapters and returns at once, and no state is kept between calls. All adapters handle failures
 * the same way, through Utils.getErrorStatusFromResponse on the response, which may be absent.
 */
package com.selvoza.feelic.core.services.impl;

import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.api.LoginServiceApi;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.UserResponse;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Static wrappers around LoginServiceApi: accounts, credentials, profile and device settings.
 * Same pattern as UserServiceImpl: a new adapter on serverIP + ":8080" for every call, results
 * delivered once on the main thread through the CallbackService, which may be null (the request is
 * still sent and the result dropped). Failures carry the HTTP status, or 0 when there was no
 * response at all (network error).
 */
public class LoginServiceImpl {

    /**
     * Value posted under "field" by setIP. The server only echoes the caller's address back.
     */
    private static final int IP_FIELD = 1;

    /**
     * Sent as deviceType with every device registration (GCM tokens only exist on Android).
     */
    private static final String DEVICE_TYPE = "android";

    private static LoginServiceApi getApi() {
        // serverIP is read on each call, so a changed server address takes effect on the next request.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        return restAdapter.create(LoginServiceApi.class);
    }

    /**
     * Delivers a UserResponse as a User.
     */
    private static Callback<UserResponse> userCallback(final CallbackService<User> callback) {
        return new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // The reply is converted to a User only when a callback is listening.
                if (callback != null) {
                    callback.successResponse(Utils.getUserFromResponse(userResponse));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    // All four adapters map errors through this one call, so a change to the
                    // status mapping applies to every endpoint at once.
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        };
    }

    /**
     * Delivers the message of a CustomResponse.
     */
    private static Callback<CustomResponse> messageCallback(final CallbackService<String> callback) {
        // Used by every call whose answer matters only as a message or a status.
        return new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    // A body that did not parse into a CustomResponse gives null instead of a
                    // NullPointerException on the main thread.
                    callback.successResponse(customResponse != null ? customResponse.message : null);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        };
    }

    /**
     * Checks the pseudo only, before the second registration step. 401 means the pseudo is taken.
     */
    public static void checkRegisterWithEmail(String pseudo, final CallbackService<String> callback) {
        // Only the pseudo is sent, so a success says nothing about the e-mail; registerWithEmail
        // can still fail afterwards.
        getApi().checkRegisterWithEmail(pseudo, messageCallback(callback));
    }

    /**
     * Creates an account by e-mail and returns the new user (with its id and credential).
     */
    public static void registerWithEmail(String email, String name, String picture, String pseudo, String password, String lang, String gender, final CallbackService<User> callback) {
        // The arguments follow the order of LoginServiceApi.registerWithEmail. Swapping two String
        // arguments still compiles but sends the wrong fields.
        getApi().registerWithEmail(email, name, picture, pseudo, password, lang, gender, userCallback(callback));
    }

    /**
     * Logs in with pseudo and password. 401 means bad credentials.
     */
    public static void loginWithPseudo(String pseudo, String password, final CallbackService<User> callback) {
        getApi().loginWithPseudo(pseudo, password, userCallback(callback));
    }

    /**
     * Logs in again with the stored user id and password (splash, daily notification).
     */
    public static void loginById(String userId, String password, final CallbackService<User> callback) {
        getApi().loginById(userId, password, userCallback(callback));
    }

    /**
     * Logs in with a Facebook id. 401 means no account is linked to it yet.
     */
    public static void loginWithFacebook(String facebookId, ArrayList<String> fbFriends, String gender, final CallbackService<User> callback) {
        // fbFriends is sent on every Facebook login, not only at registration, so the server's
        // friend list is refreshed each time; AuthActivityTest checks that it arrives.
        getApi().loginWithFacebook(facebookId, fbFriends, gender, userCallback(callback));
    }

    /**
     * Creates an account linked to a Facebook id. fbFriends and picture may be null. 401 means the
     * pseudo is taken.
     */
    public static void registerWithFacebook(String facebookId, String name, String picture, String pseudo, String password, String lang, ArrayList<String> fbFriends, final CallbackService<User> callback) {
        getApi().registerWithFacebook(facebookId, name, picture, pseudo, password, lang, fbFriends, userCallback(callback));
    }

    /**
     * Starts the password recovery; type is "email" or "pseudo".
     */
    public static void recoverPassword(String input, String type, final CallbackService<User> callback) {
        getApi().recoverPassword(input, type, userCallback(callback));
    }

    /**
     * Edits the profile of userId (authenticated by password). newPassword replaces the password;
     * the returned user carries the credential to use from now on.
     */
    public static void editProfile(String email, String name, String picture, String newPassword, String userId, String password, String gender, final CallbackService<User> callback) {
        // newPassword comes before userId and password, and all three are Strings. The argument
        // order is the only thing that keeps the new password from being sent as the credential.
        getApi().editProfile(email, name, picture, newPassword, userId, password, gender, userCallback(callback));
    }

    /**
     * Stores who may see the feel meter and the feel map; returns the updated user.
     */
    public static void editSettings(String feelMeterVisibility, String mapVisibility, String userId, String password, final CallbackService<User> callback) {
        // The visibility values are passed through as strings with no checking on the client.
        getApi().editSettings(feelMeterVisibility, mapVisibility, userId, password, userCallback(callback));
    }

    /**
     * Stores the app language of the user.
     */
    public static void editLanguage(String lang, String userId, String password, final CallbackService<String> callback) {
        getApi().editLanguage(lang, userId, password, messageCallback(callback));
    }

    /**
     * Stores the last known position of the user (used for nearby suggestions).
     */
    public static void editLocalisation(float lat, float lon, String userId, String password, final CallbackService<String> callback) {
        // The coordinates are floats, with about seven significant digits. For example, 48.856613
        // arrives as roughly 48.85661.
        getApi().editLocalisation(lat, lon, userId, password, messageCallback(callback));
    }

    /**
     * Registers the push token of this device for the user.
     */
    public static void registerDevice(String userId, String password, String deviceToken, final CallbackService<String> callback) {
        // deviceType is always DEVICE_TYPE; callers supply only the token.
        getApi().registerDevice(userId, password, deviceToken, DEVICE_TYPE, messageCallback(callback));
    }

    /**
     * Forgets a push token (logout).
     */
    public static void removeDevice(String userId, String deviceToken, final CallbackService<String> callback) {
        // Unlike registerDevice, no password is sent, so logout can drop the token with just the
        // user id.
        getApi().removeDevice(userId, deviceToken, messageCallback(callback));
    }

    /**
     * Uploads a photo (multipart part "files") and returns the URL of the stored image, which is
     * then shown with Picasso and sent as the "picture" of the user.
     */
    public static void uploadPhotoS3(TypedFile file, final CallbackService<String> callback) {
        // Uses pathCallback instead of messageCallback because the stored image's URL comes back
        // in the path field.
        getApi().uploadPhotoS3(file, pathCallback(callback));
    }

    /**
     * Same shape as messageCallback, but it reads customResponse.path.
     */
    private static Callback<CustomResponse> pathCallback(final CallbackService<String> callback) {
        return new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse != null ? customResponse.path : null);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        };
    }

    /**
     * Asks the server for the address it sees this device at. The ip is only handed to the
     * callback; serverIP is left as it is.
     */
    public static void setIP(final CallbackService<String> callback) {
        // Written inline because this is the only call that reads customResponse.ip.
        getApi().setIP(IP_FIELD, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse != null ? customResponse.ip : null);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        });
    }
}

/*
 * Wraps the app's user REST calls (friends, invitations, suggestions, search, profiles and
 * notifications) in static methods that send each request asynchronously and report back through a
 * CallbackService. Every method takes the same path: build a RestAdapter aimed at the stored
 * server address on port 8080, create a UserServiceApi proxy, and pass the caller's userId and
 * password plus any request arguments. On success, Utils converts the wire types (UserResponse,
 * ListUserResponse, NotificationResponse, CustomResponse) into app entities and hands them to
 * successResponse. On any Retrofit failure, failureResponse gets a status that Utils derives from
 * the HTTP response. The class keeps no state between calls, so the methods can be called in any
 * order.
 */
package com.selvoza.feelic.core.services.impl;

import android.util.Log;

import com.selvoza.feelic.core.entities.ListUser;
import com.selvoza.feelic.core.entities.Notification;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.api.UserServiceApi;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.ListUserResponse;
import com.selvoza.feelic.core.services.classes.NotificationResponse;
import com.selvoza.feelic.core.services.classes.UserResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Has no fields and only static methods. Each call builds its own adapter and proxy, so concurrent
 * requests share nothing except the Preferences singleton that supplies the server address.
 */
public class UserServiceImpl {



    /**
     * Asks for the signed-in user's friends as a flat list. The method returns as soon as the
     * request is queued and the result arrives later through callback. With a null callback the
     * request is still sent but its outcome is thrown away.
     */
    public static void getFriends(String userId, String password, final CallbackService<List<User>> callback) {

        // The endpoint is rebuilt from Preferences on every call, so a changed serverIP is used
        // from the next request onward. The port is appended as plain text, so a serverIP that
        // already ended in a port would produce an endpoint with two ports.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();

        // Retrofit builds a dynamic proxy that implements UserServiceApi; that interface's
        // annotations decide the HTTP verb and path, and this class only supplies the argument
        // values.
        UserServiceApi api = restAdapter.create(UserServiceApi.class);


        // Passing a Callback makes this the asynchronous form of the call, so getFriends returns
        // immediately and later exactly one of success or failure runs.
        api.getFriends(userId, password, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                // The null check sits inside the callback rather than before the request, so a
                // caller that passes no callback still causes the server-side effect.
                if (callback != null) {
                    // Utils turns every UserResponse into a User, so callers of this class never
                    // handle the wire type.
                    List<User> users = Utils.getUsersFromResponseList(userResponses);
                    callback.successResponse(users);
                }
            }


            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    // On a network error with no HTTP reply, Retrofit's getResponse() returns
                    // null, and that null is what Utils.getErrorStatusFromResponse receives. On an
                    // HTTP error status it receives the full response instead.
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }


            }
        });


    }


    /**
     * Same request-and-convert flow as getFriends, but for the pending invitations list, with the
     * conversion done inline in the success callback.
     */
    public static void getInvitations(String userId, String password, final CallbackService<List<User>> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getInvitations(userId, password, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getUsersFromResponseList(userResponses));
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


    /**
     * Gets friends and received invitations in one round trip. The server replies with a
     * ListUserResponse that holds both lists, and they are unpacked into a single ListUser.
     */
    public static void getMyFriends(String userId, String password, final CallbackService<ListUser> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getMyFriends(userId, password, new Callback<ListUserResponse>() {
            @Override
            public void success(ListUserResponse listUserResponse, Response response) {
                if (callback != null) {
                    // A fresh ListUser gets only friends and invitationsReceived. Its other
                    // fields, such as people and nearby, keep whatever the constructor gives them,
                    // so callers of this method should read only these two lists.
                    ListUser listUser = new ListUser();
                    listUser.friends = Utils.getUsersFromResponseList(listUserResponse.friends);
                    listUser.invitationsReceived = Utils.getUsersFromResponseList(listUserResponse.invitationsReceived);
                    callback.successResponse(listUser);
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


    /**
     * Forwards fromIndex and the fbFriends list to the server unchanged; neither is validated or
     * copied here. The reply is a flat list that is converted like the other user lists.
     */
    public static void getSuggestions(String userId, String password, int fromIndex, ArrayList<String> fbFriends, final CallbackService<List<User>> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getSuggestions(userId, password, fromIndex, fbFriends, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getUsersFromResponseList(userResponses));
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


    /**
     * Fetches one batch of all users starting at fromIndex. Each call fetches one batch, so a
     * caller that wants more must call again with a different fromIndex.
     */
    public static void getAllUsers(String userId, String password, int fromIndex, final CallbackService<List<User>> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getAllUsers(userId, password, fromIndex, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getUsersFromResponseList(userResponses));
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


    /**
     * The adapter is built without a request interceptor, so the request carries only userId,
     * password and fromIndex. Any position the server filters nearby users by is not sent by this
     * method.
     */
    public static void getNearbyUsers(String userId, String password, int fromIndex, final CallbackService<List<User>> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getNearbyUsers(userId, password, fromIndex, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getUsersFromResponseList(userResponses));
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


    /**
     * Counterpart of getMyFriends for suggestions: one request returns a ListUserResponse, and its
     * people and nearby lists are unpacked into a ListUser.
     */
    public static void getAllSuggestions(String userId, String password, ArrayList<String> fbFriends, final CallbackService<ListUser> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getAllSuggestions(userId, password, fbFriends, new Callback<ListUserResponse>() {
            @Override
            public void success(ListUserResponse listUserResponse, Response response) {
                if (callback != null) {
                    // Only people and nearby are filled. friends and invitationsReceived stay as
                    // the constructor leaves them, which is what tells this result apart from the
                    // one getMyFriends builds.
                    ListUser listUser = new ListUser();
                    listUser.people = Utils.getUsersFromResponseList(listUserResponse.people);
                    listUser.nearby = Utils.getUsersFromResponseList(listUserResponse.nearby);
                    callback.successResponse(listUser);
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


    /**
     * Searches users by searchKey from fromIndex onward. The key is forwarded as given, so how an
     * empty or blank key is handled is up to the server.
     */
    public static void searchUsers(String userId, String password, String searchKey, int fromIndex, boolean firstBehavior, final CallbackService<List<User>> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);


        // firstBehavior is not sent to the server
        api.searchUsers(userId, password, searchKey, fromIndex, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getUsersFromResponseList(userResponses));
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


    /**
     * Accepts the invitation sent by fromUserId. Like the other mutating calls below, it reports
     * success only as the server's message text.
     */
    public static void acceptInvitation(String userId, String password, String fromUserId, final CallbackService<String> callback) {


        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.acceptInvitation(userId, password, fromUserId, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    // Only the message field goes to the caller, and any other CustomResponse
                    // content is dropped. The caller therefore cannot read counts or other data
                    // from this reply.
                    callback.successResponse(customResponse.message);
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


    /**
     * Declines the invitation from fromUserId. The flow is identical to acceptInvitation except
     * for the UserServiceApi method it calls.
     */
    public static void rejectInvitation(String userId, String password, String fromUserId, final CallbackService<String> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.rejectInvitation(userId, password, fromUserId, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse.message);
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


    /**
     * Sends an invitation to toUserId. Success yields the server's message text, and a failure
     * such as an HTTP error status goes through the shared error-status conversion.
     */
    public static void sendInvitation(String userId, String password, String toUserId, final CallbackService<String> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.sendInvitation(userId, password, toUserId, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse.message);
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


    /**
     * Withdraws an invitation previously sent to toUserId, with the same message-only success
     * result as sendInvitation.
     */
    public static void cancelInvitation(String userId, String password, String toUserId, final CallbackService<String> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.cancelInvitation(userId, password, toUserId, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse.message);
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


    /**
     * Removes toUserId from the signed-in user's friends. Nothing is cached locally here, so any
     * friend lists the caller already holds must be refreshed separately.
     */
    public static void removeFriend(String userId, String password, String toUserId, final CallbackService<String> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.removeFriend(userId, password, toUserId, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse.message);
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


    /**
     * Blocks toUserId. The request and callback handling are the same as for removeFriend, and
     * only the server's message is returned.
     */
    public static void blockUser(String userId, String password, String toUserId, final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.blockUser(userId, password, toUserId, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse.message);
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


    /**
     * Loads the profile of forUserId, authenticated as userId, and converts the single
     * UserResponse into a User.
     */
    public static void getUserProfile(String userId, String password, String forUserId, final CallbackService<User> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();

        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getUserProfile(userId, password, forUserId, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                if (callback != null) {
                    // Uses the single-object converter, getUserFromResponse, rather than the list
                    // converter the list methods use.
                    callback.successResponse(Utils.getUserFromResponse(userResponse));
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


    /**
     * Has the same signature and conversion as getUserProfile. The two differ only in which
     * UserServiceApi method is called, so the endpoint and its reply shape come from that
     * interface.
     */
    public static void getUserProfile2(String userId, String password, String forUserId, final CallbackService<User> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.getUserProfile2(userId, password, forUserId, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getUserFromResponse(userResponse));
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


    /**
     * Fetches the friend list of forUserId rather than that of the signed-in user, while the
     * request is still authenticated with userId and password.
     */
    public static void getUserFriends(String userId, String password, String forUserId, final CallbackService<List<User>> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);


        api.getUserFriends(userId, password, forUserId, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                if (callback != null) {
                    List<User> users = Utils.getUsersFromResponseList(userResponses);
                    callback.successResponse(users);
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


    /**
     * Fetches the friends that userId and forUserId are reported to share. The list is computed by
     * the server and only converted here.
     */
    public static void getUserCommonFriends(String userId, String password, String forUserId, final CallbackService<List<User>> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);


        api.getUserCommonFriends(userId, password, forUserId, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> userResponses, Response response) {
                if (callback != null) {
                    List<User> users = Utils.getUsersFromResponseList(userResponses);
                    callback.successResponse(users);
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


    /**
     * Returns the notification count as a bare Integer by unwrapping the count field of the
     * CustomResponse reply.
     */
    public static void getNotificationsCount(String userId, String password, final CallbackService<Integer> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);

        api.getNotificationsCount(userId, password, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    // Only count is forwarded, so any other fields in the same reply never reach
                    // the caller.
                    callback.successResponse(customResponse.count);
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


    /**
     * Same unwrapping as getNotificationsCount, but against the invitation notification count
     * call.
     */
    public static void getInvitationsNotificationsCount(String userId, String password, final CallbackService<Integer> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();

        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.getInvitationsNotificationsCount(userId, password, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse.count);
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


    /**
     * Loads the notification list and converts each NotificationResponse into a Notification
     * through Utils.
     */
    public static void getNotifications(String userId, String password, final CallbackService<List<Notification>> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.getNotifications(userId, password, new Callback<List<NotificationResponse>>() {
            @Override
            public void success(List<NotificationResponse> notificationResponses, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getNotificationsFromResponseList(notificationResponses));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // This is the only method that logs its failures. Concatenating with an empty
                // string formats the error through toString before the shared error handling runs.
                Log.e("ERROR_LOG",""+retrofitError);
                if (callback != null) {
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        });


    }


    /**
     * Unlike the two other count methods, this one hands back the whole CustomResponse, so the
     * caller picks the count fields it needs from one reply.
     */
    public static void getAllNotificationsCount(String userId, String password, final CallbackService<CustomResponse> callback) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.getAllNotificationsCount(userId, password, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse);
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


    /**
     * Asks the server to clear the user's notifications and reports success as the reply's message
     * text.
     */
    public static void removeNotifications(String userId, String password, final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP+":8080").build();
        UserServiceApi api = restAdapter.create(UserServiceApi.class);
        api.removeNotifications(userId, password, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse customResponse, Response response) {
                if (callback != null) {
                    callback.successResponse(customResponse.message);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    // The failure path matches every other method: the error status from Utils is
                    // reported, and nothing is retried here.
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        });

    }


}

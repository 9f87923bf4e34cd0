/*
 * Static wrappers that turn Retrofit 1 asynchronous calls on PostServiceApi into CallbackService
 * results for feeds, hashtags, single posts, comments, feedbacks, feel meters, feel maps and post
 * edits. Every method builds a fresh RestAdapter, reading the endpoint from the Preferences
 * singleton at call time. It then creates the API proxy and passes the caller's credentials with
 * each request. Successful bodies are either handed on as they are or converted to entity types
 * through Utils. Every failure is reduced to Utils.getErrorStatusFromResponse of the HTTP
 * response. The class keeps no state, so the methods may be called in any order, and each returns
 * before its result arrives.
 */
package com.selvoza.feelic.core.services.impl;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selvoza.feelic.core.entities.Comment;
import com.selvoza.feelic.core.entities.FeelMapResponse;
import com.selvoza.feelic.core.entities.FeelMeterResponse;
import com.selvoza.feelic.core.entities.GlobalFeelMeterResponse;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.api.PostServiceApi;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.classes.CommentResponse;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.PostResponse;
import com.selvoza.feelic.core.services.classes.UserResponse;
import com.selvoza.feelic.core.services.deserializer.FeelMapDeserializer;
import com.selvoza.feelic.core.services.deserializer.FeelMeterDeserializer;
import com.selvoza.feelic.core.services.deserializer.GlobalFeelMeterDeserializer;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Has no fields, so nothing is shared between calls except the Preferences singleton that each
 * method reads afresh.
 */
public class PostServiceImpl {

    /**
     * Requests a page of the feed starting at fromIndex and returns as soon as the request is
     * queued. The result arrives later through callback. callback may be null; the request is
     * still sent and its outcome is dropped.
     */
    public static void getPosts(String userId, String password, int fromIndex, final CallbackService<List<Post>> callback) {
        final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        // Logs the user id and paging offset at error level on every call, before the request is
        // sent.
        Log.e("getPostes","userId :"+userId +"--fromIndex :"+fromIndex);
        // Retrofit 1 runs this callback on the Android main thread by default, so successResponse
        // and failureResponse may touch views directly.
        api.getPosts(userId, password, fromIndex, new Callback<List<PostResponse>>() {
            @Override
            public void success(List<PostResponse> result, Response response) {
                if (callback != null) {
                    // Utils.getPostsFromResponseList maps the wire-level PostResponse list to Post
                    // entities before the caller sees it.
                    callback.successResponse(Utils.getPostsFromResponseList(result));
                }
                // Runs after the callback, whether or not one was given, so the request URL is
                // logged for every successful load.
                Log.e("getUrl", response.getUrl());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    // getResponse is null when the request failed without any HTTP reply, such as
                    // a lost connection or a timeout, so Utils receives either a real response or
                    // null.
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        });
    }

    /**
     * Loads posts tagged with hashtag from fromIndex onward and converts them with the same Utils
     * mapping as the feed. Unlike getPosts, this method logs nothing.
     */
    public static void getHashtag(String userId, String password, String hashtag, int fromIndex, final CallbackService<List<Post>> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getHashtag(userId, password, hashtag, fromIndex, new Callback<List<PostResponse>>() {
            @Override
            public void success(List<PostResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getPostsFromResponseList(result));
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
    * userId and password identify the caller, while forUserId names whose posts are read; the two
    * may be different users.
    */
   public static void getUserPosts(String userId, String password, String forUserId, int fromIndex, final CallbackService<List<Post>> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getUserPosts(userId, password, forUserId, fromIndex, new Callback<List<PostResponse>>() {
            @Override
            public void success(List<PostResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getPostsFromResponseList(result));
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
    * Fetches one post by postid and converts the single PostResponse with
    * Utils.getPostFromResponse rather than the list mapper.
    */
   public static void getPostDetail(String userId, String password, String postid, final CallbackService<Post> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getPostDetail(userId, password, postid, new Callback<PostResponse>() {
            @Override
            public void success(PostResponse result, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getPostFromResponse(result));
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
     * Wraps the result exactly as getPostDetail does but calls PostServiceApi.getPostDetail2. The
     * route and any difference in the returned data are set in that interface.
     */
    public static void getPostDetail2(String userId, String password, String postid, final CallbackService<Post> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getPostDetail2(userId, password, postid, new Callback<PostResponse>() {
            @Override
            public void success(PostResponse result, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getPostFromResponse(result));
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
   * Delivers the comments of one post as Comment entities via Utils.getCommentsFromReponseList.
   */
  public static void getPostComments(String userId, String password, String postid, final CallbackService<List<Comment>> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getPostComments(userId, password, postid, new Callback<List<CommentResponse>>() {
            @Override
            public void success(List<CommentResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getCommentsFromReponseList(result));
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
  * The feedbacks of a post come back as users: each UserResponse is mapped to a User by
  * Utils.getUsersFromResponseList.
  */
 public static void getPostFeedBacks(String userId, String password, String postid, final CallbackService<List<User>> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getPostFeedBacks(userId, password, postid, new Callback<List<UserResponse>>() {
            @Override
            public void success(List<UserResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(Utils.getUsersFromResponseList(result));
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
     * Unlike the post methods, the FeelMeterResponse list is passed through unconverted. It is
     * parsed by the adapter's default Gson converter, so its field names must match the JSON keys
     * exactly. No time zone offset is sent here.
     */
    public static void getCalendarMeter(String userId, String password, final CallbackService<List<FeelMeterResponse>> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getCalendarMeter(userId, password, new Callback<List<FeelMeterResponse>>() {
            @Override
            public void success(List<FeelMeterResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(result);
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
     * Reads forUserId's calendar the same way getCalendarMeter reads the caller's own, also
     * without the UTC offset that the feel meter methods send.
     */
    public static void getUserCalendarMeter(String userId, String password, String forUserId, final CallbackService<List<FeelMeterResponse>> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getUserCalendarMeter(userId, password, forUserId, new Callback<List<FeelMeterResponse>>() {
            @Override
            public void success(List<FeelMeterResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(result);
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
     * Uses a custom Gson so that FeelMeterDeserializer parses FeelMeterResponse, and sends the
     * device's current UTC offset in hours along with the credentials.
     */
    public static void getFeelMeter(String userId, String password, final CallbackService<FeelMeterResponse> callback) {
        // The naming policy makes reflectively bound fields read snake_case keys, so a field named
        // fooBar is read from foo_bar. The registered deserializer takes over parsing of
        // FeelMeterResponse itself.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(FeelMeterResponse.class, new FeelMeterDeserializer())
                .create();
        // Uses the device's default zone, so the offset follows the phone's setting at the moment
        // of the call.
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset includes any daylight saving in force at now, so the value can change through
        // the year. Dividing milliseconds by 3,600,000 gives hours: UTC+5:30 yields 19,800,000 /
        // 3,600,000 = 5.5, and UTC-3 yields -3.0. The float divisor keeps half-hour zones from
        // being truncated to whole hours.
        float offsetFromUtc = tz.getOffset(now.getTime()) / (1000f * 60 * 60);
        // The custom converter must be set on the adapter; without it, the default Gson would be
        // used and FeelMeterDeserializer would never run.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080")
                .setConverter(new GsonConverter(gson)).build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getFeelMeter(userId, password, offsetFromUtc, new Callback<FeelMeterResponse>() {
            @Override
            public void success(FeelMeterResponse result, Response response) {
                if (callback != null) {
                    // The deserialized FeelMeterResponse goes to the caller as it is, with no
                    // Utils mapping.
                    callback.successResponse(result);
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
     * Uses the same parsing and offset as getFeelMeter, but for forUserId's meter. The Gson
     * instance is built again on every call rather than shared.
     */
    public static void getUserFeelMeter(String userId, String password, String forUserId, final CallbackService<FeelMeterResponse> callback) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(FeelMeterResponse.class, new FeelMeterDeserializer())
                .create();
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // Uses the same formula as getFeelMeter; a zone one hour ahead of UTC with no daylight
        // saving gives 3,600,000 / 3,600,000 = 1.0.
        float offsetFromUtc = tz.getOffset(now.getTime()) / (1000f * 60 * 60);
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080")
                .setConverter(new GsonConverter(gson)).build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getUserFeelMeter(userId, password, forUserId, offsetFromUtc, new Callback<FeelMeterResponse>() {
            @Override
            public void success(FeelMeterResponse result, Response response) {
                if (callback != null) {
                    callback.successResponse(result);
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
     * Parses the whole body into GlobalFeelMeterResponse through GlobalFeelMeterDeserializer and
     * sends the same hour-based UTC offset as getFeelMeter.
     */
    public static void getGlobalFeelMeter(String userId, String password, final CallbackService<GlobalFeelMeterResponse> callback) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(GlobalFeelMeterResponse.class, new GlobalFeelMeterDeserializer())
                .create();
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // Same conversion: a zone two hours behind UTC gives -7,200,000 / 3,600,000 = -2.0.
        float offsetFromUtc = tz.getOffset(now.getTime()) / (1000f * 60 * 60);
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080")
                .setConverter(new GsonConverter(gson)).build();

        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getGlobalFeelMeter(userId, password,offsetFromUtc, new Callback<GlobalFeelMeterResponse>() {
            @Override
            public void success(GlobalFeelMeterResponse result, Response response) {
                if (callback != null) {
                    callback.successResponse(result);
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
     * Per-user counterpart of getGlobalFeelMeter: forUserId selects whose meter is read, while
     * userId and password identify the caller.
     */
    public static void getUserGlobalFeelMeter(String userId, String password, String forUserId, final CallbackService<GlobalFeelMeterResponse> callback) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(GlobalFeelMeterResponse.class, new GlobalFeelMeterDeserializer())
                .create();
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        float offsetFromUtc = tz.getOffset(now.getTime()) / (1000f * 60 * 60);
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080")
                .setConverter(new GsonConverter(gson)).build();

        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getUserGlobalFeelMeter(userId, password, forUserId, offsetFromUtc, new Callback<GlobalFeelMeterResponse>() {
            @Override
            public void success(GlobalFeelMeterResponse result, Response response) {
                if (callback != null) {
                    callback.successResponse(result);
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
     * Sends no time zone offset. The custom Gson attaches FeelMapDeserializer to the raw List type
     * because the expected body is a list of FeelMapResponse rather than a single object.
     */
    public static void getFeelMap(String userId, String password, final CallbackService<List<FeelMapResponse>> callback) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(List.class, new FeelMapDeserializer())
                .create();
        // The converter has to be set here as well, or the deserializer registered above is never
        // consulted.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080")
                .setConverter(new GsonConverter(gson)).build();

        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getFeelMap(userId, password, new Callback<List<FeelMapResponse>>() {
            @Override
            public void success(List<FeelMapResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(result);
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
     * Uses the same parsing setup as getFeelMap, applied to forUserId's map instead of the
     * caller's.
     */
    public static void getUserFeelMap(String userId, String password, String forUserId, final CallbackService<List<FeelMapResponse>> callback) {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(List.class, new FeelMapDeserializer())
                .create();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080")
                .setConverter(new GsonConverter(gson)).build();

        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.getUserFeelMap(userId, password, forUserId, new Callback<List<FeelMapResponse>>() {
            @Override
            public void success(List<FeelMapResponse> result, Response response) {
                if (callback != null) {
                    callback.successResponse(result);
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
     * Records feedback on postId. On success, only the message field of CustomResponse is passed
     * to the caller.
     */
    public static void sendFeedback(String userId, String password, String postId, final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.sendFeedback(userId, password, postId, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse result, Response response) {
                if (callback != null) {
                    callback.successResponse(result.message);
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
     * body is forwarded unchanged as the text of a new comment on postId; the caller receives only
     * the reply's message.
     */
    public static void sendComment(String userId, String password, String postId, String body, final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.sendComment(userId, password, postId, body, new Callback<CustomResponse>() {
            @Override
            public void success(CustomResponse result, Response response) {
                if (callback != null) {
                    callback.successResponse(result.message);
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
     * Flattens the Post into separate request values: feel state, feel key, status text, the
     * location's name and coordinates, and visibility. The two friend id lists go along with them.
     */
    public static void sendPost(String userId, String password, final Post post, List<String> withFriends, List<String> privateFriends, final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        // post and post.location are dereferenced before the request is queued, so a null for
        // either throws NullPointerException on the calling thread instead of reaching
        // failureResponse.
        api.sendPost(userId, password, post.feelState, post.feelKey, post.status, post.location.locationName,
                post.location.latitude, post.location.longitude, post.visibility, withFriends, privateFriends,
                new Callback<CustomResponse>() {
                    @Override
                    public void success(CustomResponse result, Response response) {
                        if (callback != null) {
                            callback.successResponse(result.message);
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
     * The visibility string is sent unchanged for postId; the reply is reduced to its message like
     * the other write calls.
     */
    public static void editPostVisibility(String userId, String password, String postId, String visibility, final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.editPostVisibility(userId, password, postId, visibility,
                new Callback<CustomResponse>() {
                    @Override
                    public void success(CustomResponse result, Response response) {
                        if (callback != null) {
                            callback.successResponse(result.message);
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
     * Deletes postId for the authenticated user and reports the server's message; failures are
     * mapped exactly as in every other call in this class.
     */
    public static void deletePost(String userId, String password, String postId, final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        PostServiceApi api = restAdapter.create(PostServiceApi.class);
        api.deletePost(userId, password, postId,
                new Callback<CustomResponse>() {
                    @Override
                    public void success(CustomResponse result, Response response) {
                        if (callback != null) {
                            callback.successResponse(result.message);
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

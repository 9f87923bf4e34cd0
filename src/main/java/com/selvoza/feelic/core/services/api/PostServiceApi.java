/*
 * Declares the post, statistics and feedback endpoints as a Retrofit interface. Every method sends
 * userId and password form fields, runs asynchronously and hands the decoded reply to its final
 * Callback. Paged lists take a fromIndex, and meter statistics take a float utcoffset. Several
 * endpoints come in a plain and a 1.1 variant with identical parameters: the post-detail pair
 * differs only in path, while the feel-meter pairs also return a different response type.
 */
package com.selvoza.feelic.core.services.api;

import com.selvoza.feelic.core.entities.FeelMapResponse;
import com.selvoza.feelic.core.entities.FeelMeterResponse;
import com.selvoza.feelic.core.entities.GlobalFeelMeterResponse;
import com.selvoza.feelic.core.services.classes.CommentResponse;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.PostResponse;
import com.selvoza.feelic.core.services.classes.UserResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface PostServiceApi {
    /**
     * withFriends and privateFriends are each sent as one repeated field per non-null element. The
     * coordinates are doubles encoded as text, for example 48.85 becomes "48.85".
     */
    @FormUrlEncoded
    @POST("/posts/post")
    void sendPost(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("feelState") int feelState,
            @Field("feelKey") String feelKey,
            @Field("status") String status,
            @Field("locationName") String locationName,
            @Field("locationlat") double locationlat,
            @Field("locationlon") double locationlon,
            @Field("visibility") String visibility,
            @Field("withFriends") List<String> withFriends,
            @Field("privateFriends") List<String> privateFriends,
            Callback<CustomResponse> callback);

    /**
     * Has the same fields and reply as getPostDetail2, which posts to the 1.1 path.
     */
    @FormUrlEncoded
    @POST("/posts/getFeelDetail")
    void getPostDetail(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            Callback<PostResponse> callback);

    @FormUrlEncoded
    @POST("/posts/1.1/getFeelDetail")
    void getPostDetail2(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            Callback<PostResponse> callback);

    /**
     * utcOffset is sent as float text, for example 1.5f becomes "1.5".
     */
    @FormUrlEncoded
    @POST("/posts/getFeelMeter")
    void getFeelMeter(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("utcoffset") float utcOffset,
            Callback<FeelMeterResponse> callback);

    /**
     * Returns a JSON array of FeelMeterResponse, not the single object that getFeelMeter returns.
     */
    @FormUrlEncoded
    @POST("/posts/getCalendarMeter")
    void getCalendarMeter(
            @Field("userId") String userId,
            @Field("password") String password,
            Callback<List<FeelMeterResponse>> callback);

    @FormUrlEncoded
    @POST("/posts/getMapStats")
    void getFeelMap(
            @Field("userId") String userId,
            @Field("password") String password,
            Callback<List<FeelMapResponse>> callback);

    /**
     * The getUser variants add a forUserId field to the parameters of the caller's own
     * counterparts.
     */
    @FormUrlEncoded
    @POST("/posts/getUserFeelMeter")
    void getUserFeelMeter(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("forUserId") String forUserId,
            @Field("utcoffset") float utcOffset,
            Callback<FeelMeterResponse> callback);

    @FormUrlEncoded
    @POST("/posts/getUserCalendarMeter")
    void getUserCalendarMeter(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("forUserId") String forUserId,
            Callback<List<FeelMeterResponse>> callback);

    @FormUrlEncoded
    @POST("/posts/getUserMapStats")
    void getUserFeelMap(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("forUserId") String forUserId,
            Callback<List<FeelMapResponse>> callback);

    /**
     * fromIndex is the only paging input; no page size is sent.
     */
    @FormUrlEncoded
    @POST("/posts/getUserPosts")
    void getUserPosts(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("forUserId") String forUserId,
            @Field("fromIndex") int fromIndex,
            Callback<List<PostResponse>> callback);

    @FormUrlEncoded
    @POST("/posts/getFeeline")
    void getPosts(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("fromIndex") int fromIndex,
            Callback<List<PostResponse>> callback);

    /**
     * Feedbacks come back as a list of UserResponse, while comments come back as CommentResponse
     * items.
     */
    @FormUrlEncoded
    @POST("/posts/1.1/getFeelFeedBacks")
    void getPostFeedBacks(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            Callback<List<UserResponse>> callback);

    @FormUrlEncoded
    @POST("/posts/1.1/getFeelComments")
    void getPostComments(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            Callback<List<CommentResponse>> callback);

    /**
     * Sends only the postId besides the credentials; there is no body text, unlike sendComment.
     */
    @FormUrlEncoded
    @POST("/posts/feedback")
    void sendFeedback(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/posts/comment")
    void sendComment(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            @Field("body") String body,
            Callback<CustomResponse> callback);

    /**
     * Posts to the search path with a hashtag and a fromIndex offset.
     */
    @FormUrlEncoded
    @POST("/posts/search")
    void getHashtag(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("hashtag") String hashtag,
            @Field("fromIndex") int fromIndex,
            Callback<List<PostResponse>> callback);

    /**
     * Takes the same fields as getFeelMeter but posts to the 1.1 path and returns a
     * GlobalFeelMeterResponse.
     */
    @FormUrlEncoded
    @POST("/posts/1.1/getFeelMeter")
    void getGlobalFeelMeter(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("utcoffset") float utcOffset,
            Callback<GlobalFeelMeterResponse> callback);

    @FormUrlEncoded
    @POST("/posts/1.1/getUserFeelMeter")
    void getUserGlobalFeelMeter(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("forUserId") String forUserId,
            @Field("utcoffset") float utcOffset,
            Callback<GlobalFeelMeterResponse> callback);

    /**
     * visibility is a free string, the same kind of value that sendPost sends.
     */
    @FormUrlEncoded
    @POST("/posts/editPostVisibility")
    void editPostVisibility(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            @Field("visibility") String visibility,
            Callback<CustomResponse> callback);

    /**
     * Identifies the post by postId alone, together with the caller's credentials.
     */
    @FormUrlEncoded
    @POST("/posts/deletePost")
    void deletePost(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("postId") String postId,
            Callback<CustomResponse> callback);
}

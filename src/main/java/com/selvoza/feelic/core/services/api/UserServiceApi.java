/*
 * Declares the endpoints for user discovery, profiles, friendships, invitations and notifications
 * as a Retrofit interface. Every method posts userId and password form fields plus any
 * call-specific fields, and it reports asynchronously through its trailing Callback. Lists come
 * back either as a bare array of UserResponse or wrapped in a ListUserResponse, depending on the
 * endpoint. The notification calls post to /posts paths even though they are declared here.
 */
package com.selvoza.feelic.core.services.api;

import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.ListUserResponse;
import com.selvoza.feelic.core.services.classes.NotificationResponse;
import com.selvoza.feelic.core.services.classes.UserResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface UserServiceApi {

    /**
     * Posts to the getUsers path and is paged by fromIndex; fbFriends is sent as one repeated
     * field per non-null element.
     */
    @FormUrlEncoded
    @POST("/users/getUsers")
    void getSuggestions(@Field("userId") String userId, @Field("password") String password, @Field("fromIndex") int fromIndex, @Field("fbFriends") ArrayList<String> fbFriends, Callback<List<UserResponse>> callback);

    /**
     * Posts to the getSuggestions path without paging, and the reply is wrapped in a
     * ListUserResponse object instead of a bare array.
     */
    @FormUrlEncoded
    @POST("/users/getSuggestions")
    void getAllSuggestions(@Field("userId") String userId, @Field("password") String password, @Field("fbFriends") ArrayList<String> fbFriends, Callback<ListUserResponse> callback);

    @FormUrlEncoded
    @POST("/users/getAllUsers")
    void getAllUsers(@Field("userId") String userId, @Field("password") String password, @Field("fromIndex") int fromIndex, Callback<List<UserResponse>> callback);

    @FormUrlEncoded
    @POST("/users/getNearbyUsers")
    void getNearbyUsers(@Field("userId") String userId, @Field("password") String password, @Field("fromIndex") int fromIndex, Callback<List<UserResponse>> callback);

    /**
     * searchUsers and searchActiveUsers send identical searchKey and fromIndex fields and differ
     * only in path.
     */
    @FormUrlEncoded
    @POST("/users/searchUsers")
    void searchUsers(@Field("userId") String userId, @Field("password") String password, @Field("searchKey") String searchKey, @Field("fromIndex") int fromIndex, Callback<List<UserResponse>> callback);

    @FormUrlEncoded
    @POST("/users/searchActiveUsers")
    void searchActiveUsers(@Field("userId") String userId, @Field("password") String password, @Field("searchKey") String searchKey, @Field("fromIndex") int fromIndex, Callback<List<UserResponse>> callback);

    @FormUrlEncoded
    @POST("/users/getUserProfile")
    void getUserProfile(@Field("userId") String userId, @Field("password") String password, @Field("forUserId") String forUserId, Callback<UserResponse> callback);

    /**
     * Has the same fields and reply as getUserProfile but posts to the 1.1 path.
     */
    @FormUrlEncoded
    @POST("/users/1.1/getUserProfile")
    void getUserProfile2(@Field("userId") String userId, @Field("password") String password, @Field("forUserId") String forUserId, Callback<UserResponse> callback);

    /**
     * The three count calls share the same fields and their CustomResponse reply, and they differ
     * only in path.
     */
    @FormUrlEncoded
    @POST("/posts/getAllNotificationsCount")
    void getAllNotificationsCount(@Field("userId") String userId, @Field("password") String password, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/posts/getInvitationsNotificationsCount")
    void getInvitationsNotificationsCount(@Field("userId") String userId, @Field("password") String password, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/posts/getNotificationsCount")
    void getNotificationsCount(@Field("userId") String userId, @Field("password") String password, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/posts/getNotifications")
    void getNotifications(@Field("userId") String userId, @Field("password") String password, Callback<List<NotificationResponse>> callback);

    /**
     * Takes no notification id, only the caller's credentials.
     */
    @FormUrlEncoded
    @POST("/posts/removeNotifications")
    void removeNotifications(@Field("userId") String userId, @Field("password") String password, Callback<CustomResponse> callback);

    /**
     * Actions on another user (send, cancel, block, remove) name them with touserId, while accept
     * and reject use fromuserId.
     */
    @FormUrlEncoded
    @POST("/users/sendInvitation")
    void sendInvitation(@Field("userId") String userId, @Field("password") String password, @Field("touserId") String touserId, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/users/cancelInvitation")
    void cancelInvitation(@Field("userId") String userId, @Field("password") String password, @Field("touserId") String touserId, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/users/acceptInvitation")
    void acceptInvitation(@Field("userId") String userId, @Field("password") String password, @Field("fromuserId") String fromuserId, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/users/rejectInvitation")
    void rejectInvitation(@Field("userId") String userId, @Field("password") String password, @Field("fromuserId") String fromuserId, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/users/blockUser")
    void blockUser(@Field("userId") String userId, @Field("password") String password, @Field("touserId") String touserId, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/users/removeFriend")
    void removeFriend(@Field("userId") String userId, @Field("password") String password, @Field("touserId") String touserId, Callback<CustomResponse> callback);

    /**
     * getFriends returns a bare list, while getMyFriends takes the same fields but returns the
     * ListUserResponse wrapper.
     */
    @FormUrlEncoded
    @POST("/users/getFriends")
    void getFriends(@Field("userId") String userId, @Field("password") String password, Callback<List<UserResponse>> callback);

    @FormUrlEncoded
    @POST("/users/getMyFriends")
    void getMyFriends(@Field("userId") String userId, @Field("password") String password, Callback<ListUserResponse> callback);

    @FormUrlEncoded
    @POST("/users/getInvitations")
    void getInvitations(@Field("userId") String userId, @Field("password") String password, Callback<List<UserResponse>> callback);

    /**
     * Both 1.1 friend calls add forUserId, which names the user whose friends are listed.
     */
    @FormUrlEncoded
    @POST("/users/1.1/getUserFriends")
    void getUserFriends(@Field("userId") String userId, @Field("password") String password, @Field("forUserId") String forUserId, Callback<List<UserResponse>> callback);

    @FormUrlEncoded
    @POST("/users/1.1/getUserCommonFriends")
    void getUserCommonFriends(@Field("userId") String userId, @Field("password") String password, @Field("forUserId") String forUserId, Callback<List<UserResponse>> callback);

}

/*
 * Declares the account endpoints as a Retrofit interface. Each method becomes an asynchronous POST
 * whose parameters travel as form fields, or as multipart parts for the photo uploads. The reply
 * arrives in the trailing Callback as a CustomResponse or a UserResponse. After login, most calls
 * send userId and password as fields with each request, and Retrofit leaves out any field whose
 * value is null.
 */
package com.selvoza.feelic.core.services.api;

import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.UserResponse;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface LoginServiceApi {
    /**
     * Sends only the pseudo, and the reply is a CustomResponse rather than a user.
     */
    @FormUrlEncoded
    @POST("/users/checkRegisterwithEmail")
    void checkRegisterWithEmail(@Field("pseudo") String pseudo, Callback<CustomResponse> callback);

    /**
     * picture is a plain string field, so no image data goes with this request; only the multipart
     * upload methods carry file content.
     */
    @FormUrlEncoded
    @POST("/users/registerwithEmailNew")
    void registerWithEmail(@Field("email") String email, @Field("name") String name, @Field("picture") String picturePath, @Field("pseudo") String pseudo, @Field("password") String password, @Field("lang") String lang, @Field("gender") String gender, Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/users/loginwithPseudo")
    void loginWithPseudo(@Field("pseudo") String pseudo, @Field("password") String password, Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/users/loginbyId")
    void loginById(@Field("userId") String userId, @Field("password") String password, Callback<UserResponse> callback);

    /**
     * Sends a multipart request with the file as a part named "files", using the TypedFile's mime
     * type as that part's content type.
     */
    @Multipart
    @POST("/users/uploadPhoto")
    void uploadPhoto(@Part("files") TypedFile file, Callback<CustomResponse> callback);

    /**
     * Uses the same part layout as uploadPhoto, posted to the 1.1 path.
     */
    @Multipart
    @POST("/users/1.1/uploadPhoto")
    void uploadPhotoS3(@Part("files") TypedFile file, Callback<CustomResponse> callback);

    /**
     * A list field is sent as one repeated entry per non-null element, for example ["a","b"] gives
     * Fbfriends=a&Fbfriends=b; an empty list sends no Fbfriends entry at all.
     */
    @FormUrlEncoded
    @POST("/users/registerwithFb")
    void registerWithFacebook(@Field("facebookId") String facebookId, @Field("name") String name, @Field("picture") String picturePath, @Field("pseudo") String pseudo, @Field("password") String password, @Field("lang") String lang, @Field("Fbfriends") ArrayList<String> fbfriends, Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/users/loginwithFbNew")
    void loginWithFacebook(@Field("facebookId") String facebookId, @Field("Fbfriends") ArrayList<String> fbfriends, @Field("gender") String gender, Callback<UserResponse> callback);

    /**
     * Both the current password and newPassword are sent; a null newPassword is left out of the
     * body entirely.
     */
    @FormUrlEncoded
    @POST("/users/editProfileNew")
    void editProfile(@Field("email") String email, @Field("name") String name, @Field("picture") String picturePath, @Field("newPassword") String newPassword, @Field("userId") String userId, @Field("password") String password, @Field("gender") String gender, Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/users/linkFacebook")
    void linkFacebook(@Field("userId") String userId, @Field("password") String password, @Field("facebookId") String facebookId, Callback<CustomResponse> callback);

    @FormUrlEncoded
    @POST("/users/removeFacebook")
    void removeFacebook(@Field("userId") String userId, @Field("password") String password, Callback<CustomResponse> callback);

    /**
     * Both visibility settings travel as strings, so the caller supplies their exact text values.
     */
    @FormUrlEncoded
    @POST("/users/editSettings")
    void editSettings(@Field("feelMeterVisibility") String feelMeterVisibility, @Field("mapVisibility") String mapVisibility, @Field("userId") String userId, @Field("password") String password, Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/users/registerDevice")
    void registerDevice(@Field("userId") String userId, @Field("password") String password, @Field("deviceToken") String deviceToken, @Field("deviceType") String deviceType, Callback<CustomResponse> callback);

    /**
     * Unlike registerDevice, this sends no password, only userId and the deviceToken.
     */
    @FormUrlEncoded
    @POST("/users/removeDevice")
    void removeDevice(@Field("userId") String userId, @Field("deviceToken") String deviceToken, Callback<CustomResponse> callback);

    /**
     * Takes no credentials, only the input string and its type, and the reply is a UserResponse.
     */
    @FormUrlEncoded
    @POST("/users/recoverPassword")
    void recoverPassword(@Field("input") String input, @Field("type") String type, Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/users/editLanguage")
    void editLanguage(@Field("lang") String lang, @Field("userId") String userId, @Field("password") String password, Callback<CustomResponse> callback);

    /**
     * The coordinates are floats and are encoded with Float.toString, so they carry less precision
     * than the doubles that PostServiceApi.sendPost uses.
     */
    @FormUrlEncoded
    @POST("/users/editLocalisation")
    void editLocalisation(@Field("locationlat") float lat, @Field("locationlon") float lon, @Field("userId") String userId, @Field("password") String password, Callback<CustomResponse> callback);

    /**
     * Named setIP but posts to the getIP path; its only input is an int field named "field", sent
     * as decimal text.
     */
    @FormUrlEncoded
    @POST("/users/getIP")
    void setIP(@Field("field") int field, Callback<CustomResponse> callback);


}

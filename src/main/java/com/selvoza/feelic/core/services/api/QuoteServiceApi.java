/*
 * Declares three quote endpoints, each posting the caller's userId and password as form fields and
 * reporting asynchronously through its Callback.
 */
package com.selvoza.feelic.core.services.api;

import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.QuoteResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface QuoteServiceApi {
    /**
     * Adds a lang field and returns a JSON array of QuoteResponse.
     */
    @FormUrlEncoded
    @POST("/quotes/getQuotes")
    void getQuotes(@Field("userId") String userId, @Field("password") String password, @Field("lang") String lang, Callback<List<QuoteResponse>> callback);
    /**
     * sendFeedback and sendFeedbackPost take identical fields and differ only in server path.
     */
    @FormUrlEncoded
    @POST("/quotes/feedback")
    void sendFeedback(@Field("userId") String userId, @Field("password") String password, @Field("quoteId") String quoteId,Callback<CustomResponse> callback);
    @FormUrlEncoded
    @POST("/quotes/feedbackPost")
    void sendFeedbackPost(@Field("userId") String userId, @Field("password") String password, @Field("quoteId") String quoteId,Callback<CustomResponse> callback);
}

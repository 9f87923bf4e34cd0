/*
 * Wraps QuoteServiceApi calls that load quotes for a language and record feedback on a quote,
 * following the same pattern as the post service. Each call builds a new RestAdapter at serverIP
 * port 8080, sends the credentials and answers through a CallbackService. Quote lists are
 * converted with Utils.getQuotesFromResponseList, and the feedback calls pass on only the response
 * message. Failures become Utils.getErrorStatusFromResponse of the HTTP response, which is null
 * when no reply arrived.
 */
package com.selvoza.feelic.core.services.impl;

import android.util.Log;

import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.api.QuoteServiceApi;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.classes.QuoteResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;

public class QuoteServiceImpl {
    /**
     * lang is forwarded unchanged to choose the language of the quotes; the converted list arrives
     * later through callback.
     */
    public static void getQuotes(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("lang") String lang,
            final CallbackService<List<Quote>> callback) {
        final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        QuoteServiceApi api = restAdapter.create(QuoteServiceApi.class);
        // Logs the user id at error level on every call, before the request is queued.
        Log.e("getQuotes","userId :"+userId);
        api.getQuotes(userId, password, lang, new Callback<List<QuoteResponse>>() {
            @Override
            public void success(List<QuoteResponse> result, Response response) {
                // Logs the URL followed by the string form of the body object, before conversion
                // and whether or not a callback was given.
                Log.e("getUrl", response.getUrl()+"res"+response.getBody());
                if (callback != null) {
                    callback.successResponse(Utils.getQuotesFromResponseList(result));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    // The error message is logged only when a callback exists, so a failed call
                    // with a null callback leaves nothing in the log.
                    Log.e("retrofitError",""+ retrofitError.getMessage());
                    callback.failureResponse(Utils.getErrorStatusFromResponse(retrofitError.getResponse()));
                }
            }
        });
    }

    /**
     * Sends feedback on quoteId through QuoteServiceApi.sendFeedback and hands the caller just the
     * reply's message.
     */
    public static void sendFeedback(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("quoteId") String quoteId,
            final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        QuoteServiceApi api = restAdapter.create(QuoteServiceApi.class);
        api.sendFeedback(userId, password, quoteId, new Callback<CustomResponse>() {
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
     * Has the same shape as sendFeedback but calls QuoteServiceApi.sendFeedbackPost; what
     * separates the two requests is set in that interface.
     */
    public static void sendFeedbackPost(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("quoteId") String quoteId,
            final CallbackService<String> callback) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Preferences.getInstance().serverIP + ":8080").build();
        QuoteServiceApi api = restAdapter.create(QuoteServiceApi.class);
        api.sendFeedbackPost(userId, password, quoteId, new Callback<CustomResponse>() {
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

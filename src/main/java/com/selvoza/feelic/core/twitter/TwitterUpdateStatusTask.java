/*
 * Reads the saved token pair, builds an authorised Twitter instance through TwitterUtil, and posts
 * params[0] as the status, all off the main thread. A successful post is reported to analytics
 * from onPostExecute. Missing text, a missing token or secret, and a TwitterException all end as
 * false, which only skips the analytics event; the user is not told.
 */
package com.selvoza.feelic.core.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvoza.feelic.core.preferences.ConstantValues;
import com.selvoza.feelic.core.preferences.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Posts a tweet with the token stored by TwitterGetAccessTokenTask. ShareActivity may already be
 * finishing when this runs, so no view is touched; only the application context is kept.
 */
public class TwitterUpdateStatusTask extends AsyncTask<String, String, Boolean> {

	private static final String TAG = "TwitterUpdateStatus";

	private Activity activity;
	private Context context;

	public TwitterUpdateStatusTask(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (params == null || params.length == 0 || params[0] == null) {
			return false;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String token = sharedPreferences.getString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN, null);
		String tokenSecret = sharedPreferences.getString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, null);
		if (token == null || tokenSecret == null) {
			return false;
		}
		try {
			Twitter twitter = TwitterUtil.getInstance().getTwitter(token, tokenSecret);
			twitter.updateStatus(params[0]);
			return true;
		} catch (TwitterException e) {
			// The failure is only logged; nothing retries the tweet.
			Log.e(TAG, "tweet failed", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean posted) {
		if (posted != null && posted) {
			// The activity is passed so that Utils.sendEvent can reach the tracker. The event's
			// two remaining arguments are sent as null.
			Utils.sendEvent(activity, Utils.POST_TWITTER_EVENT_CATEGORY, null, null);
		}
	}
}

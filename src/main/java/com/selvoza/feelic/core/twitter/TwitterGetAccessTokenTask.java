/*
 * Runs the exchange of verifier for access token off the main thread and saves the result. Back on
 * the main thread, it turns on the share screen's Twitter toggle. When the verifier is missing or
 * TwitterUtil has no pending request token, doInBackground returns false without writing anything,
 * so any stored credentials stay as they were.
 */
package com.selvoza.feelic.core.twitter;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.selvoza.feelic.activities.share.activities.ShareActivity;
import com.selvoza.feelic.core.preferences.ConstantValues;

import twitter4j.auth.AccessToken;

/**
 * Second step of the Twitter sign-in, started by ShareActivity with the oauth_verifier that
 * TwitterWebviewActivity read from the callback URL. The access token and secret are stored in
 * the default SharedPreferences (the keys checkTwitterAuth reads and logout clears), then the
 * Twitter toggle of the share screen is turned on.
 */
public class TwitterGetAccessTokenTask extends AsyncTask<String, String, Boolean> {

	private ShareActivity context;

	public TwitterGetAccessTokenTask(ShareActivity context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (params == null || params.length == 0 || params[0] == null) {
			return false;
		}
		AccessToken accessToken = TwitterUtil.getInstance().getAccessToken(params[0]);
		if (accessToken == null) {
			return false;
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN, accessToken.getToken());
		editor.putString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
		editor.putBoolean(ConstantValues.PREFERENCE_TWITTER_IS_LOGGED_IN, true);
		// commit writes synchronously, which is acceptable on this background thread. It makes
		// sure the token is saved before onPostExecute turns the toggle on.
		editor.commit();
		return true;
	}

	/**
	 * The isFinishing check keeps it from changing a screen the user has already left.
	 */
	@Override
	protected void onPostExecute(Boolean loggedIn) {
		// The toggle stays off when the exchange failed.
		if (loggedIn != null && loggedIn && !context.isFinishing()) {
			context.setTwitterActivate(true);
		}
	}
}

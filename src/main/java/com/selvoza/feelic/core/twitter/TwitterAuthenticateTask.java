/*
 * Fetches a Twitter request token through the TwitterUtil singleton away from the UI thread. It
 * then hands the token to a TwitterListener on the UI thread, or hands over null when the token or
 * its authentication URL is missing.
 */
package com.selvoza.feelic.core.twitter;

import android.app.Activity;
import android.os.AsyncTask;

import twitter4j.auth.RequestToken;

public class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {
	private Activity context;
	private TwitterListener listener;

	public TwitterAuthenticateTask(Activity context) {
		this.context = context;
	}

	public TwitterAuthenticateTask(Activity context, TwitterListener twitterListener) {
		this.context = context;
		this.listener = twitterListener;
	}
	

	@Override
	protected void onPostExecute(RequestToken requestToken) {
		// A missing token and a token with no authentication URL both reach the listener as null.
		if (requestToken != null && requestToken.getAuthenticationURL() != null)
			listener.onRequestTokenLoaded(requestToken);
		else
			listener.onRequestTokenLoaded(null);
	}

	@Override
	protected RequestToken doInBackground(String... params) {
		return TwitterUtil.getInstance().getRequestToken();
	}
}

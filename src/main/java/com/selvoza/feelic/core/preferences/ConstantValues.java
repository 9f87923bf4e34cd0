/*
 * Shared keys that let the sign-in tasks, the WebView screen and logout agree on one callback, one
 * query parameter and one set of preference names. Changing a preference key leaves tokens saved
 * under the old key unread.
 */
package com.selvoza.feelic.core.preferences;

/**
 * Constants of the Twitter sign-in and of the preferences that keep its token.
 */
public class ConstantValues {

	/**
	 * Application credentials given to twitter4j (TwitterUtil). Placeholders: set the app's own
	 * keys before a release build.
	 */
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * Callback given with the request token. Twitter redirects the WebView there after the user
	 * allowed the app; TwitterWebviewActivity catches any URL containing it and never loads it.
	 */
	public static final String TWITTER_CALLBACK_URL = "feelic-oauth://twitter-callback";

	/**
	 * OAuth 1.0a query parameter of the callback URL, also the intent extra key of the verifier.
	 */
	public static final String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	/**
	 * Keys of the default SharedPreferences.
	 */
	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
	/**
	 * TwitterGetAccessTokenTask writes these two together with the IS_LOGGED_IN flag.
	 * TwitterUpdateStatusTask reads only this token pair and never the flag.
	 */
	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
	public static final String PREFERENCE_TWITTER_IS_LOGGED_IN = "TWITTER_IS_LOGGED_IN";

}

/*
 * Keeps one TwitterUtil per process. Its two mutable fields, twitter and requestToken, link the
 * two OAuth steps: getRequestToken replaces both, getAccessToken uses up the request token, and
 * reset clears them. Those three methods and getTwitter() are synchronized on the same instance,
 * so a step running on one task's thread never sees the pair half-updated. getTwitter(token,
 * secret) and getTwitterFactory touch no shared state, and each getTwitter(token, secret) call
 * returns a separate instance.
 */
package com.selvoza.feelic.core.twitter;

import android.util.Log;

import com.selvoza.feelic.core.preferences.ConstantValues;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Single place that talks OAuth to Twitter. The sign-in has two steps run by two different tasks:
 * getRequestToken (TwitterAuthenticateTask) and getAccessToken (TwitterGetAccessTokenTask). The
 * Twitter instance and the RequestToken of the first step are kept here for the second one.
 *
 * Only the consumer key and secret are set in code; endpoints and the rest of the configuration
 * come from twitter4j's own defaults and properties.
 */
public final class TwitterUtil {

	private static final String TAG = "TwitterUtil";

	private static TwitterUtil instance;

	private final TwitterFactory twitterFactory;
	private Twitter twitter;
	/**
	 * Non-null only between a successful getRequestToken and the next successful getAccessToken or
	 * reset. getAccessToken returns null while it is null, so the second step must follow the
	 * first.
	 */
	private RequestToken requestToken;

	private TwitterUtil() {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(ConstantValues.TWITTER_CONSUMER_KEY);
		configurationBuilder.setOAuthConsumerSecret(ConstantValues.TWITTER_CONSUMER_SECRET);
		twitterFactory = new TwitterFactory(configurationBuilder.build());
		twitter = twitterFactory.getInstance();
	}

	/**
	 * synchronized so that two first calls cannot build two instances, each with its own pending
	 * token.
	 */
	public static synchronized TwitterUtil getInstance() {
		if (instance == null) {
			instance = new TwitterUtil();
		}
		return instance;
	}

	public TwitterFactory getTwitterFactory() {
		return twitterFactory;
	}

	/**
	 * The instance used for the sign-in steps (no access token).
	 */
	public synchronized Twitter getTwitter() {
		return twitter;
	}

	/**
	 * A Twitter instance acting for the user who owns this token and secret.
	 */
	public Twitter getTwitter(String token, String tokenSecret) {
		return twitterFactory.getInstance(new AccessToken(token, tokenSecret));
	}

	/**
	 * First step: asks for a request token bound to TWITTER_CALLBACK_URL. Network call, so it must
	 * run in the background. Each sign-in starts on a fresh instance, because an instance that
	 * already exchanged a token refuses a new request. Returns null on failure.
	 */
	public synchronized RequestToken getRequestToken() {
		twitter = twitterFactory.getInstance();
		try {
			requestToken = twitter.getOAuthRequestToken(ConstantValues.TWITTER_CALLBACK_URL);
		} catch (TwitterException | IllegalStateException e) {
			Log.e(TAG, "request token failed", e);
			// Clearing the field makes a later getAccessToken return null instead of using a token
			// from an earlier sign-in.
			requestToken = null;
		}
		return requestToken;
	}

	/**
	 * Second step: exchanges the verifier the callback URL carried for the user's access token,
	 * using the request token of the first step. Network call. Returns null on failure or when no
	 * request token is pending.
	 */
	public synchronized AccessToken getAccessToken(String verifier) {
		if (requestToken == null) {
			return null;
		}
		try {
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
			// The request token is dropped only after a successful exchange. After a failure it
			// stays, so a retry with another verifier can reuse it.
			requestToken = null;
			return accessToken;
		} catch (TwitterException | IllegalStateException e) {
			Log.e(TAG, "access token failed", e);
			return null;
		}
	}

	/**
	 * Forgets a pending sign-in.
	 */
	public synchronized void reset() {
		requestToken = null;
		twitter = twitterFactory.getInstance();
	}
}

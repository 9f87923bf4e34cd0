/*
 * Callback that receives a request token, or null when none could be obtained.
 */
package com.selvoza.feelic.core.twitter;

import twitter4j.auth.RequestToken;

public interface TwitterListener {

	public void onRequestTokenLoaded(RequestToken requestToken);
	
}

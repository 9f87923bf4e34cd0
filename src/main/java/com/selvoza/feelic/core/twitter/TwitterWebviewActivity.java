/*
 * Shows the Twitter sign-in page in a WebView and returns the OAuth verifier to the caller.
 * onCreate shows a spinner and starts TwitterAuthenticateTask, whose result arrives in
 * onRequestTokenLoaded. That method loads the authentication URL. The WebViewClient catches the
 * redirect to the callback URL, stores the verifier on the launching intent and finishes with
 * RESULT_OK.
 */
package com.selvoza.feelic.core.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvoza.feelic.R;
import com.selvoza.feelic.common.views.ProgressWheel;
import com.selvoza.feelic.core.preferences.ConstantValues;

import twitter4j.auth.RequestToken;

public class TwitterWebviewActivity extends Activity implements TwitterListener {

	WebView webView;
	ProgressWheel progressWheel;
	private Intent mIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_webview);
		mIntent = getIntent();
		webView = (WebView) findViewById(R.id.webview);
		progressWheel = (ProgressWheel) findViewById(R.id.progress_bar);
		startSpinnerActivity();

		// The activity is both the context and the listener, so the token comes back to
		// onRequestTokenLoaded on the UI thread.
		new TwitterAuthenticateTask(this, this).execute();
	}

	private void startSpinnerActivity() {
		webView.setVisibility(View.GONE);
		progressWheel.setVisibility(View.VISIBLE);
		progressWheel.spin();
	}

	private void stopSpinnerActivity() {
		webView.setVisibility(View.VISIBLE);
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.GONE);
	}

	@Override
	public void onRequestTokenLoaded(RequestToken requestToken) {
		if (requestToken != null) {
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;
					// The match is by substring, so any URL containing the callback URL ends the
					// flow. Other URLs return false and load normally in the WebView.
					if (url.contains(ConstantValues.TWITTER_CALLBACK_URL)) {
						Uri uri = Uri.parse(url);
						// oauth_verifier
						String oauth_verifier = uri
								.getQueryParameter(ConstantValues.URL_PARAMETER_TWITTER_OAUTH_VERIFIER);

						// If the callback URL has no verifier parameter, getQueryParameter gives
						// null and a null extra is returned.
						mIntent.putExtra(ConstantValues.URL_PARAMETER_TWITTER_OAUTH_VERIFIER,
								oauth_verifier);

						setResult(Activity.RESULT_OK, mIntent);
						finish();

						result = true;
					}

					return result;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					stopSpinnerActivity();
				}

			});

			webView.loadUrl(requestToken.getAuthenticationURL());
		} else {
			// Without a token the activity closes without calling setResult, so the caller sees
			// RESULT_CANCELED.
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.GONE);		
	}
}

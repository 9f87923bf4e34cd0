/*
 * Builds one analytics Tracker per process when it is first needed, and returns that same instance
 * to every caller.
 */
package com.selvoza.feelic.core.preferences;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application class (manifest android:name). It owns the single analytics Tracker that
 * Utils.sendScreen / sendEvent / sendPostEvent reach through getApplication().
 */
public class FeelicApp extends Application {

	/**
	 * Analytics property id. Placeholder: set the app's own id before a release build.
	 */
	private static final String ANALYTICS_PROPERTY_ID = "UA-XXXXXXXX-X";

	/**
	 * Null until the first getTracker call.
	 */
	private Tracker mTracker;

	/**
	 * The tracker is created on first use and kept for the life of the process.
	 */
	public synchronized Tracker getTracker() {
		// The method is synchronized, so concurrent first calls build only one tracker. Without
		// it, two threads could both see null here.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(ANALYTICS_PROPERTY_ID);
		}
		return mTracker;
	}
}

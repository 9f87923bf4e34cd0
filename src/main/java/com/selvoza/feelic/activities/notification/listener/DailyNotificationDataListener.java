/*
 * Callback run when a friends load finishes, with a success flag.
 */
package com.selvoza.feelic.activities.notification.listener;

public interface DailyNotificationDataListener {
	void onFriendsLoaded(boolean success);
}

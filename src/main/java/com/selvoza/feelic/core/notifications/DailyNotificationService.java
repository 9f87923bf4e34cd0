/*
 * Runs as an IntentService in two modes, chosen by the "fromBoot" extra. From boot it only
 * re-registers the daily notification through Preferences. Otherwise it opens
 * DailyNotificationActivity as a new, history-free task. That happens only when the daily
 * notification is enabled, a default user is stored and the app's own package is not the top task.
 */
package com.selvoza.feelic.core.notifications;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selvoza.feelic.activities.notification.activities.DailyNotificationActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;

import java.util.List;

public class DailyNotificationService extends IntentService {

	public DailyNotificationService() {
		super("DailyNotificationService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean fromBoot = intent.getBooleanExtra("fromBoot", false);
		
		if (fromBoot) {
			Preferences.getInstance().setDailyNotification(this);
		}else{
			User dUser = Preferences.getDefaultUser(this);
			
			// All three checks must pass; the foreground check runs last, only after the other two
			// succeed.
			if (Preferences.getInstance().isDailyNotificationEnabled(this) &&
					dUser != null &&
					checkForeground() == false) {
				sendDailyNotification();
			}
		}
		
	}
	
	private void sendDailyNotification()
	{
		Intent i  = new Intent(this, DailyNotificationActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}
	
	private boolean checkForeground()
	{
		boolean isActivityFound = false;
		ActivityManager  activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// The first task in the returned list is taken as the one on top, and its package is
		// compared with the app's own, ignoring case.
		List< ActivityManager.RunningTaskInfo > tasks = activityManager .getRunningTasks(Integer.MAX_VALUE);
		if( tasks.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(getApplicationContext().getPackageName().toString()))
		{
			isActivityFound = true;
		}
		
		return isActivityFound;
	}

}

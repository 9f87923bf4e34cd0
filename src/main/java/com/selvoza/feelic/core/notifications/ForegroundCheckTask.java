/*
 * Checks on a background thread whether the app's process is in the foreground, using the
 * application context of the first Context passed to execute. It scans the running processes for
 * one whose name equals the package name and whose importance is IMPORTANCE_FOREGROUND.
 */
package com.selvoza.feelic.core.notifications;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Context... params) {
		final Context context = params[0].getApplicationContext();
	    return isAppOnForeground(context);
	}

	private boolean isAppOnForeground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    // A null process list is taken as not in the foreground.
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        // Both checks must match; a process of the same name at lower importance does not
	        // count.
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}

}

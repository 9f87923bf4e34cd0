/*
 * Forwards each GCM push to GcmIntentService. Only the target component is changed, so the service
 * gets the original action and extras.
 */
package com.selvoza.feelic.core.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM pushes and hands them to GcmIntentService while holding a partial wake lock;
 * the service releases it with completeWakefulIntent once the message is handled.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// The broadcast is marked RESULT_OK as soon as the service start is requested; the
		// receiver does not wait for the message to be handled.
		setResultCode(Activity.RESULT_OK);
	}
}

/*
 * Starts QuotesNotificationsService with no extra, so that service falls back to its default id of
 * 100.
 */
package com.selvoza.feelic.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoServiceReciever extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent(context, QuotesNotificationsService.class);		
		context.startService(myIntent);
	}
	
}

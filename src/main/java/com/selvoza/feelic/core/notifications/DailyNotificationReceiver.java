/*
 * Turns both the daily alarm and the boot broadcast into a start of DailyNotificationService, with
 * a boolean "fromBoot" extra that tells the two cases apart.
 */
package com.selvoza.feelic.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the daily alarm set by Preferences.setDailyNotification, and of the boot broadcast:
 * alarms do not survive a reboot, so after BOOT_COMPLETED the service only sets the schedule
 * again ("fromBoot"); otherwise it shows the daily screen.
 */
public class DailyNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent counts as an alarm, not as a boot.
		boolean fromBoot = intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
		Intent service = new Intent(context, DailyNotificationService.class);
		service.putExtra("fromBoot", fromBoot);
		context.startService(service);
	}

}

/*
 * Passes the alarm's "idNotification" extra to QuotesNotificationsService by starting it, using
 * 100 when the extra is absent.
 */
package com.selvoza.feelic.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmeReciever extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		int idNotif = intent.getIntExtra("idNotification", 100);
		Intent loadService = new Intent(context, QuotesNotificationsService.class);
		loadService.putExtra("idNotification", idNotif);
		context.startService(loadService);
	}

}

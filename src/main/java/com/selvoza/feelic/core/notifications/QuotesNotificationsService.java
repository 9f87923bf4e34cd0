/*
 * Runs work for the alarm ids sent by the receivers, on the main thread through onStartCommand. Id
 * 8889 sets the new-day status to 6, and id 8888 starts a GetQuotes task. Any other id is turned
 * into a quote index, and the quote at that index is posted as a notification that opens
 * HomeActivity. The service stops itself after each handled intent.
 */
package com.selvoza.feelic.core.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.asyncTasks.GetQuotes;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.database.managers.NewDayManager;
import com.selvoza.feelic.database.managers.QuoteManager;

import java.util.List;

public class QuotesNotificationsService extends Service {
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// After a sticky restart the intent can be null; then nothing is done and the service just
		// returns.
		if (intent != null) {

			// The default of 100 is what AutoServiceReciever's extra-less start produces.
			int idNotif = intent.getIntExtra("idNotification", 100);

			// new day status
			if (idNotif == 8889) {
				NewDayManager.getInstance(this).setStatus(6);
				Log.e("setPosition hh", NewDayManager.getInstance(this).getStatus()+"");
				stopSelf();
				
			}else if (idNotif == 8888) {
				//getQuotes 1 hours
				
				new GetQuotes(this).execute();
				stopSelf();
				
			}else{

				// Maps ids to quote indexes: 0 becomes 5, and ids 1 to 5 become 5 to 9. The
				// default 100 becomes 104.
				if (idNotif != 0) {
					idNotif -= 1;
				}
				
				idNotif = idNotif + 5;
				
				super.onStartCommand(intent, flags, startId);
			
				displayNotification(this, idNotif);
				
				stopSelf();
			}
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent.
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void displayNotification(Context context, int idNotif) {
		// The millisecond clock cast to int gives a changing request code, so each tap intent gets
		// its own PendingIntent.
		int uniqueInt = (int) System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		notificationIntent.putExtra("isFromNotif", true);
		notificationIntent.putExtra("idQuote", idNotif);
		
		TaskStackBuilder stackBuilder=TaskStackBuilder.create(context);
		stackBuilder.addParentStack(HomeActivity.class);
		stackBuilder.addNextIntent(notificationIntent);
		
		PendingIntent pendingIntent= stackBuilder.getPendingIntent(uniqueInt,
				PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		
		List<Quote> quotes = QuoteManager.getInstance(context).getQuotes();
		if (quotes != null && quotes.size() !=0) {
			// Index 110 is skipped; any other index is read from the quote list as is.
			if (idNotif != 110) {
				Notification notification  = builder
						.setContentTitle(context.getString(R.string.quotes_notif_title))
						.setContentText(quotes.get(idNotif).getContent())
						.setTicker(context.getString(R.string.quotes_notif_ticker))
						.setSmallIcon(R.drawable.feelappicon)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setStyle(new NotificationCompat.BigTextStyle().bigText("\""+quotes.get(idNotif).getContent()+"\"\n "+
								quotes.get(idNotif).getQuoteAuthor()))
						.setContentIntent(pendingIntent).build();

				NotificationManager notificationManager =
						(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

				// The notification id is the index plus 1000, so indexes 5 to 9 post under ids
				// 1005 to 1009, and each slot replaces only its own earlier quote.
				notificationManager.notify(idNotif+1000, notification);
			}
		}
	}
	
}

/*
 * Schedules repeating wake-up broadcasts to AlarmeReciever, each carrying an "idNotification"
 * extra that tells the started service what to do. Quote alarms are set once or five times a day
 * from a fixed list of times, after earlier ones are cancelled. Two more alarms, with ids 8889
 * daily and 8888 hourly, drive the new-day status and the quote download. Every alarm is built
 * from the one shared Intent, so its extra is overwritten before each PendingIntent is made, and
 * the request code is what keeps the alarms apart.
 */
package com.selvoza.feelic.core.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Alarm {

	class Times
	{
		int hour;
		int minute;
		
		public Times(int hour, int min) {
			super();
			this.hour = hour;
			this.minute = min;
		}
		public int getHour() {
			return hour;
		}
		public int getMinute() {
			return minute;
		}
		
		
	}
	
	/**
	 * Both are set once in the constructor; the Intent is reused and mutated by every alarm call.
	 */
	AlarmManager alarmManager;
	Intent intent;
	
	public Alarm(Context context)
	{
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		intent = new Intent(context, AlarmeReciever.class);
		
	}
	
	/**
	 * Five daily times (9:00, 12:00, 16:00, 19:00, 22:00), filled by the initializer block below
	 * before the constructor body runs; their order decides the ids 1 to 5 in setFiveAlarm.
	 */
	List<Times> listTimes = new ArrayList<Times>();
	{
		listTimes.add(new Times(9, 0));
		listTimes.add(new Times(12, 0));
		listTimes.add(new Times(16, 0));
		listTimes.add(new Times(19, 0));
		listTimes.add(new Times(22, 0));
	}
	
	public void setOneAlarm(Context context)
	{
		cancelAlarm(context);
		// Only the first time, 9:00, is used, with request code 1000, which setAlarm turns into
		// notification id 0.
		setAlarm(context, listTimes.get(0).getHour(), listTimes.get(0).getMinute(), 1000, AlarmManager.INTERVAL_DAY); // 86400000 mills in a day
		
	}
	
	public void setFiveAlarm(Context context)
	{
		int i = 1;
		
		cancelAlarm(context);
		
		for (Times t : listTimes) {
			// Request codes run 1001 to 1005, which setAlarm turns into notification ids 1 to 5.
			setAlarm(context, t.getHour(), t.getMinute(), 1000+i, AlarmManager.INTERVAL_DAY);
			i++;
		}
		
	}
	
	public void cancelAlarm(Context context)
	{
		
		PendingIntent sender = null;
		
		// Tries request codes 999 to 1008, covering the codes 1000 to 1005 used above;
		// FLAG_NO_CREATE returns null rather than creating one, so only alarms that already exist
		// are cancelled.
		for(int i=0; i<10; i++)
		{
			intent.putExtra("idNotification", i);
			sender = PendingIntent.getBroadcast(context, (i+999), intent,
					PendingIntent.FLAG_NO_CREATE);
			
			if (sender != null) {
				alarmManager.cancel(sender);
			}
			
		}
		
	}
	
	private void setAlarm(Context context, int hour, int minute, int timerId, long interval)
	{
		PendingIntent pendingIntent;
		
		// Codes 8888 and 8889 pass through unchanged; any other code keeps its last three digits,
		// so 1003 becomes 3.
		int desIdNotif = 100;
		if (timerId == 8888) {
			desIdNotif = 8888;
		}else if (timerId == 8889) {
			desIdNotif = 8889;
		}else{
			desIdNotif = timerId%1000;
		}
		
		intent.putExtra("idNotification", desIdNotif);
		
		// FLAG_UPDATE_CURRENT replaces the extra of a PendingIntent already held under the same
		// request code.
		pendingIntent = PendingIntent.getBroadcast(context, timerId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// RTC_WAKEUP wakes the device; the first firing is at the next hour:minute, then once per
		// interval.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, getMillisSeconds(hour, minute),
                interval, pendingIntent);
	}
	
	//timerId 8888 => GetQuotes
	//timerId 8889 => new day status
	public void setDownloadQuotesAlarm(Context context)
	{
		PendingIntent sender = null;
		
		sender = PendingIntent.getBroadcast(context, 108888, intent, PendingIntent.FLAG_NO_CREATE);
		
		if (sender != null) {
			alarmManager.cancel(sender);
		}
		
		sender = PendingIntent.getBroadcast(context, 108889, intent, PendingIntent.FLAG_NO_CREATE);
		
		if (sender != null) {
			alarmManager.cancel(sender);
		}
		
		// First firings are at 00:01 for the daily status alarm and 00:02 for the hourly download
		// alarm.
		setAlarm(context, 0, 1, 8889, AlarmManager.INTERVAL_DAY);
		setAlarm(context, 0, 2, 8888, AlarmManager.INTERVAL_HOUR);
	}
	
	private Long getMillisSeconds(int hour, int min)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		long currentTimes = cal.getTimeInMillis();
		
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, 0);

		// If today's time has passed, moves the trigger to tomorrow: at 10:30, a request for 9:00
		// gives 9:00 the next day. Seconds are zeroed, but milliseconds keep the current value.
		if (currentTimes > cal.getTimeInMillis()) {
			cal.add(Calendar.DATE, 1);
		}
		
		return cal.getTimeInMillis();
	}
	
}

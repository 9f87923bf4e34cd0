/*
 * Turns incoming GCM messages into user-facing actions. onHandleIntent reads the type, action,
 * body and receiver extras and, only for regular messages, passes them to sendNotification, then
 * releases the wake lock held by the broadcast receiver. sendNotification acts only when the
 * stored default user's id matches the receiver. If the app's own task is on top, every type
 * except "post" gets a silent light-and-vibrate alert. Otherwise "dailynotif" opens an activity,
 * and other types post a notification that opens a link, the store page or the splash screen.
 * sendNotification2 is a separate path that fetches a profile or post from the server before
 * notifying.
 */
package com.selvoza.feelic.core.notifications;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.notification.activities.DailyNotificationActivity;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Every id from NotificationID.getID is this value, so each full notification posted here
	 * replaces the one before it.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Extras are read before the message type is checked, so this runs for every message type.
		String type = intent.getExtras().getString("type");
		String action = intent.getExtras().getString("action");
		String body = intent.getExtras().getString("body");
		String receiver = intent.getExtras().getString("receiver");
		
		// If it's a regular GCM message, do some work.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			sendNotification(type, action, body, receiver);
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Put the message into a notification and post it.
	 */
	private void sendNotification(String type, String action, String body, String receiver) {

		// Set here before any branch, which matters because sendShortNotification uses this field
		// without setting it.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		User dUser = Preferences.getDefaultUser(this);

		// The receiver id is compared ignoring case; with no default user stored, nothing is shown
		// at all.
		if (dUser != null && dUser.userId.equalsIgnoreCase(receiver)) {

			// get current activity
			boolean isActivityFound = false;
			ActivityManager activityManager = (ActivityManager) getApplicationContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager
					.getRunningTasks(Integer.MAX_VALUE);
			// The first running task is taken as the top one; a match means the user is inside the
			// app right now.
			if (tasks
					.get(0)
					.topActivity
					.getPackageName()
					.toString()
					.equalsIgnoreCase(
							getApplicationContext().getPackageName()
									.toString())) {
				isActivityFound = true;
			}

			if (isActivityFound) {
				// A "post" message gets no alert while the app is on top; every other type gets
				// only the short alert.
				if (type.equalsIgnoreCase("post")) {
					// do nothing
				} else {
					sendShortNotification();
				}
			} else {

				if (type.equalsIgnoreCase("dailynotif")) {
					sendDailyNotification();
				}else{
					
					// An "invitationSent" message is dropped when friend-request alerts are turned
					// off; every other type goes on to build a notification.
					if (type.equalsIgnoreCase("invitationSent")
							&& Preferences.getInstance()
									.isFriendsRequestAlertEnabled(this) == false) {
					}else{
						Intent i;
						// The tap target depends on type: "link" opens the action string as a URL,
						// "store" opens a fixed store page, and any other type opens
						// SplashActivity with the type and action as extras.
						if (type.equalsIgnoreCase("link")) {
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}else if (type.equalsIgnoreCase("store")) {
							i = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.selvoza.feelic"));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}else{
							i = new Intent(this, SplashActivity.class);
							i.putExtra("notifType", type);
							i.putExtra("notifAction", action);
						}
						
						TaskStackBuilder stackBuilder = TaskStackBuilder
								.create(this);
						// Adds the parent activities declared for SplashActivity, so pressing back
						// from the opened screen follows that chain.
						stackBuilder.addParentStack(SplashActivity.class);
						stackBuilder.addNextIntent(i);

						// Used both as the PendingIntent request code and the notification id;
						// with FLAG_UPDATE_CURRENT the previous PendingIntent's extras are
						// replaced, not kept alongside.
						int notifId = NotificationID.getID();
						PendingIntent contentIntent = stackBuilder
								.getPendingIntent(notifId,
										PendingIntent.FLAG_UPDATE_CURRENT);

						// The returned set drives the whole notification: its size is the count in
						// the title, and its entries become the lines.
						Set<String> msgs = Utils.addNotificationMessages(this,
								body);
						Iterator<String> iter = msgs.iterator();
						String firstLine = "";

						// Leaves firstLine as the last element in the set's iteration order, or
						// empty when the set is empty.
						while (iter.hasNext()) {
							String value = iter.next();
							firstLine = value;
						}

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								this)
								.setSmallIcon(R.drawable.feelappicon)
								.setContentTitle(
										msgs.size() + " new Notifications")
								.setTicker(firstLine).setContentText(firstLine);

						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						inboxStyle
								.setBigContentTitle(msgs.size()
										+ " new Notifications");

						boolean isInboxStyle = false;

						// Inbox style is used only for two or more messages; a single message
						// shows as big text instead.
						if (msgs.size() > 1) {
							isInboxStyle = true;
						}

						ArrayList<String> messageList = new ArrayList<>();

						Iterator<String> it = msgs.iterator();
						while (it.hasNext()) {
							String s = it.next();
							messageList.add(s);
						}

						// Lines are added in reverse iteration order and null entries are skipped;
						// with three messages the third is listed first.
						for (int j = messageList.size() - 1; j >= 0; j--) {

							if (messageList.get(j) != null) {
								inboxStyle.addLine(messageList.get(j));
							}

						}

						if (isInboxStyle) {
							mBuilder.setStyle(inboxStyle);
						} else {
							mBuilder.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(firstLine));
						}

						mBuilder.setContentIntent(contentIntent);

						Uri alarmSound = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mBuilder.setSound(alarmSound);
						// Auto-cancel removes the notification once it is tapped.
						mBuilder.setAutoCancel(true);

						mNotificationManager.notify(notifId, mBuilder.build());
					}

				}

			}

		}

	}

	private void sendShortNotification() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);

		mBuilder.setSmallIcon(R.drawable.feelappicon);
		// Light and vibration only, with no title, text or tap action; it always uses id 2, so
		// repeated alerts replace each other and alert just once.
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_VIBRATE);
		mBuilder.setOnlyAlertOnce(true);
		mNotificationManager.notify(2, mBuilder.build());
	}

	private void sendDailyNotification() {

		Intent i = new Intent(this, DailyNotificationActivity.class);
		// NEW_TASK is needed because an activity is started from a service; NO_HISTORY keeps it
		// off the back stack after the user leaves.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_HISTORY);

		startActivity(i);

	}

	private void sendNotification2(String type, String action, String body) {

		// Uses the connected user's id and password for the server call; with no connected user,
		// nothing happens.
		User cUser = Preferences.getInstance().getConnectedUser();

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (cUser != null) {
			// The three friend-related types fetch a user profile, with action passed as the
			// profile argument; any other type fetches a post detail, with action passed as its
			// argument.
			if (type.equalsIgnoreCase("invitationSent")
					|| type.equalsIgnoreCase("invitationAccepted")
					|| type.equalsIgnoreCase("fbFriends")) {

				UserServiceImpl.getUserProfile(cUser.userId, cUser.password,
						action, new CallbackService<User>() {

							@Override
							public void successResponse(User res) {
								User userToSent = new User();
								Utils.initUserForNotification(userToSent, res);

								Intent i = new Intent(GcmIntentService.this,
										ProfileActivity.class);

								// The fetched user, not userToSent, is what the profile screen
								// receives.
								i.putExtra("user", res);
								i.putExtra("fromPush", true);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								int notifId = NotificationID.getID();
								PendingIntent contentIntent = PendingIntent
										.getActivity(
												GcmIntentService.this,
												notifId,
												i,
												PendingIntent.FLAG_UPDATE_CURRENT);

								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
										GcmIntentService.this)
										.setSmallIcon(R.drawable.feelappicon)
										.setContentTitle("");

								NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
								ArrayList<String> msgs = Preferences
										.getInstance().getPushNotificationBody(
												body);

								inboxStyle.setBigContentTitle(msgs.size()
										+ " new Notifications");

								// Lines from getPushNotificationBody are added from last to first.
								for (int j = msgs.size() - 1; j >= 0; j--) {
									inboxStyle.addLine(msgs.get(j));
								}

								mBuilder.setStyle(inboxStyle);
								mBuilder.setContentIntent(contentIntent);

								Uri alarmSound = RingtoneManager
										.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								mBuilder.setSound(alarmSound);

								mNotificationManager
										.notify(notifId, mBuilder.build());

							}

							// A failed fetch is ignored, so no notification is shown.
							@Override
							public void failureResponse(int code) {

							}
						});

			} else {
				PostServiceImpl.getPostDetail(cUser.userId, cUser.password,
						action, new CallbackService<Post>() {

							@Override
							public void successResponse(Post res) {
								// The post is passed to Utils before being placed in the intent
								// extras.
								Utils.initPostForNotification(res);
								Intent i = new Intent(GcmIntentService.this,
										FeelDetailActivity.class);

								i.putExtra("post", res);
								i.putExtra("fromPush", true);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								int notifId = NotificationID.getID();
								PendingIntent contentIntent = PendingIntent
										.getActivity(
												GcmIntentService.this,
												notifId,
												i,
												PendingIntent.FLAG_UPDATE_CURRENT);

								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
										GcmIntentService.this)
										.setSmallIcon(R.drawable.feelappicon)
										.setContentTitle("");

								NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
								ArrayList<String> msgs = Preferences
										.getInstance().getPushNotificationBody(
												body);

								inboxStyle.setBigContentTitle(msgs.size()
										+ " new Notifications");

								for (int j = msgs.size() - 1; j >= 0; j--) {
									inboxStyle.addLine(msgs.get(j));
								}

								mBuilder.setStyle(inboxStyle);
								mBuilder.setContentIntent(contentIntent);

								Uri alarmSound = RingtoneManager
										.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								mBuilder.setSound(alarmSound);

								mNotificationManager
										.notify(notifId, mBuilder.build());
							}

							// As with the profile path, a failed fetch shows nothing.
							@Override
							public void failureResponse(int code) {

							}
						});

			}

		}

	}

	static class NotificationID {

		/**
		 * The counter is never read; getID returns the constant instead.
		 */
		private final static AtomicInteger counter = new AtomicInteger(0);

		public static int getID() {
			return NOTIFICATION_ID;
		}
	}

}

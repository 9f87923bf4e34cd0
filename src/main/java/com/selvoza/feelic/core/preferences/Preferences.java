/*
 * Holds the app's in-memory session state and its persisted settings. A lazily created singleton
 * keeps the signed-in User, that user's friend list, two one-shot UI flags and the accumulated
 * push message bodies in memory, while almost every other method reads or writes a single key in
 * the default SharedPreferences. Usage counters written by setFirstPosts, setFirstFeedback,
 * setFirstEnter and setFirstFriends feed checkAppRate, and showRateDialog stores the user's
 * answer, which later suppresses the prompt or re-arms it. Device registration gets a GCM token
 * off the main thread and then reports it to the server for the current user. The language helpers
 * set the static Arabic flag that getTimeFromDate reads to pick its wording.
 */
package com.selvoza.feelic.core.preferences;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.notifications.DailyNotificationReceiver;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Preferences {
	
	/**
	 * Single shared instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static Preferences instance;
	/**
	 * The signed-in user held in memory; null until setConnectedUser is called and again after
	 * clearSharedPreferences.
	 */
	private User user;
	/**
	 * Enable special event for Feeline fragment
	 */
	private boolean specialEventForFeeline;
	
	/**
	 * Enable special event for MyFriends fragment
	 */
	private  boolean specialEventForMyFriends;
    /**
     * Assigned once, when getInstance first creates the instance; it is public, so other code can
     * overwrite it directly.
     */
    public String serverIP;
    /**
     * Push message bodies collected by getPushNotificationBody; the list is emptied by
     * clearPushNotification and on logout.
     */
    private ArrayList<String> notificationMessage = new ArrayList<String>();
    /**
     * Static and public, so getTimeFromDate can read it without a Context; setLocalLanguageApp
     * sets it from the stored language.
     */
    public static boolean isArabicLang;

	/**
	 * The instance is created without synchronization, so two threads calling this together at
	 * first use could each build one.
	 */
	public static Preferences getInstance(){
		if(Preferences.instance==null){
			Preferences.instance = new Preferences();
			Preferences.instance.serverIP = "https://app-server.example";
		}
		return Preferences.instance;
	}

	public User getConnectedUser(){
		return this.user;
	}
	
	/**
	 * Falls back to the credentials saved by setDefaultUser, but does not store the rebuilt User
	 * in the field, so every call while the field is null builds a new object from preferences.
	 */
	public User getConnectedUser(Context context){
		return (this.user==null) ? getDefaultUser(context) : this.user;
	}

	/**
	 * set The Connected User
	 * @param usr the connected user
	 */
	public void setConnectedUser(User usr){
		this.user = usr;
	}

	/**
	 *
	 * @param context
	 * @return Default User
     */
	public static User getDefaultUser(Context context){
		User u = null;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = pref.getString("userId", null);
		String password = pref.getString("password", null);
		// The default is the four-letter string "null", not a Java null, so a rebuilt user always
		// has a non-null gender.
		String gender = pref.getString("gender", "null");
		
		// A user is rebuilt only when both userId and password are stored; if either one is
		// missing the method returns null.
		if (userId!=null && password!=null) {
			u = new User();
			u.userId = userId;
			u.password = password;
			u.gender = gender;
		}
		return u;
	}

	/**
	 * Writes all three keys in one editor and applies them together, so getDefaultUser afterwards
	 * sees a complete set.
	 */
	public void setDefaultUser(Context context, String userId, String password, String gender) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("userId", userId);
		editor.putString("password", password);
		editor.putString("gender", gender);
		editor.apply();
	}
	
	public void setDefaultVisibility(Context context, String visi){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("visibility", visi);
		editor.apply();
	}
	
	/**
	 * Logout : Remove appliaction default preferences
	 * @param context -
	 */
	public void clearSharedPreferences(Context context) {
		// Runs first because it needs the current user's credentials, and the field is cleared a
		// few lines below; the callback passed is null.
		LoginServiceImpl.removeDevice(user.userId, user.password, null);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Only userId, password and visibility are removed; gender and all other keys stay, but
		// without userId and password getDefaultUser returns null.
		editor.remove("userId");
		editor.remove("password");
		editor.remove("visibility");
		user = null;
		notificationMessage.clear();
		specialEventForMyFriends = false;
		specialEventForFeeline = false;
		editor.apply();
	}
	
	/**
	 * return The User Friends
	 * @return the friends of logged user
	 */
	public List<User> getUserFriends(){
		// Returns null both when nobody is signed in and when the friends have not been loaded or
		// were cleared.
		if(this.user!=null && this.user.friends!=null){
			return this.user.friends;
		}else{
			return null;
		}
	}

	/**
	 * set the logged user friends
	 * @param usrFriends The Friends of the logged_user
	 */
	public void setUserFriends(ArrayList<User> usrFriends){
		// With no signed-in user the list is dropped silently.
		if(this.user!=null){
			this.user.friends = usrFriends;
		}
	}
	
	/**
	 * get User Friends
	 */
	public void loadUserFriends(){
		// The User captured here, not the field, receives the result, so a response that arrives
		// after a logout or a user switch writes into the old object.
		final User u = this.user;
		if(this.user!=null){
		  	UserServiceImpl.getFriends(user.userId, user.password, new CallbackService<List<User>>() {
	
				@Override
				public void successResponse(List<User> res) {
					u.friends = res;
				}
	
				// A failed request leaves the previous friends value unchanged.
				@Override
				public void failureResponse(int status) {
	
				}
		  	});
		}
	}
	
	/**
	 * Clearing the list makes getUserFriends return null until loadUserFriends or setUserFriends
	 * fills it again.
	 */
	public void clearUserFriends(){
		if(this.user!=null && this.user.friends!=null){
			this.user.friends = null;
		}
	}
	
	/**
	 * get the default Visibility (public, friends..)
	 * @param context The application Context
	 * @return the Default visibility
	 */
	public String getDefaultVisibility(Context context){
		// When no visibility has been saved yet, the default is "friends".
		String visibility = PreferenceManager.getDefaultSharedPreferences(context).getString("visibility", "friends");
		return visibility;
	}
	
	/**
	 * set the Default Share to Facebook
	 * @param context 
	 * @param shareOnFB the share options
	 */
	public void setDefaultShareOnFB(Context context, boolean shareOnFB){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("sharefb", shareOnFB);
		editor.apply();
	}

	/**
	 * Set whether the SignIn is allowed
	 * @param context 
	 * @param allowLogin true if the SignIn is allowed
	 */
	public static void setAllowLogin(Context context, boolean allowLogin){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("allowLogin", allowLogin);
		editor.apply();
	}
	/**
	 * Get is the signin allowed
	 * @param context the Application Context
	 */
	public static boolean getAllowLogin(Context context){
		// Login is treated as not allowed until setAllowLogin(true) has been stored.
		boolean allowLogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowLogin", false);
		return allowLogin;
	}
	
	/**
	 * get Default Share On Facebook
	 * @param context The Application context
	 * @return if the share On FB is checked
	 */
	public boolean getDefaultShareOnFB(Context context){
		boolean shareOnFB = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharefb", false);
		return shareOnFB;
	}
	
	// Share On Twitter
	public void setDefaultShareOnTwitter(Context context, boolean shareOnTwitter){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("sharetwitter", shareOnTwitter);
		editor.apply();
	}

    public static void setTypeOfAlarmService(Context context, String typeAlarm){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("typeAlarm", typeAlarm);
    editor.apply();}

    public static String getTypeOfAlarmService(Context context){
        // Returns "five" when no alarm type has been saved.
        String typeAlarm = PreferenceManager.getDefaultSharedPreferences(context).getString("typeAlarm", "five");
        return typeAlarm;
    }
	
	// Position Of Pager Quote
	public static void setPagerQuotePosition(Context context, int position){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("position", position);
		editor.apply();
	}
	/*
Position Of Pager Quote
*/
	public static int getPagerQuotePosition(Context context){
		int position = PreferenceManager.getDefaultSharedPreferences(context).getInt("position", 0);
		return position;
	}
	// Quote number
	public static void setQuoteNumber(Context context, int quoteNumber){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("quoteNumber", quoteNumber);
		editor.apply();
	}
	/*
Quote number
*/
	public static int getQuoteNumber(Context context){
		int quoteNumber = PreferenceManager.getDefaultSharedPreferences(context).getInt("quoteNumber", 0);
		return quoteNumber;
	}
    // Opened from a notification
    public static void setNotifFlag(Context context, boolean isFromNotif){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isFromNotif", isFromNotif);
        editor.apply();
    }
/*
Opened from a notification
*/
    public static boolean getNotifFlag(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isFromNotif", false);
    }
    // Quotes shared
    public static void setQuotesShared(Context context, boolean isQuotesShared){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isQuotesShared", isQuotesShared);
        editor.apply();
    }
/*
Quotes shared
*/
    public static boolean isQuotesShared(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isQuotesShared", false);
    }
    // Pager flag
    public static void setPagerFlag(Context context, boolean isPagerFlag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isPagerFlag", isPagerFlag);
        editor.apply();
    }
/*
Pager flag
*/
    public static boolean getPagerFlag(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPagerFlag", false);
    }
	
	/**
	 * Check if Share to twitter is enabled
	 * @param context Application Context
	 * @return if the share to Twitter is checked
	 */
	public boolean getDefaultShareOnTwitter(Context context) {
		boolean shareOnTwitter = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharetwitter", false);
		return shareOnTwitter;
	}
	/*****
	 * 
	 * @return the server IP
	 */
	public String getServerIP(){
            return serverIP;  
	}

	
	public void registerDevice(final Context context){
		// Registration runs in doInBackground off the main thread; onPostExecute then runs on the
		// main thread and makes the server call.
		AsyncTask<String, Void, String> registredDevice = new AsyncTask<String, Void, String>() {
			private String result=null;
			@Override
			protected String doInBackground(String... params) {

				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// The token is kept in the task's result field and returned; an IOException
					// leaves it null.
					result = gcm.register("YOUR_GCM_SENDER_ID");
				
					
				} catch (IOException e) {
					Log.e("DEVICE", "ERROR"+e);
					e.printStackTrace();
				}
				return result;
			}
			@Override
		    protected void onPostExecute(String result) {
				// A null token, which is the outcome after any IOException, ends the flow with no
				// server call.
				if(result!=null){
					Log.e("NOTIFICATION", "DEVICE="+result);
					// Uses the context-aware getter, so credentials saved in preferences are used
					// when no user is held in memory.
					final User cUser = Preferences.getInstance().getConnectedUser(context);
					LoginServiceImpl.registerDevice(cUser.userId, cUser.password, result, new CallbackService<String>() {
						@Override
						public void successResponse(String res) {
							Log.i("DEVICE","DEVICE REGISTRED/"+res);
							// The token is passed to Utils.registerDevice only after the server
							// has confirmed it.
							Utils.registerDevice(context, result);
							
						}
						@Override
						public void failureResponse(int status) {
							// A failed server call is only logged, and the registration is not
							// retried here.
							Log.i("DEVICE","DEVICE NOT REGISTRED");
							
						}
					});
				}
		    }
		};
		// The parameters are ignored by doInBackground; execute only starts the task.
		registredDevice.execute(null, null, null);
	}
	
	/**
	 * set the special view in the top of feed list view
	 * @param specialEvent boolean
	 */
	public void setSpecialEvent(boolean specialEvent){
		// Sets both one-shot flags together and drops the cached friends, so the next friends view
		// reloads.
		this.specialEventForFeeline = specialEvent;
		this.specialEventForMyFriends = specialEvent;
        clearUserFriends();
	}
	
	
	/**
	 * set the special view in the top of feed list view
	 * @param specialEvent boolean
	 */
	public void setInviteSpecialEvent(boolean specialEvent){
		// Unlike setSpecialEventForMyFriends, this leaves the cached friend list in place.
		this.specialEventForMyFriends = specialEvent;
	}
	
	/**
	 * check if the special view should be displayed or no
	 * @return boolean
	 */
	public boolean checkSpecialEventForFeeline(){
		// One-shot check: a true flag is reset before returning, so only the first caller after it
		// was set sees true.
		if(this.specialEventForFeeline){
			this.specialEventForFeeline = false;
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * check if the special view should be displayed or no
	 * @return boolean
	 */
	public boolean checkSpecialEventForMyFriends(){
		// Same one-shot pattern as the Feeline check: true is reported once, then the flag is
		// cleared.
		if(this.specialEventForMyFriends){
			this.specialEventForMyFriends = false;
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * set the special view in the top of feed list view
	 * @param specialEvent boolean
	 */
	public void setSpecialEventForMyFriends(boolean specialEvent){
		this.specialEventForMyFriends = specialEvent;
		// Also drops the cached friends, so getUserFriends returns null until they are loaded
		// again.
		clearUserFriends();
	}
	
	
	public void showRateDialog(final Activity context) {
		DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// One listener serves all three buttons and branches on which button was pressed.
				if(which == AlertDialog.BUTTON_POSITIVE){    
					try{    
						context.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.selvoza.feelic")));
					}catch(ActivityNotFoundException e){
						// Used when no activity can handle the first store link; an
						// ActivityNotFoundException here is not caught.
						context.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.selvoza.feelic"))); 
					}
				} else if(which == AlertDialog.BUTTON_NEGATIVE){  
					// Declining stores rate_shown_off, which stops the reminder branch of
					// checkAppRate from firing again.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			  		SharedPreferences.Editor editor = pref.edit();
			  		editor.putBoolean("rate_shown_off", true);
			  		editor.apply();
				} else {
					// Any other button, which here means the neutral one, stores the current time;
					// checkAppRate reopens the prompt two days after this time.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			  		SharedPreferences.Editor editor = pref.edit();
			  		Long date_firstLaunch = System.currentTimeMillis();
			  		editor.putLong(Utils.DATE_FIRST_LAUNCH, date_firstLaunch);
			  		editor.apply();
				}
				dialog.dismiss();
			}
		};
			
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.rate_dialog_msg).setTitle(R.string.rate_dialog_title);
		builder.setPositiveButton(R.string.rate_positive_btn, onclick);
		builder.setNegativeButton(R.string.rate_negative_btn, onclick);
		builder.setNeutralButton(R.string.rate_neutral_btn, onclick);
		AlertDialog dialog = builder.create();
		// A failure to show the dialog is swallowed, and execution continues to the flag below.
		try {
			dialog.show();
		} catch (Exception e) {}
		
		// rate_shown is set as soon as the dialog is built, whatever the user picks, so the
		// first-time branch of checkAppRate cannot fire again.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("rate_shown", true);
		editor.apply();
	}
	
	public void setFirstPosts(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		int first_post = pref.getInt("first_post", 0);
  		// The counter stops at 3. Starting from 0, calls store 1, 2 and 3, and after that 3 <= 2
  		// fails, so nothing more is written.
  		if(first_post <= 2) {
  			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("first_post", ++first_post);
			editor.apply();
  		}	
	}

	public void setFirstFeedback(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		int first_feedback = pref.getInt("first_feedback", 0);
  		// Same cap as setFirstPosts: the value rises to 3 and then stays there.
  		if(first_feedback <= 2) {
  			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("first_feedback", ++first_feedback);
			editor.apply();
  		}	
	}

	public void setFirstEnter(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		int first_enter = pref.getInt("first_enter", 0);
  		// This counter stops at 5 (0 to 1 up to 4 to 5), which is enough for the first_enter >= 4
  		// test in checkAppRate.
  		if(first_enter <= 4) {
  			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("first_enter", ++first_enter);
			editor.apply();
  		}	
	}

	public void setFirstFriends(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		// Write-once latch: after the first call stores true, later calls only read it.
  		boolean first_friends = pref.getBoolean("first_friends_reached", false);
  		if(!first_friends) {
  			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("first_friends_reached", true);
			editor.apply();
  		}	
	}

    public void setFirstRun(Context context, boolean firstRun) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("first_run", firstRun);
        editor.apply();
    }
    public boolean getFirstRun(Context context) {
       // Reports true until setFirstRun(context, false) is stored.
       return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_run", true);
    }
	public boolean checkAppRate(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		int first_post = pref.getInt("first_post", 0);
  		int first_feedback = pref.getInt("first_feedback", 0);
  		int first_enter = pref.getInt("first_enter", 0);
  		boolean first_friends_reached = pref.getBoolean("first_friends_reached", false);
  		boolean rate_shown = pref.getBoolean("rate_shown", false);
  		// Stays false unless the neutral button of the rate dialog has stored a timestamp.
  		boolean rate_shown_later = false;
  		boolean rate_shown_off = pref.getBoolean("rate_shown_off", false);
  		Long date_firstLaunch = pref.getLong(Utils.DATE_FIRST_LAUNCH, 0);
  		// remind again two days after "later" was chosen
	  		if ( date_firstLaunch != 0 ) rate_shown_later = (System.currentTimeMillis() >= date_firstLaunch + 172800000L )? true : false;
		Log.e("CHECKAPPRATE", first_post+"/"+first_feedback+"/"+rate_shown+"/"+rate_shown_later+"/"+rate_shown_off);
  		// True on the first-time path when first_enter >= 4, the dialog has not been shown, and
  		// there are at least 2 posts, 2 feedbacks or the friends milestone. For example
  		// 4/0/2/false gives true. Otherwise it is true only once two days have passed since
  		// "later" was chosen and the user has not declined.
  		return (first_enter >= 4 && !rate_shown && (first_post >= 2 || first_feedback >= 2 || first_friends_reached))?true:(rate_shown_later && !rate_shown_off)?true:false;
	}
	
	
	public boolean isFriendsRequestAlertEnabled(Context context) {
		// Friend request alerts are on unless they have been turned off explicitly.
		boolean friends_request_enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("friends_request_enabled", true);
		return friends_request_enabled;
	}
	
	public boolean setFriendsRequestEnabled(Context context, boolean enabled) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("friends_request_enabled", enabled);
		editor.apply();
		// Returns the value it was given, not a value read back from storage.
		return enabled;
	}
    public ArrayList<String> getPushNotificationBody(String body){
        // Appends and returns the live list itself, so the caller sees every body collected since
        // the last clear.
        notificationMessage.add(body);
        return notificationMessage;
    }

    /**
     * Clear the Pushnotifications
     * @param context
     */
    public void clearPushNotification(Context context){
        notificationMessage.clear();
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        // Cancels every notification this app has posted, not only the ones whose bodies are in
        // the list.
        nMgr.cancelAll();
    }

    /**
     * Increment the discover switch counter of the given section
     * @param context - the context of activity screen
     * @param section - index of the section (0 or 1)
     */
	public void incrementDiscoverSwitch(Context context, int section) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		int discover_switch_1 = pref.getInt("discover_switch_1", 0);
  		int discover_switch_2 = pref.getInt("discover_switch_2", 0);
		
  		// A section other than 0 or 1 increments neither counter, and both values are written back
  		// unchanged.
  		if(section==0) discover_switch_1++;
  		if(section==1) discover_switch_2++;
  		
  		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("discover_switch_1", discover_switch_1);
		editor.putInt("discover_switch_2", discover_switch_2);
		editor.apply();  
		
	}
	
	/**
	 * Check if User clicked post button
	 * @param context - the context of activity screen
	 * @return the boolean value
     */
	public boolean checkIfPostButtonClicked(Context context) {
		// A null context yields true, which reads as if the button was already clicked.
		boolean postBtnClicked = true;
  		if (context != null) {
  			postBtnClicked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("post_btn_clicked", false);
  		}
  		return postBtnClicked;
	}
	/**
	 * Check if User clicked invite button
	 * @param context - the context of activity screen
	 * @return the boolean value
	 */
	public boolean checkIfInviteButtonClicked(Context context) {
		boolean inviteBtnClicked = true;
		if (context != null) {
			inviteBtnClicked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("invite_btn_clicked", false);
		}
		return inviteBtnClicked;
	}
	
	public void setPostButtonClicked(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
  		boolean postBtnClicked = pref.getBoolean("post_btn_clicked", false);
  		
  		// Write-once latch; nothing in this class sets the flag back to false.
  		if (!postBtnClicked) {
  			editor.putBoolean("post_btn_clicked", true);
  			editor.apply();  
  		}
		
	}
	
	public void setInviteButtonClicked(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
  		boolean inviteBtnClicked = pref.getBoolean("invite_btn_clicked", false);
  		
  		if (!inviteBtnClicked) {
  			editor.putBoolean("invite_btn_clicked", true);
  			editor.apply();  
  		}
		
	}
	
	public boolean checkDiscoverShouldSwitch(final Activity context) {
		boolean discoverSwitch = true;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		int discover_switch_1 = pref.getInt("discover_switch_1", 0);
  		int discover_switch_2 = pref.getInt("discover_switch_2", 0);
  		// Once either section counter reaches 3, switching stops, and the event is sent again on
  		// every later call.
  		if(discover_switch_1 >= 3 || discover_switch_2 >= 3){
			discoverSwitch = false;
	  		Utils.sendEvent(context, "DISCOVER SWITCH", null,null);
  		}
		return discoverSwitch;
	}
	
	/**
	 * Check if the Twitter authentication view should be displayed
	 * @param context - the application context
	 * @return true if the user is not logged in to Twitter
     */

	public boolean checkTwitterAuth(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Inverts the stored login flag, so with no value saved the method returns true and the
		// auth view is shown.
		boolean displayTwitterAuthView = !sharedPreferences.getBoolean(ConstantValues.PREFERENCE_TWITTER_IS_LOGGED_IN, false);			
		return displayTwitterAuthView;
	}
	/**
	 * Daily Notification Alarme Manager
	 * @param context the application context
	 */
	public void setDailyNotification(Context context){
		Calendar calendar = Calendar.getInstance();
		int hour = getDailyNotificationHour(context);
		int min = getDailyNotificationMinutes(context);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		// Rolls a time that has already passed today to tomorrow. For example, at 21:30 with the
		// default 20:00 the first trigger is 20:00 the next day.
		if(calendar.before(Calendar.getInstance())){
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		Intent myIntent = new Intent(context, DailyNotificationReceiver.class);
		// Request code 0 and the same receiver intent give the same PendingIntent each time, so
		// the cancel below removes any earlier schedule before the new one is set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// RTC_WAKEUP wakes the device at wall-clock time, and the alarm repeats every INTERVAL_DAY
		// after the first trigger.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		
	
	}

	public boolean isDailyNotificationEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dailynotif", false);
	}
	
	public void setDailyNotificationEnabled(Context context, boolean enabled) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putBoolean("dailynotif", enabled);
		// Uses commit, which writes synchronously, unlike the apply calls used elsewhere in this
		// class.
		edit.commit();
	}
	
	public int getDailyNotificationHour(Context context) {
		// Defaults to 20:00 (hour 20, minute 0) when the user has not set a time.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("dailynotifhour", 20);
	}
	
	public int getDailyNotificationMinutes(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("dailynotifminute", 0);
	}
	
	public void setDailyNotificationHour(Context context, int hour) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt("dailynotifhour", hour);
		edit.commit();
	}
	
	
	public void setDailyNotificationMinutes(Context context, int min) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt("dailynotifminute", min);
		edit.commit();
	}

	public static void setLocalLanguageApp(Context context,String language) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("language", language);
		edit.commit();
		// The flag is recomputed from the value just committed, so getTimeFromDate picks up the
		// new language right away.
		isArabicLang= isAppLanguageArabic(context);
		Log.e("isArabicLang",""+isArabicLang);

    }


	public static String getLocalLanguage(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// When no language has been stored, it returns "ar" if the device's default display
			// language name matches the fixed string case-insensitively, and "en" otherwise.
			return sharedPreferences.getString("language","\u0627\u0644\u0639\u0631\u0628\u064a\u0629".equalsIgnoreCase(Locale.getDefault().getDisplayLanguage())?"ar":"en");
	}

	public static boolean isAppLanguageArabic(Context context) {
		return ("ar".equalsIgnoreCase(getLocalLanguage(context)));
		}

	public static void setAppLanguage(Context context) {
        Resources res = context.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
		Log.e("langue",getLocalLanguage(context));
		// Rebuilds the locale from the stored or derived code and pushes it into the app's
		// resources configuration.
		conf.locale = new Locale(getLocalLanguage(context));
        res.updateConfiguration(conf, dm);
    }

	public static String getTimeFromDate(String d,double currentTimeSpent) {
		String time="";
		// Seconds are truncated to an int before the buckets are chosen, so 59.9 counts as 59 and
		// still takes this first branch.
		if((int)currentTimeSpent<60){
			time=(isArabicLang)?"منذ "+(int)currentTimeSpent+" ث ":(int)currentTimeSpent+"s ";
		}
		else if((int)currentTimeSpent<3600){
			// Integer division rounds down: 150 seconds gives 150/60 = 2, so the English text is
			// "2 min ago".
			time=(isArabicLang)?"منذ "+((int)currentTimeSpent/60)+" د ":((int)currentTimeSpent/60)+" min ago";
		}
		else if((int)currentTimeSpent<(24*3600)){
			// 7200 seconds gives 7200/3600 = 2 hours; from 86400 seconds (24*3600) on, the date
			// string is used instead.
			time= (isArabicLang)?"منذ "+((int)currentTimeSpent/3600)+" س ":((int)currentTimeSpent/3600)+" hrs ago";
		}
		else{
			// The input string d is read only in this branch and must match yyyy-MM-dd HH:mm:ss.
			// If parsing fails the exception is swallowed and the initial empty value is returned.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = formatter.parse(d);
				SimpleDateFormat df=new SimpleDateFormat("LLL, d' at 'hh:mma");

				// The Arabic setting shows the timestamp back in its input format, while the
				// English form uses the month abbreviation with am and pm in lower case.
				time = (isArabicLang)? formatter.format(date):df.format(date).replace("AM", "am").replace("PM", "pm");
							} catch (Exception e) {
			}

		}

		return time;
	}


}

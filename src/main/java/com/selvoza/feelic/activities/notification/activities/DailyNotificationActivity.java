/*
 * Shows a daily prompt that lets the user pick a mood, write a status and send it as a post, then
 * closes. onCreate builds a Post with happy defaults, a placeholder location that GPS fills in
 * when it can, and the stored default visibility. The mood buttons set the post's feel fields and
 * flip the ViewFlipper forward to the status view, and the send button checks the text before
 * post() and postComplete() send it. Friends load in the background, after logging in with the
 * stored default user if no user is connected, and are kept in friends and isFriendsLoaded and
 * reported to an optional listener. While a send runs the alert is hidden behind a spinner, and a
 * failure brings it back for another try.
 */
package com.selvoza.feelic.activities.notification.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.notification.listener.DailyNotificationDataListener;
import com.selvoza.feelic.activities.notification.views.DailyNotificationVisibilityListView;
import com.selvoza.feelic.activities.share.utils.GPSTracker;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.core.entities.Place;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class DailyNotificationActivity extends Activity
{
	/**
	 * Moves between the mood picker and the status view through updateState, with showNext going
	 * forward and showPrevious going back.
	 */
	ViewFlipper						flipper;
	private RelativeLayout			smileyLayout;
	private LinearLayout			happyLayout;
	private LinearLayout			neutralLayout;
	private LinearLayout			sadLayout;
	private LinearLayout			moreLayout;
	private LinearLayout			statusLayout;
	private EditText				statusText;
	private ImageView				postButton;
	private LinearLayout		visibilityLayout;
	private ImageView				visibilityIcon;
	private TextView				visibilityText;
	private LinearLayout			backLayout;
	private ImageView				feelIcon;
	private TextView				feelText;
	private LinearLayout 			notificationAlertLayout;
	private ProgressBar 			progressBar;
	private RelativeLayout 			topView;
	
	/**
	 * The single post being edited on this screen; the click handlers, setPostVisibility,
	 * updateLocation and postComplete all read or write it.
	 */
	Post post;
	GPSTracker				gpsTracker;
	/**
	 * Holds the visibility as chosen, for example "onlyme", while post.visibility holds the value
	 * sent to the server; the dialog is given this raw value.
	 */
	String					visibility;
	/**
	 * Becomes true when getFriends succeeds or setFriends is called, and false on a failed load,
	 * so callers that register a listener late can still check the result.
	 */
	boolean isFriendsLoaded;
	DailyNotificationDataListener listener;
	/**
	 * Starts empty, so the visibility dialog shows no friends if it is opened before the load
	 * finishes.
	 */
	ArrayList<User> friends = new ArrayList<User>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the task is reopened from recents, the activity redirects to the splash screen
		// instead of showing the prompt, and none of the views or the post are set up.
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
		{
			Intent i = new Intent(this, SplashActivity.class);
			 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 startActivity(i);
		}else
		{
			setContentView(R.layout.daily_notification_activity);
			
			notificationAlertLayout = (LinearLayout)findViewById(R.id.notification_alert);
			 smileyLayout = (RelativeLayout)findViewById(R.id.smiley_select);
			 
			 happyLayout = (LinearLayout)findViewById(R.id.happy_layout);
			 neutralLayout = (LinearLayout)findViewById(R.id.neutral_layout);
			 sadLayout = (LinearLayout)findViewById(R.id.sad_layout);
			 moreLayout = (LinearLayout)findViewById(R.id.more_layout);
			 
			statusLayout = (LinearLayout)findViewById(R.id.status_layout);
			 statusText = (EditText)findViewById(R.id.status_text);
			 postButton = (ImageView)findViewById(R.id.post_send_btn);

			 visibilityLayout = (LinearLayout)findViewById(R.id.visibility_layout);
			 visibilityIcon = (ImageView)findViewById(R.id.visibilityIcon);
			visibilityText = (TextView)findViewById(R.id.visibilityLabel);
			
			backLayout = (LinearLayout)findViewById(R.id.back_layout);
			feelIcon = (ImageView)findViewById(R.id.feelIcon);
			feelText = (TextView)findViewById(R.id.feelText);

			progressBar = (ProgressBar)findViewById(R.id.marker_progress);
			
			topView = (RelativeLayout)findViewById(R.id.top_daily_notif);
			
			flipper = (ViewFlipper) findViewById(R.id.flipper);
			
			
			// This local shadows the field; the field is filled by setPostVisibility below.
			String visibility = Preferences.getInstance().getDefaultVisibility(this);
			// The post must exist before setPostVisibility runs, because that method writes
			// post.visibility as well as the visibility views found above.
			post = new Post();
			// feelState 2 with key "happy" is the same pair the happy button sets, so a post sent
			// without picking a mood counts as happy.
			post.feelState = 2;
			post.feelKey = "happy";
			post.location = new Place();
			// These placeholder values stay in place when updateLocation cannot get a fix.
			post.location.locationName = "none";
			post.location.longitude = 0;
			post.location.latitude = 0;
			post.withFriends = new ArrayList<User>();
			post.privateFriends = new ArrayList<User>();
			// Needs a non-null visibility, since setPostVisibility calls equalsIgnoreCase on it; a
			// value that matches none of the four known ones leaves post.visibility and the views
			// unchanged.
			setPostVisibility(visibility);
			
			loadFriends();
			updateLocation();
			
			visibilityLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The cast holds because post.privateFriends is only ever set to an ArrayList,
					// either here in onCreate or through selectVisibility.
					ArrayList<User> privateFriends = (ArrayList<User>)post.privateFriends;
					
					
						AlertDialog.Builder builder = new AlertDialog.Builder(DailyNotificationActivity.this);
						DailyNotificationVisibilityListView visibilityListView  = new DailyNotificationVisibilityListView(DailyNotificationActivity.this);
						builder.setView(visibilityListView);
						AlertDialog dialog = builder.create();
						visibilityListView.init(dialog, friends, DailyNotificationActivity.this.visibility, privateFriends);
						// Clearing these two flags lets the dialog's own view take focus and bring
						// up the soft keyboard.
						dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
				}
			});
			
			
			topView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
					
				}
			});
			backLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// State 0 flips back to the mood picker and hides the back control.
					updateState(0);
				}
			});
			happyLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					post.feelState = 2;
					post.feelKey = "happy";
					updateState(1);
				}
			});
			neutralLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					post.feelState = 1;
						// The neutral mood is sent with the key "nothing" and is displayed under
						// the neutral label.
						post.feelKey = "nothing";
					updateState(1);
				}
			});
			sadLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					post.feelState = 0;
						post.feelKey = "sad";
					updateState(1);
				}
			});
			moreLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					 // Opens the splash screen with the dailyshare extra so it can lead to the
					 // full share flow; this activity stays open underneath.
					 Intent i = new Intent(DailyNotificationActivity.this, SplashActivity.class);
					 i.putExtra("notifType", "dailyshare");
					 startActivity(i);
				}
			});
			postButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					
					post.status = statusText.getText().toString();
					// Text that is empty, only whitespace, or starts with a newline is rejected,
					// so "\nhi" is refused while "  hi" is sent; a rejection focuses the field,
					// opens the keyboard and shows a toast.
					if( post.status == null || (TextUtils.isEmpty(post.status) || post.status.trim().length() <= 0) || post.status.startsWith("\n"))
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						statusText.requestFocus();
						imm.showSoftInput(statusText, 0);
						Toast.makeText(DailyNotificationActivity.this, getString(R.string.please_say_somthing), Toast.LENGTH_LONG).show();
					}else
					{
						post();
					}
				}
			});
			// The alert sound plays when the prompt opens and again when it closes through
			// onBackPressed.
			playSound();
		}
	}
	
	/**
	 * Any state other than 0 moves forward and shows the icon, label and colour for the current
	 * feelState: 2 is happy, 1 is neutral and 0 is sad.
	 */
	private void updateState(int state)
	{
		if(state == 0)
		{
			
			// Going back, the new view slides in from the left while the old one leaves to the
			// right, which mirrors the forward pair below.
			flipper.setInAnimation(inFromLeftAnimation());
	        flipper.setOutAnimation(outToRightAnimation());
			flipper.showPrevious();
			backLayout.setVisibility(View.GONE);
		}else
		{
			flipper.setInAnimation(inFromRightAnimation());
	        flipper.setOutAnimation(outToLeftAnimation());
			flipper.showNext();
	    	backLayout.setVisibility(View.VISIBLE);
	    	if(post.feelState == 2)
			{
	    		feelIcon.setImageResource(R.drawable.happy7);
	    		feelText.setText(getString(R.string.happy));
	    		feelText.setTextColor(getResources().getColor(R.color.happy_color));
			}else if(post.feelState == 1)
			{
				feelIcon.setImageResource(R.drawable.nothing7);
				feelText.setText(getString(R.string.neutral));
				feelText.setTextColor(getResources().getColor(R.color.neutral_color));
			}else if(post.feelState == 0)
			{
				feelIcon.setImageResource(R.drawable.sad7);
				feelText.setText(getString(R.string.sad));
				feelText.setTextColor(getResources().getColor(R.color.sad_color));
			}
		}
	}
	
	public void loadFriends()
	{
		// If no user is connected, the stored default user is logged in first and saved as the
		// connected user; a failed login, or no default user, leaves the friends list empty and
		// does not call the listener.
		User cUser = Preferences.getInstance().getConnectedUser(this);
		if(cUser == null)
		{
			User u = Preferences.getInstance().getDefaultUser(this);
			if(u != null)
			{
				LoginServiceImpl.loginById(u.userId, u.password, new CallbackService<User>() {
					
					@Override
					public void successResponse(User res) {
						Preferences.getInstance().setConnectedUser(res);
						loadFriendsComplete();
					}
					
					@Override
					public void failureResponse(int status) {
					}
				});
			}
		}else
		{
			loadFriendsComplete();
		}
	}
	private void loadFriendsComplete()
	{
		// Reads the connected user again rather than taking the login result, so it relies on
		// setConnectedUser having stored it first.
		User cUser = Preferences.getInstance().getConnectedUser(this);
		if(cUser == null)
		{
			return;
		}
		UserServiceImpl.getFriends(cUser.userId, cUser.password, new CallbackService<List<User>>() {
			@Override
			public void successResponse(List<User> res) {
				Log.e("DAILYNOTIFICATIONACTIVITY", "FRIENDS_LOADED");
				// Replaces the list rather than adding to it, so a later reload cannot leave
				// duplicates.
				friends = (ArrayList<User>)res;
				isFriendsLoaded = true;
				if(listener != null)
				{
					listener.onFriendsLoaded(true);
				}
			}
			
			@Override
			public void failureResponse(int status)
			{
				isFriendsLoaded = false;
				if(listener != null)
				{
					listener.onFriendsLoaded(false);
				}
			}
		});
	}
	
	/**
	 * The spinner starts before any login. A failed login, or no stored user to log in with, hides
	 * it and brings back the alert so the user can retry.
	 */
	private void post()
	{
		User cUser = Preferences.getInstance().getConnectedUser(this);
		
		startSpinning();
		if(cUser == null)
		{
			User u = Preferences.getInstance().getDefaultUser(this);
			if(u != null)
			{
				LoginServiceImpl.loginById(u.userId, u.password, new CallbackService<User>() {
					
					@Override
					public void successResponse(User res) {
						Preferences.getInstance().setConnectedUser(res);
						postComplete();
					}
					
					@Override
					public void failureResponse(int status) {
						stopSpinning(true);
						Toast.makeText(DailyNotificationActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
					}
				});
			}else
			{
				stopSpinning(true);
			}
		}else
		{
			postComplete();
		}
	}
	
	
	/**
	 * Sends the post with no tagged friends and the ids of the private friends. Success records
	 * the first post in preferences, hides the alert and closes the screen. Failure leaves the
	 * alert visible for a retry.
	 */
	public void postComplete()
	{
		User cUser = Preferences.getInstance().getConnectedUser(this);
		if(cUser == null || post == null)
		{
			return;
		}
		// The server takes user ids, so each private friend is reduced to its userId; an empty
		// private list sends an empty id list.
		List<String> privateIds = new ArrayList<String>();
		for (User u : post.privateFriends) privateIds.add(u.userId);
		PostServiceImpl.sendPost(cUser.userId, cUser.password, post, new ArrayList<>(), privateIds, new CallbackService<String>() {
			
			@Override
			public void successResponse(String res)
			{
				// stopSpinning(false) keeps the alert hidden because the screen is closing right
				// after.
				Preferences.getInstance().setFirstPosts(DailyNotificationActivity.this);
				stopSpinning(false);
				// onBackPressed plays the closing sound and finishes the activity; the toast still
				// shows after that because it is created with the activity as its context.
				onBackPressed();
				Toast.makeText(DailyNotificationActivity.this, getString(R.string.feeling_sent), Toast.LENGTH_LONG).show();
				Utils.sendEvent(DailyNotificationActivity.this, Utils.POST_DAILY_EVENT_CATEGORY, null, null);
			}
			
			@Override
			public void failureResponse(int status) {
				stopSpinning(true);
				Toast.makeText(DailyNotificationActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	public boolean isFriendsLoaded()
	{
		return isFriendsLoaded;
	}
	
	/**
	 * Marks friends as loaded without notifying the listener, unlike a network load.
	 */
	public void setFriends(ArrayList<User> friendList)
	{
		this.friends = friendList;
		this.isFriendsLoaded = true;
	}
	
	public ArrayList<User> getFriends()
	{
		return friends;
	}
	
	/**
	 * Saves the private friends before setPostVisibility so the post holds both parts of the new
	 * choice together.
	 */
	public void selectVisibility(String visibility,ArrayList<User> privateUsers)
	{
		this.post.privateFriends = privateUsers;
		setPostVisibility(visibility);
	}
	
	private void setPostVisibility(String visibility)
	{
		this.visibility = visibility;
		
		// Matching ignores case, so "Private" and "private" are treated the same.
		if(visibility.equalsIgnoreCase("private"))
		{
			visibilityIcon.setImageResource(R.drawable.visibility_private_icon);
			visibilityText.setText(getString(R.string.private_visi));
			visibilityText.setTextColor(getResources().getColor(R.color.private_color));
			post.visibility = visibility;
		}else if(visibility.equalsIgnoreCase("friends"))
		{
			visibilityIcon.setImageResource(R.drawable.visibility_friends_icon);
			visibilityText.setText(getString(R.string.friends_visi));;
			visibilityText.setTextColor(getResources().getColor(R.color.blue_color));
			post.visibility = visibility;
		}else if(visibility.equalsIgnoreCase("public"))
		{
			visibilityIcon.setImageResource(R.drawable.visibility_public_icon);
			visibilityText.setText(getString(R.string.public_visi));;
			visibilityText.setTextColor(getResources().getColor(R.color.blue_color));
			post.visibility = visibility;
		}else if(visibility.equalsIgnoreCase("onlyme"))
		{
			visibilityIcon.setImageResource(R.drawable.visibility_onlyme_icon);
			visibilityText.setText(getString(R.string.onlyme_visi));;
			visibilityText.setTextColor(getResources().getColor(R.color.orange_color));
			// the server stores "only me" posts as "me"
			post.visibility = "me";
		}
	}
	
	
	/**
	 * Only one listener is kept, and setting a new one replaces the old one; it is called only by
	 * loads that finish after it was set.
	 */
	public void setListener(DailyNotificationDataListener newListener)
	{
		listener = newListener;
	}
	/**
	 * Reads the position once, when the screen opens, and stops the tracker in both branches so
	 * location updates do not keep running after this read.
	 */
	private void updateLocation()
	{
		gpsTracker = new GPSTracker(this);
		if (gpsTracker.canGetLocation())
		{
			post.location.longitude = gpsTracker.getLongitude();
			post.location.latitude = gpsTracker.getLatitude();
			gpsTracker.stopUsingGPS();
		}else
		{
			gpsTracker.stopUsingGPS();
		}
	}
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		 // Slides the prompt up into view when it appears, and onPause slides it down as it
		 // leaves.
		 overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}
	
	
	
	
	/**
	 * Hides the alert while a send is in progress so it cannot be submitted twice; every path in
	 * post and postComplete ends in stopSpinning.
	 */
	private void startSpinning()
	{
		notificationAlertLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * With forRetry true the alert comes back so the user can send again; with false it stays
	 * hidden.
	 */
	private void stopSpinning(boolean forRetry)
	{
		if(forRetry)
		{
			notificationAlertLayout.setVisibility(View.VISIBLE);
		}else
		{
			notificationAlertLayout.setVisibility(View.GONE);
		}
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		playSound();
		finish();
	}
	
	/**
	 * openFd only works on assets stored uncompressed. Any failure while loading or playing is
	 * ignored, so the screen behaves the same without sound. The player is released when the
	 * sound ends or fails.
	 */
	private void playSound()
	{
		// Each call creates its own player, so the opening and closing sounds can overlap without
		// sharing state.
		MediaPlayer mediaPlayer = new MediaPlayer();
		try
		{
			 AssetFileDescriptor afd = getAssets().openFd("alerts/alert4.mp3");
			 mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					 	afd.getLength());
			 afd.close();
			 mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			 });

			 mediaPlayer.prepare();
			 mediaPlayer.start();
		}catch (Exception e)
		{
			mediaPlayer.release();
		}
	}
	
	
	
	
	/**
	 * The x offsets are fractions of the parent's width, so +1.0 to 0.0 starts the view one full
	 * width to the right and slides it into place over 200 ms, speeding up as it goes.
	 */
	private Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
		}

		/**
		 * Moves the current view from 0.0 to -1.0, one full width to the left; it is paired with
		 * inFromRightAnimation for the forward flip.
		 */
		private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
		}

		/**
		 * Starts the view one full width to the left and slides it into place; it is used when
		 * flipping back.
		 */
		private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
		}

		/**
		 * Moves the current view from 0.0 to +1.0, one full width to the right; it is paired with
		 * inFromLeftAnimation for the back flip.
		 */
		private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	
}

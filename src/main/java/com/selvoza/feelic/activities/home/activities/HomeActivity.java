/*
 * Runs the app's main screen: five footer sections (feelings, quotes, friends, feelmeter,
 * feelmap), each backed by one fragment created on first use and shown in a single container, plus
 * a sliding side menu, header badges and a share dialog. onCreate finds the views and sets the
 * click listeners, then calls initMenu, initFragments, initNotifications and initCompletion in
 * that order; onResume shows the current section again and routes push-notification extras. The
 * field currentSection drives both the footer highlight in updateFooterSection and the choice of
 * fragment in initFragments, and lastTag follows it after each switch. Results from child screens
 * come back through onActivityResult and socket events through didReceiveEvent, and both can
 * reload the feeline fragment's posts.
 */
package com.selvoza.feelic.activities.home.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.adapters.MenuListAdapter;
import com.selvoza.feelic.activities.home.views.NotificationListView;
import com.selvoza.feelic.activities.profile.EditProfileActivity;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.activities.share.views.ShareVisibilityListView;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.asyncTasks.GetQuotes;
import com.selvoza.feelic.common.fragments.feeline.classes.FeelineFragment;
import com.selvoza.feelic.common.fragments.feelmap.FeelMapFragment;
import com.selvoza.feelic.common.fragments.feelmeter.FeelMeterFragment;
import com.selvoza.feelic.common.fragments.myfriends.classes.AddFriendsActivity;
import com.selvoza.feelic.common.fragments.myfriends.classes.MyFriendsFragment;
import com.selvoza.feelic.common.fragments.quotes.classes.QuoteFragment;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.notifications.Alarm;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.SocketListener;
import com.selvoza.feelic.core.preferences.SocketReceiver;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;
import com.selvoza.feelic.database.managers.AddChangesManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SocketListener so that SocketReceiver can call didReceiveEvent while onResume has
 * registered this activity as the home listener.
 */
public class HomeActivity extends FragmentActivity implements SocketListener
{
	/**
	 * Name of the visible section, compared case-insensitively with "feelings", "quotes",
	 * "friends", "feelmeter" and "feelmap" by the footer listeners, initFragments,
	 * updateFooterSection and onActivityResult. It starts at "feelings" unless onCreate sees a
	 * notification flag and switches it to "quotes".
	 */
	public String currentSection = "feelings";
	/**
	 * Section shown before the current switch. It is passed to showFragment and then set to
	 * currentSection, and it starts from currentSection's first value, "feelings".
	 */
	String lastTag = currentSection;

	// Header
	TextView titleHeader;
	LinearLayout titleHeaderLayout;
	ImageButton menuButton;
	RelativeLayout postButton;
	RelativeLayout inviteButton;
	/**
	 * The two badges are filled by initNotifications; the global one is hidden again when the
	 * title is tapped, the invitations one when the friends section opens.
	 */
	TextView notificationBadgeGlobalCount;
	TextView notificationBadgeInvitationsCount;

	// Footer
	View feelingsBar;
	ImageView feelingsIcon;
	RelativeLayout feelingsLayout;
	View friendsBar;
	ImageView friendsIcon;
	RelativeLayout friendsLayout;
	RelativeLayout feelmeterLayout;
	RelativeLayout quotesLayout;
	RelativeLayout feelMapLayout;
	View feelMeterBar;
	ImageView feelMeterIcon;
	View quotesBar;
	ImageView quotesIcon;
	View feelMapBar;
	ImageView feelMapIcon;

	// Menu
	SlidingMenu menu;
	/**
	 * menuList and the three menuTop fields are filled only by initMenu, after the SlidingMenu has
	 * inflated its layout.
	 */
	ListView menuList;
	RelativeLayout menuTopLayout;
	TextView menuTopUserName;
	ImageView menuTopUserPicture;

	/**
	 * Each fragment stays null until its section is first shown by initFragments and is reused
	 * afterwards; showFragment hides every one of them that is non-null, added and not the
	 * requested one.
	 */
	FeelineFragment feelineFragment;
	MyFriendsFragment myFriendsFragment;
	FeelMeterFragment feelMeterFragment;
	FeelMapFragment feelMapFragment;
	QuoteFragment quoteFragment;
	/**
	 * Read in onCreate from the stored preference and in onResume from the intent extra
	 * "isFromNotif".
	 */
	private boolean isFromNotif;
	/**
	 * Quote id for a new QuoteFragment, 0 meaning none. onCreate reads the stored quote number,
	 * onResume the intent extra "idQuote", and initFragments falls back to the extra when the
	 * value is 0.
	 */
	private int idQoute;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
 
		// With no stored user only the splash screen is started, and onResume closes this one. No
		// view, listener or fragment below is set up in that case.
		if (checkEmptyMemory())
		{
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
		}
		else
		{
			// The flag is set to false right after the table is created, so createNewTable(true)
			// is not repeated on later launches while the flag stays false.
			if (Preferences.getInstance().getFirstRun(this))
			{
				AddChangesManager.getInstance(this).createNewTable(true);
				Preferences.getInstance().setFirstRun(this, false);
			}

			// Download quotes and set the quotes alarm
			new GetQuotes(HomeActivity.this).execute();
			setCurrentQuotesAlarm();

			// Send the user's local language to the server
			final User cUser = Preferences.getInstance().getConnectedUser(HomeActivity.this);
			// The server's answer is only logged; neither callback changes the screen or the
			// stored user.
			LoginServiceImpl.editLanguage(Preferences.getLocalLanguage(HomeActivity.this), cUser.userId, cUser.password, new CallbackService<String>()
			{
				@Override
				public void successResponse(String res)
				{
					Log.e("TAG", "Edit_user_lang" + res);
				}

				@Override
				public void failureResponse(int status)
				{
					Log.e("TAG", "Edit_user_lang_error");
				}
			});

			// Footer Menu
			feelingsBar = findViewById(R.id.feelings_bar);
			feelingsIcon = (ImageView) findViewById(R.id.feelings_icon);
			feelingsLayout = (RelativeLayout) findViewById(R.id.feelings_layout);
			friendsBar = findViewById(R.id.friends_bar);
			friendsIcon = (ImageView) findViewById(R.id.friends_icon);
			friendsLayout = (RelativeLayout) findViewById(R.id.friends_layout);
			feelMeterBar = findViewById(R.id.feelmeter_bar);
			feelMeterIcon = (ImageView) findViewById(R.id.feelmeter_icon);
			feelmeterLayout = (RelativeLayout) findViewById(R.id.feelmeter_layout);
			quotesBar = findViewById(R.id.quotes_bar);
			quotesIcon = (ImageView) findViewById(R.id.quotes_icon);
			quotesLayout = (RelativeLayout) findViewById(R.id.quotes_layout);
			feelMapBar = findViewById(R.id.feelmap_bar);
			feelMapIcon = (ImageView) findViewById(R.id.feelmap_icon);
			feelMapLayout = (RelativeLayout) findViewById(R.id.feelmap_layout);

			// Header
			titleHeader = (TextView) findViewById(R.id.title_header);

			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/bauhaus_93.ttf");
			titleHeader.setTypeface(font);

			titleHeaderLayout = (LinearLayout) findViewById(R.id.title_header_layout);
			menuButton = (ImageButton) findViewById(R.id.home_menu_button);
			postButton = (RelativeLayout) findViewById(R.id.home_post_button);
			inviteButton = (RelativeLayout) findViewById(R.id.home_invite_button);
			notificationBadgeGlobalCount = (TextView) findViewById(R.id.notification_main_badge);
			notificationBadgeInvitationsCount = (TextView) findViewById(R.id.notification_friends_badge);

			// Both buttons keep their listeners in every section; updateFooterSection decides
			// which of them is visible.
			postButton.setOnClickListener(postAction);
			inviteButton.setOnClickListener(addFriendsAction);

			// An opening from a notification can be marked in two ways: by the flag an earlier
			// Home instance stored in onResume before closing for lack of a user, or by the intent
			// extra. Either one makes the screen start on quotes, and the stored flag is reset so
			// it applies once.
			isFromNotif = Preferences.getNotifFlag(HomeActivity.this);
	        idQoute = Preferences.getQuoteNumber(HomeActivity.this);
			
			if (isFromNotif || getIntent().getBooleanExtra("isFromNotif", false)) {
				Log.e("TAG", "From Notification");
				currentSection = "quotes";
				Preferences.setNotifFlag(HomeActivity.this, false);
			}
			
			// Runs only after every footer view and both header buttons are found, because
			// updateFooterSection touches all of them.
			updateFooterSection(currentSection);
			menuButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (menu.isMenuShowing())
					{
						menu.showContent();
					}
					else
					{
						menu.showMenu();
					}
				}
			});
			feelingsLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each footer listener acts only when its section is not already current, so
					// tapping the active tab neither refreshes nor reloads its fragment.
					// currentSection is set first because updateFooterSection and initFragments
					// both read it.
					if (!currentSection.equalsIgnoreCase("feelings"))
					{
						currentSection = "feelings";
						updateFooterSection(currentSection);
						initFragments();
					}
				}
			});

			quotesLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!currentSection.equalsIgnoreCase("quotes"))
					{
						currentSection = "quotes";
						updateFooterSection(currentSection);
						initFragments();
					}
				}
			});

			friendsLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!currentSection.equalsIgnoreCase("friends"))
					{
						currentSection = "friends";
						updateFooterSection(currentSection);
						initFragments();
					}
				}
			});

			feelmeterLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!currentSection.equalsIgnoreCase("feelmeter"))
					{
						currentSection = "feelmeter";
						updateFooterSection(currentSection);
						initFragments();
					}
				}
			});

			feelMapLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!currentSection.equalsIgnoreCase("feelmap"))
					{
						currentSection = "feelmap";
						updateFooterSection(currentSection);
						initFragments();
					}
				}
			});

			// The notifications list is shown in a new dialog on each tap; the badge is hidden
			// without fetching the counts again.
			titleHeaderLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
					NotificationListView notificationListView = new NotificationListView(HomeActivity.this);
					builder.setView(notificationListView);
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					notificationBadgeGlobalCount.setVisibility(View.GONE);
				}
			});

			// initMenu comes before initFragments because initFragments sets the menu's touch mode
			// only when menu is non-null, and initNotifications needs the badge views found above.
			initMenu();
			initFragments();
			initNotifications();
			initCompletion();

			// A type with an action opens a profile or a post detail; a type alone reaches the
			// branch that only logs.
			if (getIntent().getStringExtra("notifType") != null && getIntent().getStringExtra("notifAction") != null)
			{
				startActivityForPushNotification(getIntent().getStringExtra("notifType"), getIntent().getStringExtra("notifAction"));
			}
			else if (getIntent().getStringExtra("notifType") != null)
			{
				startActivityForPushNotification(getIntent().getStringExtra("notifType"), null);
			}
			// The gender is compared with the literal text "null", not with a null reference; on a
			// match the user is asked to fill it in.
			if ("null".equals(cUser.gender)){
				showAlertDialog();
			}
		}
	}
	
	/**
	 * One-button dialog whose button opens EditProfileActivity; no negative button is set.
	 */
	private void showAlertDialog() {
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set dialog message
			alertDialogBuilder
				.setMessage(getString(R.string.update_gender_msg))
		
				.setPositiveButton(getString(R.string.update_gender_btn),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(HomeActivity.this, EditProfileActivity.class);
					startActivity(intent);
					}
				});
		
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
		
			// show it
				alertDialog.show();
	
	}
	
	/**
	 * Kept as a field so onDestroy can remove the task that initCompletion posts.
	 */
	Handler handler;

	/**
	 * Called once from onCreate; each call makes a new Handler and replaces the field.
	 */
	private void initCompletion()
	{
		handler = new Handler();
		// The handler belongs to the main thread's looper, so the task runs on the UI thread after
		// 10000 ms (10 s), unless the screen is destroyed first. The user is read again because by
		// then it may have been cleared.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				User cUser = Preferences.getInstance().getConnectedUser(HomeActivity.this);
				if (cUser != null)
				{
					Preferences.getInstance().loadUserFriends();
					initAppUtils();
					Preferences.getInstance().setDailyNotification(HomeActivity.this);
				}
			}
		}, 10000);
	}

	/**
	 * Fills user.fbFriends with the "id" of each entry in the friends.data array of a Graph "me"
	 * request. The request runs asynchronously, so the list is still unchanged when this method
	 * returns; a null user sends no request.
	 */
	public void addFbFriends(Activity context, final User user)
	{
		if (user != null)
		{
			// The list is created before the request so the callback can clear and refill it
			// without a null check.
			if (user.fbFriends == null)
				user.fbFriends = new ArrayList<String>();
			GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback()
			{
				@Override
				public void onCompleted(JSONObject object, GraphResponse response)
				{
					if (response != null && object != null)
					{
						try
						{
							Log.e("HOMEACTIVITY", "GETTING FBFRIENDS LIST");
							// If "friends" or "data" is missing, JSONException is thrown before
							// clear(), so the previous list stays as it was.
							JSONArray friends_array = object.getJSONObject("friends").getJSONArray("data");
							user.fbFriends.clear();
							for (int i = 0; i < friends_array.length(); i++)
							{
								user.fbFriends.add(((JSONObject) friends_array.get(i)).getString("id"));
								Log.e("HOMEACTIVITY", "FBFRIENDS" + ((JSONObject) friends_array.get(i)).getString("id"));
							}
						}
						catch (JSONException e)
						{
							Log.e("HOMEACTIVITY", "ERROR PARSING FBFRIENDS LIST");
						}
					}
				}
			});
			Bundle parameters = new Bundle();
			// Several fields are requested, but the callback reads only the friend ids.
			parameters.putString("fields", "id,name,gender,picture.width(100).height(100),friends");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * Runs from initCompletion's delayed task, after the user was found still connected. The rate
	 * dialog is shown only when checkAppRate returns true.
	 */
	private void initAppUtils()
	{
		Preferences.getInstance().registerDevice(this);
		LoginServiceImpl.setIP(null);
		Preferences.getInstance().setFirstEnter(this);
		if (Preferences.getInstance().checkAppRate(this))
		{
			Preferences.getInstance().showRateDialog(this);
		}
	}

	/**
	 * The share dialog last built, kept so displayShareDialog does not open a second one while it
	 * is showing.
	 */
	AlertDialog dialog;

	/**
	 * Records the click, removes the feeline's post tooltip if there is one and sets the field to
	 * null so it is not removed twice, then opens the share dialog.
	 */
	View.OnClickListener postAction = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			Preferences.getInstance().setPostButtonClicked(HomeActivity.this);

			if (feelineFragment != null)
			{
				if (feelineFragment.posttoolTipView != null)
				{
					feelineFragment.posttoolTipView.remove();
					feelineFragment.posttoolTipView = null;
				}
			}

			displayShareDialog();

		}
	};

	/**
	 * Records the click, removes the friends fragment's invite tooltip the same way, then starts
	 * AddFriendsActivity.
	 */
	View.OnClickListener addFriendsAction = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			Preferences.getInstance().setInviteButtonClicked(HomeActivity.this);

			if (myFriendsFragment != null)
			{
				if (myFriendsFragment.invitetoolTipView != null)
				{
					myFriendsFragment.invitetoolTipView.remove();
					myFriendsFragment.invitetoolTipView = null;
				}
			}
			Intent i = new Intent(HomeActivity.this, AddFriendsActivity.class);
			startActivity(i);
		}
	};

	/**
	 * Builds a new dialog on each call unless the previous one is still showing. The stored friend
	 * list is passed when it has entries, with isFriendsLoaded true; a null or empty list is
	 * replaced by a new empty one with false. For example 3 stored friends give that list and
	 * true, 0 give an empty list and false.
	 */
	private void displayShareDialog()
	{
		if (dialog == null || !dialog.isShowing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			ShareVisibilityListView visibilityListView = new ShareVisibilityListView(HomeActivity.this, null);
			builder.setView(visibilityListView);
			dialog = builder.create();
			dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
			boolean isFriendsLoaded = false;
			ArrayList<User> userFriends = (ArrayList<User>) Preferences.getInstance().getUserFriends();
			if (userFriends != null && userFriends.size() != 0)
				isFriendsLoaded = true;
			else
				userFriends = new ArrayList<User>();
			visibilityListView.init(dialog, userFriends, Preferences.getInstance().getDefaultVisibility(HomeActivity.this), new ArrayList<User>(), isFriendsLoaded);
			// AlertDialog sets these flags when its content has no input field at creation time;
			// clearing them lets the custom view take focus and bring up the soft keyboard.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}

	}

	/**
	 * Removes the two extras first: onResume follows onCreate and checks the same extras, so
	 * without the removal one notification would open two screens. With an action, the type picks
	 * between a profile fetch and a post fetch, each passing action to the service; without one,
	 * "share" and "dailyshare" are only logged. Types compare case-insensitively, any other type
	 * does nothing, and failed fetches are ignored.
	 */
	private void startActivityForPushNotification(String type, String action)
	{
		getIntent().removeExtra("notifType");
		getIntent().removeExtra("notifAction");
		Utils.clearNotificationsMessages(this);
		User cUser = Preferences.getInstance().getConnectedUser(HomeActivity.this);
		if (action != null)
		{
			if (type.equalsIgnoreCase("invitationSent") || type.equalsIgnoreCase("invitationAccepted") || type.equalsIgnoreCase("fbFriends"))
			{
				UserServiceImpl.getUserProfile2(cUser.userId, cUser.password, action, new CallbackService<User>()
				{

					@Override
					public void successResponse(User res)
					{
						// The fetched profile is copied into a new User by
						// Utils.initUserForNotification before it goes into the intent.
						User userToSent = new User();
						Utils.initUserForNotification(userToSent, res);
						Intent i = new Intent(HomeActivity.this, ProfileActivity.class);
						i.putExtra("user", userToSent);
						startActivity(i);
					}

					@Override
					public void failureResponse(int status)
					{
					}
				});

			}
			else if (type.equalsIgnoreCase("feedback") || type.equalsIgnoreCase("comment") || type.equalsIgnoreCase("tag") || type.equalsIgnoreCase("post") || type.equalsIgnoreCase("commentRespond")
					|| type.equalsIgnoreCase("private"))
			{
				PostServiceImpl.getPostDetail2(cUser.userId, cUser.password, action, new CallbackService<Post>()
				{

					@Override
					public void successResponse(Post res)
					{
						Utils.initPostForNotification(res);
						Intent i = new Intent(HomeActivity.this, FeelDetailActivity.class);
						i.putExtra("post", res);
						// Request code 2 makes onActivityResult update or delete the matching post
						// in the feeline when the detail screen returns.
						startActivityForResult(i, 2);
					}

					@Override
					public void failureResponse(int status)
					{
					}
				});

			}
		}
		else
		{
			if (type.equalsIgnoreCase("share"))
			{
				Log.e("HOMEACTIVITY", "SHARE FROM PUSH");
			}
			else if(type.equalsIgnoreCase("dailyshare")){

				Log.e("HOMEACTIVITY", "SHARE FROM PUSH");
			}

		}
	}

	/**
	 * True when Preferences holds no connected user; onCreate then starts SplashActivity, and
	 * onResume stores the notification data and closes this screen.
	 */
	private boolean checkEmptyMemory()
	{
		User connectedUser = Preferences.getInstance().getConnectedUser();
		return connectedUser == null;

	}

	/**
	 * Fetches both counts; each badge shows its number only when it is above zero, for example
	 * globalCount 3 shows "3" and 0 hides the badge. A failed request hides both.
	 */
	public void initNotifications()
	{
		User cUser = Preferences.getInstance().getConnectedUser(HomeActivity.this);
		UserServiceImpl.getAllNotificationsCount(cUser.userId, cUser.password, new CallbackService<CustomResponse>()
		{
			@Override
			public void successResponse(CustomResponse res)
			{
				if (res.globalCount > 0)
				{
					notificationBadgeGlobalCount.setText("" + res.globalCount);
					notificationBadgeGlobalCount.setVisibility(View.VISIBLE);
				}
				else
				{
					notificationBadgeGlobalCount.setVisibility(View.GONE);
				}
				if (res.invitationsCount > 0)
				{
					notificationBadgeInvitationsCount.setText("" + res.invitationsCount);
					notificationBadgeInvitationsCount.setVisibility(View.VISIBLE);
				}
				else
				{
					notificationBadgeInvitationsCount.setVisibility(View.GONE);
				}
			}

			@Override
			public void failureResponse(int status)
			{
				notificationBadgeInvitationsCount.setVisibility(View.GONE);
				notificationBadgeGlobalCount.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * The menu slides in from the right when the app language is Arabic and from the left
	 * otherwise, and its content scrolls along with the activity's content view.
	 */
	private void initMenu()
	{
		menu = new SlidingMenu(HomeActivity.this);
		if (Preferences.isAppLanguageArabic(HomeActivity.this))
			menu.setMode(SlidingMenu.RIGHT);
		else
			menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(HomeActivity.this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.home_menu_layout_list);
		menuList = (ListView) menu.findViewById(R.id.menu_list_view);

		menuTopLayout = (RelativeLayout) View.inflate(HomeActivity.this, R.layout.home_menu_header_layout, null);
		menuTopUserName = (TextView) menuTopLayout.findViewById(R.id.menu_me_name);
		menuTopUserPicture = (ImageView) menuTopLayout.findViewById(R.id.menu_me_picture);

		final User cUser = Preferences.getInstance().getConnectedUser(HomeActivity.this);
		// A null or empty picture URL shows the default drawable; otherwise Picasso loads the URL
		// and shows the default until the image arrives.
		if (cUser.picture != null && !TextUtils.isEmpty(cUser.picture))
		{
			Picasso.with(HomeActivity.this).load(cUser.picture).placeholder(R.drawable.default_picture).into(menuTopUserPicture);
		}
		else
		{
			menuTopUserPicture.setImageResource(R.drawable.default_picture);
		}
		if (cUser.name != null)
			menuTopUserName.setText(cUser.name);
		// The header opens ProfileActivity with the user read when the menu was built, not a fresh
		// copy.
		menuTopLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(HomeActivity.this, ProfileActivity.class);
				i.putExtra("user", cUser);
				startActivity(i);
			}
		});
		menuList.setDividerHeight(0);
		menuList.setDivider(null);
		// The header is added before setAdapter, which ListView requires on older Android
		// versions.
		menuList.addHeaderView(menuTopLayout);
		MenuListAdapter adapter = new MenuListAdapter(HomeActivity.this, R.id.menu_list_view);
		menuList.setAdapter(adapter);

	}

	/**
	 * Shows the fragment for currentSection, creating it on first use, then sets lastTag, reports
	 * the screen through Utils.sendScreen and sets the menu's touch mode. Feelmeter and feelmap
	 * get TOUCHMODE_NONE, so a swipe on them does not open the menu, while the other sections
	 * allow full-screen swipes. A section name matching none of the five does nothing.
	 */
	private void initFragments()
	{
		if (currentSection.equalsIgnoreCase("friends"))
		{
			if (myFriendsFragment == null)
			{
				myFriendsFragment = new MyFriendsFragment(HomeActivity.this);
			}
			showFragment(R.id.container, myFriendsFragment, "friends", lastTag, false);

			lastTag = currentSection;
			Utils.sendScreen(this, Utils.FRIENDS_SCREEN);
			if (menu != null)
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		}
		else if (currentSection.equalsIgnoreCase("feelmeter"))
		{
			if (feelMeterFragment == null)
			{
				feelMeterFragment = new FeelMeterFragment(HomeActivity.this);
			}
			showFragment(R.id.container, feelMeterFragment, "feelmeter", lastTag, false);
			lastTag = currentSection;
			Utils.sendScreen(this, Utils.METER_SCREEN);
			if (menu != null)
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		}
		else if (currentSection.equalsIgnoreCase("feelmap"))
		{
			if (feelMapFragment == null)
			{

				feelMapFragment = new FeelMapFragment(HomeActivity.this);
			}
			showFragment(R.id.container, feelMapFragment, "feelmap", lastTag, false);
			lastTag = currentSection;
			Utils.sendScreen(this, Utils.MAP_SCREEN);
			if (menu != null)
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		}
		else if (currentSection.equalsIgnoreCase("feelings"))
		{
			if (feelineFragment == null)
			{
				feelineFragment = new FeelineFragment(HomeActivity.this);
			}
			showFragment(R.id.container, feelineFragment, "feelings", lastTag, false);
			lastTag = currentSection;
			Utils.sendScreen(this, Utils.HOME_SCREEN);
			if (menu != null)
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		}
		else if (currentSection.equalsIgnoreCase("quotes"))
		{
			Log.e("init fragment", "quoteFragment");


			if (quoteFragment == null)
			{
				
				// A stored value of 0 falls back to the intent extra. For example stored 0 and
				// extra 7 give QuoteFragment(this, 7); stored 0 and no extra, or a value of 110,
				// use the constructor without an id. This runs only when the fragment is created,
				// so later visits ignore idQoute.
				idQoute = idQoute !=0? idQoute : getIntent().getIntExtra("idQuote", 0);
				
				if (idQoute != 0 && idQoute !=110) {
					quoteFragment = new QuoteFragment(HomeActivity.this, idQoute);
				} else {
				quoteFragment = new QuoteFragment(HomeActivity.this);
				}
				
				// The stored number is reset so a later new QuoteFragment does not reopen the same
				// quote.
				Preferences.setQuoteNumber(HomeActivity.this, 0);
				

			}
			showFragment(R.id.container, quoteFragment, "quotes", lastTag, false);
			lastTag = currentSection;
			Utils.sendScreen(this, Utils.QUOTES_SCREEN);
			if (menu != null)
				menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		}
	}

	/**
	 * Builds one transaction: it hides the other added fragments, then shows and refreshes the
	 * requested one if it is added or adds it under its tag, and commits. commitAllowingStateLoss
	 * avoids the exception a plain commit throws after onSaveInstanceState. Every call in
	 * initFragments passes false for addToBackStack.
	 */
	private void showFragment(int resId, Fragment fragment, String tag, String lastTag, boolean addToBackStack)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// hide every other added fragment
		if (feelineFragment != null)
		{
			if (!tag.equalsIgnoreCase("feelings"))
			{
				if (feelineFragment.isAdded())
					transaction.hide(feelineFragment);
			}
		}
		if (quoteFragment != null)
		{
			if (!tag.equalsIgnoreCase("quotes"))
			{
				if (quoteFragment.isAdded())
					transaction.hide(quoteFragment);
			}
		}
		if (myFriendsFragment != null)
		{
			if (!tag.equalsIgnoreCase("friends"))
			{
				if (myFriendsFragment.isAdded())
					transaction.hide(myFriendsFragment);
			}
		}
		if (feelMeterFragment != null)
		{
			if (!tag.equalsIgnoreCase("feelmeter"))
			{
				if (feelMeterFragment.isAdded())
					transaction.hide(feelMeterFragment);
			}
		}
		if (feelMapFragment != null)
		{
			if (!tag.equalsIgnoreCase("feelmap"))
			{
				if (feelMapFragment.isAdded())
					transaction.hide(feelMapFragment);
			}
		}
		// if the fragment is already added, we only show and refresh it, and we don't recreate it
		if (fragment.isAdded())
		{
			transaction.show(fragment);
			
			if(tag.equalsIgnoreCase("feelmap")) {
				if(feelMapFragment!=null)
					feelMapFragment.refreshFragment();
			}
			
			if(tag.equalsIgnoreCase("feelmeter"))
			{
				if(feelMeterFragment!=null)
					feelMeterFragment.refreshFragment();
			}
			
			if(tag.equalsIgnoreCase("quotes")){
				if (quoteFragment != null) {
					quoteFragment.refreshFragment();
					}
			}
			
			if(tag.equalsIgnoreCase("feelings")){
				if (feelineFragment != null) {
					// The feeline is refreshed only when the quotes-shared flag is set, and the
					// flag is cleared so it happens once per share.
					if (Preferences.isQuotesShared(this)) {
					feelineFragment.refreshFragment();
					Preferences.setQuotesShared(this, false);
					}
					}
			}
			 
		}
		else
		{
			// a fragment with this tag that exists but is not added is stale, so we remove it and add the new one
			Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
			// A fragment found under the tag but not this instance's added state is removed before
			// the add, so the container never holds two fragments with the same tag.
			if (existingFragment != null)
				transaction.remove(existingFragment);
			transaction.add(resId, fragment, tag).setBreadCrumbShortTitle(tag);
		}
		if (addToBackStack == true)
			transaction.addToBackStack(tag);
		// isAdded() is still false for a fragment added in this uncommitted transaction, so these
		// reloads run only when an earlier-added fragment is shown again.
		if (fragment.isAdded() && tag.equalsIgnoreCase("feelings") && Preferences.getInstance().checkSpecialEventForFeeline())
		{
			feelineFragment.reloadData(false, -1);
		}
		if (fragment.isAdded() && tag.equalsIgnoreCase("friends") && Preferences.getInstance().checkSpecialEventForMyFriends())
		{
			myFriendsFragment.loadUsers(true);
		}
		// Commits asynchronously; the fragment is attached once the main thread runs the
		// transaction.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Sets all five sections to their disabled look and both header buttons to INVISIBLE, then
	 * enables only the matching section. For example "friends" shows its bar, the enabled icon and
	 * the invite button, and hides the invitations badge; a name matching none leaves everything
	 * disabled.
	 */
	private void updateFooterSection(String section)
	{
		feelingsBar.setVisibility(View.GONE);
		feelingsIcon.setImageResource(R.drawable.ic_material_feelings_disabled);
		quotesBar.setVisibility(View.GONE);
		quotesIcon.setImageResource(R.drawable.quote_disabled);
		friendsBar.setVisibility(View.GONE);
		friendsIcon.setImageResource(R.drawable.ic_material_friends_disabled);
		feelMeterBar.setVisibility(View.GONE);
		feelMeterIcon.setImageResource(R.drawable.ic_material_feelmeter_disabled);
		feelMapBar.setVisibility(View.GONE);
		feelMapIcon.setImageResource(R.drawable.ic_material_feelmap_disabled);
		// INVISIBLE keeps the buttons' space in the header, so the title does not move when
		// sections change.
		postButton.setVisibility(View.INVISIBLE);
		inviteButton.setVisibility(View.INVISIBLE);
		if (section.equalsIgnoreCase("feelings"))
		{
			feelingsBar.setVisibility(View.VISIBLE);
			feelingsIcon.setImageResource(R.drawable.ic_material_feelings_enabled);
			postButton.setVisibility(View.VISIBLE);
		}
		if (section.equalsIgnoreCase("friends"))
		{
			notificationBadgeInvitationsCount.setVisibility(View.GONE);
			friendsBar.setVisibility(View.VISIBLE);
			friendsIcon.setImageResource(R.drawable.ic_material_friends_enabled);
			inviteButton.setVisibility(View.VISIBLE);
		}
		if (section.equalsIgnoreCase("feelmeter"))
		{
			feelMeterBar.setVisibility(View.VISIBLE);
			feelMeterIcon.setImageResource(R.drawable.ic_material_feelmeter_enabled);
		}
		if (section.equalsIgnoreCase("feelmap"))
		{
			feelMapBar.setVisibility(View.VISIBLE);
			feelMapIcon.setImageResource(R.drawable.ic_material_feelmap_enabled);
		}
		if (section.equalsIgnoreCase("quotes"))
		{
			quotesBar.setVisibility(View.VISIBLE);
			quotesIcon.setImageResource(R.drawable.quote_enabled);
		}

	}

	/**
	 * super is not called, so the shared socket is disconnected and finish() is all that back
	 * does.
	 */
	@Override
	public void onBackPressed()
	{
		SocketReceiver.getInstance().disconnect();
		this.finish();
	}

	@Override
	protected void onStop()
	{
		Log.e("HOMEACTIVITY", "ONSTOP");
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		Log.e("HOMEACTIVITY", "ONPAUSE");
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Log.e("HOMEACTIVITY", "ONRESUME");
		super.onResume();
		// Socket events go to this activity's didReceiveEvent, and clearing the detail listener
		// keeps a closed detail screen from receiving them.
		SocketReceiver.getInstance().setHomeListener(this);
		SocketReceiver.getInstance().setFeelDetailListener(null);
		
		Utils.clearNotificationsMessages(HomeActivity.this);
		
		isFromNotif = getIntent().getBooleanExtra("isFromNotif", false);
		
		// With no user in memory this screen went on to SplashActivity, so the notification's
		// flag and quote are stored for the Home it starts, and this one closes. The value is
		// stored with 110 turned into 0, matching the fallback in initFragments.
		idQoute = getIntent().getIntExtra("idQuote", 0);
		Log.e("TAG8", ""+idQoute);
		
		if (checkEmptyMemory()) {
			Preferences.setNotifFlag(HomeActivity.this, isFromNotif);
			Preferences.setQuoteNumber(HomeActivity.this, idQoute != 110 ? idQoute : 0);
			finish();
			return;
		}

		// Shows the current section again on every resume, which through showFragment refreshes a
		// fragment that is already added.
		initFragments();
		if (getIntent().getStringExtra("notifType") != null && getIntent().getStringExtra("notifAction") != null)
		{
			startActivityForPushNotification(getIntent().getStringExtra("notifType"), getIntent().getStringExtra("notifAction"));
		}
		else if (getIntent().getStringExtra("notifType") != null)
		{
			startActivityForPushNotification(getIntent().getStringExtra("notifType"), null);
		}
	}

	/**
	 * Request code 1 with RESULT_OK reloads the feeline when feelings is current. Code 2 works on
	 * the static FeelDetailActivity.lastPost: RESULT_DELETE asks the server to delete it, any
	 * other result copies its short extras into the matching feeline post. Code 4 reloads the
	 * feeline or friends list according to the special-event checks; codes 3 and 5 only log.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				Log.e("POST", "OK");
				if (currentSection.equalsIgnoreCase("feelings"))
				{
					feelineFragment.reloadData(true, 0);
				}
			}
		}
		else if (requestCode == 2)
		{

			// Both must be present, since every branch below looks the post up in the feeline's
			// own list.
			if (FeelDetailActivity.lastPost != null && feelineFragment != null)
			{
				if (resultCode == Utils.RESULT_DELETE)
				{
					User cUser = Preferences.getInstance().getConnectedUser(HomeActivity.this);
					// The post is removed from the list only after the server confirms; if the
					// feeline no longer holds it, nothing changes and no toast is shown.
					PostServiceImpl.deletePost(cUser.userId, cUser.password, FeelDetailActivity.lastPost.postId, new CallbackService<String>()
					{
						@Override
						public void successResponse(String res)
						{
							Post foundPost = Utils.searchForPost(FeelDetailActivity.lastPost, feelineFragment.getPosts());
							if (foundPost != null)
							{
								feelineFragment.getPosts().remove(foundPost);
								feelineFragment.getFeelineAdapter().notifyDataSetChanged();
								Toast.makeText(HomeActivity.this, getString(R.string.feeling_removed), Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void failureResponse(int status)
						{
							Toast.makeText(HomeActivity.this, getString(R.string.feeling_not_removed), Toast.LENGTH_SHORT).show();

						}
					});
				}
				else
				{
					// The found post is updated in place and the adapter notified, so the row
					// shows the changes without a reload.
					Post foundPost = Utils.searchForPost(FeelDetailActivity.lastPost, feelineFragment.getPosts());
					if (foundPost != null)
					{
						Utils.initPostWithShortExtras(foundPost, FeelDetailActivity.lastPost);
						feelineFragment.getFeelineAdapter().notifyDataSetChanged();
					}
				}

			}
		}
		else if (requestCode == 3)
		{
			if (resultCode == RESULT_OK)
			{
				Log.e("TAG", "Session.getActiveSession().onActivityResult");
			}

		}
		else if (requestCode == 4)
		{
			// Each check runs only for the visible section, so a hidden fragment is not reloaded
			// here.
			if (currentSection.equalsIgnoreCase("feelings") && Preferences.getInstance().checkSpecialEventForFeeline())
			{
				if (feelineFragment != null)
					feelineFragment.reloadData(false, -1);
			}
			if (currentSection.equalsIgnoreCase("friends") && Preferences.getInstance().checkSpecialEventForMyFriends())
			{
				if (myFriendsFragment != null)
					myFriendsFragment.loadUsers(true);
			}

		}
		else if (requestCode == 5)
		{
			Log.e("requestCode", "=5");

		}

	}

	// Alarms
	private void setCurrentQuotesAlarm()
	{

		// The quote download alarm is set on every call; then the stored type "five" or "one" sets
		// that alarm and "none" cancels, with case-sensitive matching, and any other value changes
		// nothing further.
		Alarm alarm = new Alarm(HomeActivity.this);
		alarm.setDownloadQuotesAlarm(this);

		String alarmType = Preferences.getTypeOfAlarmService(this);

		if (alarmType.equals("five"))
		{
			alarm.setFiveAlarm(this);

		}
		else if (alarmType.equals("one"))
		{
			alarm.setOneAlarm(this);
		}
		else if (alarmType.equals("none"))
		{

			alarm.cancelAlarm(this);

		}

	}

	/**
	 * Registered through setHomeListener in onResume; eventId is not read, so every event causes
	 * the same reload.
	 */
	@Override
	public void didReceiveEvent(String eventId)
	{
		Log.e("HOMEACTIVITY", "EVENT RECEIVED");
		// Socket events arrive on AndroidAsync's thread; the reload touches views. The feeline
		// exists once its tab has been shown, and then loads its posts itself.
		runOnUiThread(() -> {
			if (feelineFragment != null)
				feelineFragment.reloadData(false, -1);
		});

	}
	
	@Override
	protected void onDestroy() {
		Log.e("HOMEACTIVITY", "ONDESTROY");
		// The stored pager quote position is set back to 0, so the next Home screen does not reuse
		// it.
		Preferences.setPagerQuotePosition(HomeActivity.this, 0);
		// The delayed task of initCompletion must not run on a closed screen.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}

}

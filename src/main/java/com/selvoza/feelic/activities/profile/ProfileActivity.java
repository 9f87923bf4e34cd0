/*
 * Shows one user's profile: a header with name, picture, friend counts and a relation-dependent
 * action button, above three sections (feelings, feelmeter, feelmap) that share one fragment
 * container. onCreate takes the User passed in the "user" extra and draws the header from it. It
 * then selects the feelings section and asks the server for the full profile. Header and
 * section-tab click listeners are wired only when that request answers, on success or failure. The
 * relation lives in user.status: the action button changes it before each server call and restores
 * the previous value if the call fails. Section fragments are created once and then hidden and
 * shown, onBackPressed removes them, and onActivityResult handles request codes 1 to 4.
 */
package com.selvoza.feelic.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.share.activities.ShareActivity;
import com.selvoza.feelic.common.fragments.feeline.classes.FeelineFragment;
import com.selvoza.feelic.common.fragments.feelmap.FeelMapFragment;
import com.selvoza.feelic.common.fragments.feelmeter.FeelMeterFragment;
import com.selvoza.feelic.common.views.UserListView;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends FragmentActivity implements
		PopupMenu.OnMenuItemClickListener {
	/**
	 * Set only in onBackPressed, to the profile that was on screen when the user backed out.
	 */
	public static User lastUser;
	/**
	 * Hosts whichever section fragment is shown; its id is also the one passed to showFragment.
	 */
	RelativeLayout container;

	// Tag of the current section
	String currentSection = "feelings";
	// Tag of the last section dispayed on the container
	String lastTag;
	/**
	 * Starts as the intent extra and is replaced by the server result; anonymous listeners read
	 * this field through the activity, so they always see the latest object and its status.
	 */
	User user;

	ImageButton backButton;

	/**
	 * Per tab: the bar is the selection underline, the icon swaps between enabled and disabled
	 * drawables, and the layout is the click target.
	 */
	View feelingsBar, feelMeterBar, feelMapBar;
	ImageView feelingsIcon, feelMeterIcon, feelMapIcon;
	RelativeLayout feelingsLayout, feelmeterLayout, feelMapLayout;
	 /**
	  * Each fragment is created lazily in initFragments and set back to null in onBackPressed,
	  * which is why callbacks check them for null.
	  */
	 FeelMeterFragment feelMeterFragment;
	 FeelineFragment feelineFragment;
	FeelMapFragment feelMapFragment;
	ImageView moreOptionBtn;
	/**
	 * privateBtn is visible only while user.status is "friend", as kept by updateMoreOptionsView.
	 */
	TextView privateBtn, profileName, actionBtn, friendsCount, inCommonCount;
	LinearLayout friendsCountLayout, inCommonCountLayout;
	ImageView profilePicture;

	/**
	 * Order matters: every view is looked up before initFirstView uses them, and user must be read
	 * before initFirstView and loadProfile, which both dereference it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		backButton = (ImageButton) findViewById(R.id.back_button);
		profileName = (TextView) findViewById(R.id.profile_user_name);
		moreOptionBtn = (ImageView) findViewById(R.id.profile_more_options);
		privateBtn = (TextView) findViewById(R.id.profile_send_private);
		profilePicture = (ImageView) findViewById(R.id.profile_user_picture);
		friendsCount = (TextView) findViewById(R.id.profile_friends_count);
		inCommonCount = (TextView) findViewById(R.id.profile_incommon_count);
		friendsCountLayout = (LinearLayout) findViewById(R.id.profile_friends_count_layout);
		inCommonCountLayout = (LinearLayout) findViewById(R.id.profile_incommon_count_layout);
		actionBtn = (TextView) findViewById(R.id.profile_action_btn);

		/* Menu */
		feelingsBar = findViewById(R.id.feelings_bar);
		feelingsIcon = (ImageView) findViewById(R.id.feelings_icon);
		feelingsLayout = (RelativeLayout) findViewById(R.id.feelings_profile_menu_layout);
		feelMeterBar = findViewById(R.id.feelmeter_bar);
		feelMeterIcon = (ImageView) findViewById(R.id.feelmeter_icon);
		feelmeterLayout = (RelativeLayout) findViewById(R.id.feelmeter_profile_menu_layout);

		// Repeats the feelings lookups above with the same ids, so the fields end up holding the
		// same views.
		feelingsBar = findViewById(R.id.feelings_bar);
		feelingsIcon = (ImageView) findViewById(R.id.feelings_icon);
		feelingsLayout = (RelativeLayout) findViewById(R.id.feelings_profile_menu_layout);
		feelMapBar = findViewById(R.id.feelmap_bar);
		feelMapIcon = (ImageView) findViewById(R.id.feelmap_icon);
		feelMapLayout = (RelativeLayout) findViewById(R.id.feelmap_profile_menu_layout);
		container = (RelativeLayout) findViewById(R.id.container);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The starting intent must carry a serialized User under "user"; its userId, name and
		// picture are read right away.
		user = (User) getIntent().getSerializableExtra("user");
		initFirstView();
		loadProfile();
		// Sets the enter animation; onBackPressed sets the matching exit pair.
		overridePendingTransition(R.anim.activity_open_translate,
				R.anim.activity_close_scale);

	}

	/**
	 * Signs the request with the stored connected user's id and password; it runs from onCreate
	 * and again when EditProfileActivity returns RESULT_OK for request 3. Each answer calls
	 * initHeaderActions again, and each setOnClickListener call replaces the previous listener.
	 */
	public void loadProfile() {

		User cUser = Preferences.getInstance().getConnectedUser(this);
		UserServiceImpl.getUserProfile2(cUser.userId, cUser.password,
				user.userId, new CallbackService<User>() {
					@Override
					public void failureResponse(int status) {
						// The header keeps what it had, and its actions work with that user.
						Toast.makeText(ProfileActivity.this, getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
						initHeaderActions();
					}

					@Override
					public void successResponse(User res) {
						// Only the header is redrawn here; the section fragments keep whatever
						// user object they were built with.
						user = res;
						initHeaderView();
						initHeaderActions();
					}
				});
	}

	/**
	 * Init the view with minimum data of "user"
	 */
	private void initFirstView() {

		// Fills the header from the partial extra so the screen is not blank while loadProfile
		// waits for the server.
		profileName.setText(user.name);
		if (!TextUtils.isEmpty(user.picture)) {
			Picasso.with(this).load(user.picture)
					.placeholder(R.drawable.default_picture)
					.into(profilePicture);
		} else {
			profilePicture.setImageResource(R.drawable.default_picture);
		}
		// Matches the default value of currentSection, so the feelings tab is highlighted before
		// any click.
		updateMenuSection("feelings");
		// On one's own profile (ids equal ignoring case) the common-friends count is hidden.
		if (Preferences.getInstance().getConnectedUser(this).userId
				.equalsIgnoreCase(user.userId)) {
			inCommonCountLayout.setVisibility(View.GONE);
		}
		initFragments();

	}

	private void updateMoreOptionsView() {
		// Called at the end of updateActionBtn, so the private button follows every status change,
		// including rollbacks.
		if (user.status.equalsIgnoreCase("friend")) {
			privateBtn.setVisibility(View.VISIBLE);
		} else {
			privateBtn.setVisibility(View.GONE);
		}
	}

	/** Fill the view of user attributes */
	private void initHeaderView() {
		// Logs the picture URL at error level on each header redraw.
		Log.e("TAG", "user.picture: " + user.picture);
		profileName.setText(user.name);
		if (!TextUtils.isEmpty(user.picture)) {
			Picasso.with(this).load(user.picture)
					.placeholder(R.drawable.default_picture)
					.into(profilePicture);
		} else {
			profilePicture.setImageResource(R.drawable.default_picture);
		}

		// Appending "" selects setText(CharSequence); passing the int alone would pick
		// setText(int), which treats the number as a string resource id.
		friendsCount.setText(user.friendsCount + "");
		inCommonCount.setText(user.commonFriendsCount + "");

		// Also refreshes the private button through updateMoreOptionsView.
		updateActionBtn();
	}

	/** Set the actions of the views */
	private void initHeaderActions() {

		// Own profile (ids equal ignoring case) inflates myprofile_menu, any other inflates
		// profile_menu; both send item clicks to onMenuItemClick.
		moreOptionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Preferences.getInstance().getConnectedUser(
						ProfileActivity.this).userId
						.equalsIgnoreCase(user.userId)) {
					PopupMenu popup = new PopupMenu(ProfileActivity.this, v);
					popup.setOnMenuItemClickListener(ProfileActivity.this);
					popup.inflate(R.menu.myprofile_menu);
					popup.show();

				} else {
					PopupMenu popup = new PopupMenu(ProfileActivity.this, v);
					popup.setOnMenuItemClickListener(ProfileActivity.this);
					popup.inflate(R.menu.profile_menu);
					popup.show();
				}
			}
		});

		// Builds the list dialog from the loaded user's friends, titled with the count, e.g. "12
		// friends"; setDialog is called after create so the list view holds the dialog it sits in.
		this.friendsCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ProfileActivity.this);
				UserListView user_list = new UserListView(
						ProfileActivity.this, user.friends, user.friendsCount
								+ " " + getString(R.string.friends),
						36, user.userId);
				builder.setView(user_list);
				AlertDialog dialog = builder.create();
				user_list.setDialog(dialog);
				dialog.show();
			}
		});

		// Same construction as the friends dialog but with the common-friends list and count, and
		// 37 instead of 36.
		this.inCommonCountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ProfileActivity.this);
				UserListView user_list = new UserListView(
						ProfileActivity.this, user.commonFriends,
						user.commonFriendsCount + " "
								+ getString(R.string.in_common),
						37, user.userId);
				builder.setView(user_list);
				AlertDialog dialog = builder.create();
				user_list.setDialog(dialog);
				dialog.show();
			}
		});

		// Acts on the current status: "none" sends an invitation, "me" opens profile editing,
		// "friend" confirms then removes, "invitationSent" confirms then cancels,
		// "invitationReceived" accepts, "blocked" only shows a message, and any other value does
		// nothing.
		actionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured before any change so every failure callback below can roll the status
				// back to exactly this value.
				final String lastStatus = user.status;
				final User cUser = Preferences.getInstance().getConnectedUser(
						ProfileActivity.this);
				// A profile that never loaded has no relation to act on.
				if (lastStatus == null)
					return;

				// If status == "none", send invitation to the user
				if (user.status.equalsIgnoreCase("none")) {
					// The button changes before the server answers; e.g. "none" shows as
					// invitation sent at once, and a failed sendInvitation sets "none" again and
					// redraws.
					user.status = "invitationSent";
					updateActionBtn();
					UserServiceImpl.sendInvitation(cUser.userId,
							cUser.password, user.userId,
							new CallbackService<String>() {

								@Override
								public void successResponse(String res) {
									Log.d("PROFILEACTIVITY", "INVITATION SENT");
								}

								@Override
								public void failureResponse(int status) {
									user.status = lastStatus;
									updateActionBtn();
								}

							});

				} else if (user.status.equalsIgnoreCase("me")) {
					Intent i = new Intent(ProfileActivity.this,
							EditProfileActivity.class);
					// Request code 3 makes onActivityResult reload the profile on RESULT_OK.
					startActivityForResult(i, 3);

				}

				// If status == "friend", remove the user from the friendlist
				else if (user.status.equalsIgnoreCase("friend")) {

					new android.app.AlertDialog.Builder(ProfileActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.confirmation_remove_friend)
							.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The status changes only after YES; NO closes the
											// dialog with nothing sent.
											user.status = "none";
											updateActionBtn();
											// Reads the connected user again at confirmation time,
											// shadowing the one read at click time.
											User cUser = Preferences
													.getInstance()
													.getConnectedUser(
															ProfileActivity.this);

											UserServiceImpl.removeFriend(cUser.userId,
													cUser.password, user.userId,new CallbackService<String>() {

														@Override
														public void successResponse(
																String res) {

															Log.d("PROFILEACTIVITY",
																	"FRIEND REMOVED");
															// Raises the special-event flag that showFragment
															// checks through checkSpecialEventForFeeline when
															// the feelings section is shown again.
															Preferences.getInstance().setSpecialEvent(true);
															// Guarded because onBackPressed sets the fragment to
															// null while this request may still be running.
															if (feelineFragment != null) feelineFragment.reloadData(false, -1);
														}

														@Override
														public void failureResponse(
																int status) {
															user.status = lastStatus;
															updateActionBtn();
														}

													});
										}
									}).setNegativeButton(R.string.NO, null)
							.show();

				}

				else if (user.status.equalsIgnoreCase("invitationSent")) {

					new android.app.AlertDialog.Builder(ProfileActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(
									R.string.confirmation_cancel_invitation)
							.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Same rollback pattern as removal: "none" is shown at
											// once and lastStatus is restored if the cancel
											// request fails.
											user.status = "none";
											updateActionBtn();
											User cUser = Preferences
													.getInstance()
													.getConnectedUser(
															ProfileActivity.this);
											UserServiceImpl.cancelInvitation(
													cUser.userId,
													cUser.password,
													user.userId,
													new CallbackService<String>() {

														@Override
														public void successResponse(
																String res) {
															Log.d("PROFILEACTIVITY",
																	"INVITATION CANCELLED");
														}

														@Override
														public void failureResponse(
																int status) {
															user.status = lastStatus;
															updateActionBtn();

														}
													});
										}

									}).setNegativeButton(R.string.NO, null)
							.show();

				}

				// If status == "invitationReceived", accept the invitation
				else if (user.status.equalsIgnoreCase("invitationReceived")) {
					// Shown as friend immediately, which also makes the private button visible; a
					// failed accept restores "invitationReceived".
					user.status = "friend";
					updateActionBtn();
					UserServiceImpl.acceptInvitation(cUser.userId,
							cUser.password, user.userId,
							new CallbackService<String>() {

								@Override
								public void successResponse(String res) {
									Log.d("PROFILEACTIVITY",
											"INVITATION ACCEPTED");
									// Accepting changes the timeline's content, so the flag is
									// raised and the timeline reloaded as after a removal.
									Preferences.getInstance().setSpecialEvent(true);
									if (feelineFragment != null) feelineFragment.reloadData(false, -1);
								}

								@Override
								public void failureResponse(int status) {
									user.status = lastStatus;
									updateActionBtn();

								}
							});

				}

				else if (user.status.equalsIgnoreCase("blocked")) {
					Toast.makeText(ProfileActivity.this, getString(R.string.blocked_text_msg),Toast.LENGTH_LONG).show();
				}

			}
		});

		privateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again here because the click can arrive after a rollback has changed the
				// status.
				if (user != null
						&& user.status != null
						&& user.status.equalsIgnoreCase("friend")) {

					// Sends a minimal copy of the profile user (id, picture, name) as the single
					// private recipient.
					User u = new User();
					u.userId = user.userId;
					u.picture = user.picture;
					u.name = user.name;
					List<User> privateFriends = new ArrayList<User>();
					privateFriends.add(u);
					List<User> friends = new ArrayList<User>();
					// Falls back to an empty list when no friends are cached, so the friendsUsers
					// extra is never null.
					if (Preferences.getInstance().getUserFriends() != null) {
						friends = Preferences.getInstance().getUserFriends();
					}
					Intent i = new Intent(ProfileActivity.this,
							ShareActivity.class);
					i.putExtra("visibility", "private");
					// The cast selects the Serializable putExtra overload; privateFriends is built
					// as an ArrayList.
					i.putExtra("privateUsers",
							(ArrayList<User>) privateFriends);
					i.putExtra("friendsUsers",
							(ArrayList<User>) friends);
					// Request code 4 makes onActivityResult report the send and raise the
					// special-event flag.
					startActivityForResult(i, 4);
				}
			}
		});

		feelingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the section already shown is ignored; otherwise the state, the tab
				// highlight and the shown fragment all change.
				if (!currentSection.equalsIgnoreCase("feelings")) {
					currentSection = "feelings";
					updateMenuSection(currentSection);
					initFragments();
				}
			}
		});

		feelmeterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!currentSection.equalsIgnoreCase("feelmeter")) {
					currentSection = "feelmeter";
					updateMenuSection(currentSection);
					initFragments();
				}
			}
		});

		feelMapLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!currentSection.equalsIgnoreCase("feelmap")) {
					currentSection = "feelmap";
					updateMenuSection(currentSection);
					initFragments();
				}
			}
		});
	}

	/** Init fragments depending on which section is selected */
	private void initFragments() {

		// Creates the selected section's fragment on first use with the current user, shows it,
		// records lastTag and reports the matching screen through Utils.sendScreen.
		if (currentSection.equalsIgnoreCase("feelmeter")) {
			if (feelMeterFragment == null) {
				feelMeterFragment = new FeelMeterFragment(user, this);
			}
			showFragment(R.id.container, feelMeterFragment, "feelmeter",
					lastTag, false);
			lastTag = currentSection;
			Utils.sendScreen(this, Utils.PROFILE_METER_SCREEN);
		} else if (currentSection.equalsIgnoreCase("feelmap")) {
			if (feelMapFragment == null) {
				feelMapFragment = new FeelMapFragment(user, this);
			}
			showFragment(R.id.container, feelMapFragment, "feelmap", lastTag,
					false);
			lastTag = currentSection;
			Utils.sendScreen(this, Utils.PROFILE_MAP_SCREEN);
		} else if (currentSection.equalsIgnoreCase("feelings")) {
			// Built once per activity lifetime until onBackPressed, so later profile reloads do
			// not reach this constructor.
			if (feelineFragment == null) {
				feelineFragment = new FeelineFragment(user, this);
			}

			showFragment(R.id.container, feelineFragment, "feelings", lastTag,
					false);

			lastTag = currentSection;
			Utils.sendScreen(this, Utils.PROFILE_HOME_SCREEN);
		}
	}

	/**
	 * Show a fragment and add it to the fragment manager
	 * 
	 * @param resId
	 * @param fragment
	 * @param tag
	 * @param lastTag
	 * @param addToBackStack
	 */
	private void showFragment(int resId, Fragment fragment, String tag,
			
			String lastTag, boolean addToBackStack) {

		// Hides every added section fragment except the target, then either shows the target
		// (already added) or adds it under its tag. E.g. the first switch from feelings to feelmap
		// hides the feeline and adds feelMap; switching back hides feelMap and shows the feeline.
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (feelineFragment != null && !tag.equalsIgnoreCase("feelings")
				&& feelineFragment.isAdded()) {
			transaction.hide(feelineFragment);
		}

		if (feelMeterFragment != null && !tag.equalsIgnoreCase("feelmeter")
				&& feelMeterFragment.isAdded()) {
			transaction.hide(feelMeterFragment);
		}

		if (feelMapFragment != null && !tag.equalsIgnoreCase("feelmap")
				&& feelMapFragment.isAdded()) {
			transaction.hide(feelMapFragment);
		}

		if (fragment.isAdded()) {
			transaction.show(fragment);

			// Map and meter are refreshed each time they are re-shown; the feeline is reloaded
			// only under the special-event check below.
			if (tag.equalsIgnoreCase("feelmap") && feelMapFragment != null) {
				feelMapFragment.refreshFragment();
			}
			
			if (tag.equalsIgnoreCase("feelmeter") && feelMeterFragment != null) {
				feelMeterFragment.refreshFragment();
			}

		} else {
			// The manager can already hold a fragment with this tag that is not the instance in
			// the field, for example one it restored after recreation; removing it keeps the
			// container from holding two of them.
			Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
			if (existingFragment != null) {
				transaction.remove(existingFragment);
			}

			transaction.add(resId, fragment, tag).setBreadCrumbShortTitle(tag);
		}

		// Every call in this class passes false, so section switches are not on the back stack and
		// back leaves the activity.
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}

		// Runs only when re-showing an already added feeline and checkSpecialEventForFeeline
		// reports a pending event, such as a friend change or a private send.
		if (fragment.isAdded() && tag.equalsIgnoreCase("feelings")
				&& Preferences.getInstance().checkSpecialEventForFeeline()) {
			feelineFragment.reloadData(false, -1);
		}
		// Plain commit schedules the transaction, so isAdded stays false until the manager
		// executes it.
		transaction.commit();

	}

	/**
	 * Update the menu when a section is clicked
	 * 
	 * @param section
	 */
	private void updateMenuSection(String section) {
		// Resets all three tabs first, then enables the one that matches; a section name matching
		// none leaves every tab disabled.
		feelingsBar.setVisibility(View.GONE);
		feelingsIcon
				.setImageResource(R.drawable.ic_material_feelings_disabled);
		feelMeterBar.setVisibility(View.GONE);
		feelMeterIcon
				.setImageResource(R.drawable.ic_material_feelmeter_disabled);
		feelMapBar.setVisibility(View.GONE);
		feelMapIcon.setImageResource(R.drawable.ic_material_feelmap_disabled);

		if (section.equalsIgnoreCase("feelings")) {
			feelingsBar.setVisibility(View.VISIBLE);
			feelingsIcon
					.setImageResource(R.drawable.ic_material_feelings_enabled);
		}

		if (section.equalsIgnoreCase("feelmeter")) {
			feelMeterBar.setVisibility(View.VISIBLE);
			feelMeterIcon
					.setImageResource(R.drawable.ic_material_feelmeter_enabled);
		}

		if (section.equalsIgnoreCase("feelmap")) {
			feelMapBar.setVisibility(View.VISIBLE);
			feelMapIcon
					.setImageResource(R.drawable.ic_material_feelmap_enabled);
		}
	}

	/**
	 * Update the action button depending on which status the user has with the
	 * current user
	 */
	private void updateActionBtn() {
		// Maps user.status to text, background and text colour; "me" and "invitationSent" share
		// the same background, and an unmatched status leaves the button unchanged.
		if (user.status.equalsIgnoreCase("none")) {
			actionBtn.setText(getString(R.string.send_invitation));
			actionBtn.setBackground(getResources().getDrawable(
					R.drawable.profile_header_action_btn_1));
			actionBtn.setTextColor(getResources().getColor(R.color.dark_gray_2));
		} else if (user.status.equalsIgnoreCase("me")) {
			actionBtn.setText(getString(R.string.my_profile));
			actionBtn.setBackground(getResources().getDrawable(
					R.drawable.profile_header_action_btn_4));
			actionBtn.setTextColor(Color.WHITE);
		} else if (user.status.equalsIgnoreCase("friend")) {
			actionBtn.setText(getString(R.string.already_friend));
			actionBtn.setBackground(getResources().getDrawable(
					R.drawable.profile_header_action_btn_2));
			actionBtn.setTextColor(Color.WHITE);
		} else if (user.status.equalsIgnoreCase("invitationSent")) {
			actionBtn.setText(getString(R.string.profile_invitation_sent));
			actionBtn.setBackground(getResources().getDrawable(
					R.drawable.profile_header_action_btn_4));
			actionBtn.setTextColor(Color.WHITE);
		} else if (user.status.equalsIgnoreCase("invitationReceived")) {
			actionBtn.setText(getString(R.string.profile_invitation_received));
			actionBtn.setBackground(getResources().getDrawable(
					R.drawable.profile_header_action_btn_1));
			actionBtn.setTextColor(getResources().getColor(R.color.dark_gray_2));
		} else if (user.status.equalsIgnoreCase("blocked")) {
			actionBtn.setText(getString(R.string.blocked_text));
			actionBtn.setBackground(getResources().getDrawable(
					R.drawable.profile_header_action_btn_1));
			actionBtn.setTextColor(getResources().getColor(R.color.dark_gray_2));
		}
		updateMoreOptionsView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1 with RESULT_OK reloads the timeline with (true, 0), but only while the
		// feelings section is current.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				 Log.e("POST", "OK");

				if (currentSection.equalsIgnoreCase("feelings") ) {
					feelineFragment.reloadData(true,0);
				}
			}
		}


		else if (requestCode == 2) {
			// Detail feeling activity


			if (FeelDetailActivity.lastPost != null && feelineFragment != null) {
				// Request 2 works from FeelDetailActivity.lastPost: RESULT_DELETE deletes the post
				// on the server, and any other result copies the edited fields into the matching
				// listed post.
				if (resultCode == Utils.RESULT_DELETE) {
					User cUser = Preferences.getInstance().getConnectedUser(
							this);

					PostServiceImpl.deletePost(cUser.userId, cUser.password,
							FeelDetailActivity.lastPost.postId,
							new CallbackService<String>() {
								
								

								@Override
								public void successResponse(String res) {

									// The local list changes only after the server confirms, so a
									// failed delete leaves the list as it was.
									Post foundPost = Utils.searchForPost(FeelDetailActivity.lastPost,
											feelineFragment.getPosts());
									if (foundPost != null) {
										feelineFragment.getPosts()
												.remove(foundPost);
										feelineFragment.getFeelineAdapter()
												.notifyDataSetChanged();
										Toast.makeText(
												ProfileActivity.this,
												getString(R.string.feeling_removed),
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void failureResponse(int status) {
									Toast.makeText(
											ProfileActivity.this,
											getString(R.string.feeling_not_removed),
											Toast.LENGTH_SHORT).show();
								}
							});
				}
				else {
					// Update post
					Post foundPost = Utils.searchForPost(FeelDetailActivity.lastPost,
							feelineFragment.getPosts());
					if (foundPost != null) {
						// Updates the existing list entry in place and redraws through the
						// adapter, keeping its position.
						Utils.initPostWithShortExtras(foundPost, FeelDetailActivity.lastPost);
						feelineFragment.getFeelineAdapter()
								.notifyDataSetChanged();
					}
				}
			}
		}
		else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				// Reloads after an edit so the header shows the new name and picture.
				loadProfile();
			}
		}

		else if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this,
						getString(R.string.private_feelings_sent),
						Toast.LENGTH_LONG).show();
				// The flag makes the feeline reload the next time it is re-shown; the event goes
				// to analytics with no label or value.
				Preferences.getInstance().setSpecialEvent(true);
				Utils.sendEvent(this, Utils.PRIVATE_EVENT_CATEGORY, null, null);

			}

		}
	}

	/**
	 * Calls super first, which finishes the activity, then stores the shown user in lastUser and
	 * removes every added section fragment.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		lastUser = user;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (feelMapFragment != null && feelMapFragment.isAdded()) {
			transaction.remove(feelMapFragment);
		}
		
		if (feelMeterFragment != null && feelMeterFragment.isAdded()) {
			transaction.remove(feelMeterFragment);
		}
		
		if (feelineFragment != null && feelineFragment.isAdded()) {
			transaction.remove(feelineFragment);
		}
		// commitAllowingStateLoss does not throw if the activity's state was already saved while
		// it is finishing.
		transaction.commitAllowingStateLoss();
		// Later server callbacks see null and skip their reloads, since they check these fields
		// first.
		feelineFragment = null;
		feelMeterFragment = null;
		feelMapFragment = null;
		
		// Exit animation, the counterpart of the pair set in onCreate.
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}

	@Override
	protected void onStop() {
		Log.e("PROFILEACTIVITY", "ONSTOP");
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.e("PROFILEACTIVITY", "ONPAUSE");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e("PROFILEACTIVITY", "ONRESUME");
		super.onResume();


		// Shows the current section again on every resume, including right after onCreate, which
		// has already called initFragments once.
		initFragments();
	}

	/**
	 * Action according to which menu item was selected
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// Block user asks for confirmation and, on success, raises the special-event flag, sets
		// status to "none", reloads the timeline with (true, -2) and logs an analytics event. Edit
		// profile starts request 3, like the "me" action.
		final User cUser = Preferences.getInstance().getConnectedUser(this);
		switch (item.getItemId()) {

		case R.id.block_user:
			new android.app.AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.blocked_text_confirm)
					.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									UserServiceImpl
											.blockUser(
													cUser.userId,
													cUser.password,
													user.userId,
													new CallbackService<String>() {
														@Override
														public void failureResponse(
																int status) {
															Toast.makeText(
																	ProfileActivity.this,
																	getString(R.string.profile_not_blocked),
																	Toast.LENGTH_LONG)
																	.show();

														}

														@Override
														public void successResponse(
																String res) {
															Toast.makeText(
																	ProfileActivity.this,
																	getString(R.string.profile_blocked),
																	Toast.LENGTH_LONG)
																	.show();
															Preferences.getInstance().setSpecialEvent(true);

															user.status = "none";
															updateActionBtn();
															if (feelineFragment != null) {
																feelineFragment.reloadData(true,-2);
															}
															Utils.sendEvent(ProfileActivity.this, Utils.BLOCK_EVENT_CATEGORY, null, null);
														}
													});
								}
							}).setNegativeButton(R.string.NO, null)
					.show();

			break;
		case R.id.edit_profile:
			Intent i = new Intent(this, EditProfileActivity.class);
			startActivityForResult(i, 3);
			// Returns false for edit_profile and unhandled items, and true only after the block
			// branch breaks out.
			return false;
		default:
			return false;
		}

		return true;
	}
}

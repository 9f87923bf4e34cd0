/*
 * Screen for composing and sending a mood post. The user picks a feel from a smiley pager, then
 * types a status or gets a locked quote text. Friends, location and Twitter authorisation are
 * chosen in child activities whose results come back through onActivityResult under request codes
 * 1, 2 and 5, and each result updates the shared post object. Pressing post validates the text and
 * sends the post to the server. On success it can share to Facebook (after a publish-permission
 * login) and Twitter, and updates the quote share count both locally and on the server. The
 * Facebook, Twitter and visibility choices are also saved as defaults for the next time the screen
 * opens.
 */
package com.selvoza.feelic.activities.share.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.share.adapters.SmileyPagerAdapter;
import com.selvoza.feelic.activities.share.utils.Feels;
import com.selvoza.feelic.activities.share.utils.GPSTracker;
import com.selvoza.feelic.activities.share.utils.OnSelectFeelListener;
import com.selvoza.feelic.core.entities.Place;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.ConstantValues;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.QuoteServiceImpl;
import com.selvoza.feelic.core.twitter.TwitterGetAccessTokenTask;
import com.selvoza.feelic.core.twitter.TwitterUpdateStatusTask;
import com.selvoza.feelic.core.twitter.TwitterWebviewActivity;
import com.selvoza.feelic.database.managers.QuoteManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareActivity extends FragmentActivity implements OnSelectFeelListener, ViewPager.OnPageChangeListener {

	/**
	 * Receives every activity result at the end of onActivityResult; without that forwarding the
	 * Facebook login callback registered in post() would never fire.
	 */
	private CallbackManager callbackManager;

	/**
	 * Post
	 */
	Post post = new Post();
	ImageButton tagFriendButton, tagLocationButton;
	EditText statusText;
	Button postButton;
	TextView statusTextExtra;
	ImageButton backButton;

	ViewPager pager;
	SmileyPagerAdapter adapter;
	/**
	 * Start as the Feels defaults, are copied into post in init, and are overwritten by
	 * onSelectFeel when the pager reports a choice.
	 */
	String currentFeelKey = Feels.DEFAULT_FEEL;
	int currentFeelState = Feels.DEFAULT_FEEL_STATE;
	ProgressDialog dialog;

	/**
	 * Facebook
	 */
	ImageButton fbButton;
	/**
	 * Seeded from the stored default in init. Besides deciding whether to share on Facebook, it
	 * decides whether a successful post finishes the activity at once or waits for the Facebook
	 * flow to do it.
	 */
	boolean isFbActivate;
	/**
	 * Holds the raw key last given to setPostVisibility (for example "onlyme"), whereas
	 * post.visibility stores "me" for that key.
	 */
	String visibility;
	ImageView visibilityIcon;
	TextView visibilityLabel;
	LinearLayout visibilityLayout;
	/**
	 * Twitter
	 */
	ImageButton twitterButton;
	/**
	 * Seeded from the stored default, then changed by the Twitter button and by
	 * setTwitterActivate.
	 */
	boolean isTwitterActivate;

	GPSTracker gpsTracker;
	/**
	 * Stay 0 until updateLocation runs about a second after creation, and stay 0 if GPS cannot
	 * give a location.
	 */
	double currentLongitude, currentLatitude;
	RelativeLayout shareFbLayout;
	/**
	 * Non-null only when the starting intent carries a "quote" extra; it locks the status text and
	 * makes a successful post bump the quote's share count.
	 */
	Quote mQuote;

	/**
	 * Pager indicator
	 */
	ImageView pagerIndicator0, pagerIndicator1, pagerIndicator2;

	/**
	 * Order matters: the SDK is initialised before the CallbackManager is created, views are
	 * looked up before init attaches listeners to them, and loadExtraData runs after init so that
	 * it can replace the empty private-friends list init creates. The quote check below runs after
	 * loadExtraData because mQuote is read there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.share_activity);

		backButton = (ImageButton) findViewById(R.id.back_button);
		postButton = (Button) findViewById(R.id.post_button);
		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps up to three pages on either side of the current one alive instead of recreating
		// their fragments while swiping.
		pager.setOffscreenPageLimit(3);
		statusText = (EditText) findViewById(R.id.status_text);
		statusTextExtra = (TextView) findViewById(R.id.status_text_extra);
		visibilityIcon = (ImageView) findViewById(R.id.visibilityIcon);
		visibilityLabel = (TextView) findViewById(R.id.visibilityText);
		visibilityLayout = (LinearLayout) findViewById(R.id.share_visibility_layout);
		tagFriendButton = (ImageButton) findViewById(R.id.tag_friend_btn);
		tagLocationButton = (ImageButton) findViewById(R.id.tag_location_btn);
		fbButton = (ImageButton) findViewById(R.id.active_facebook_btn);
		twitterButton = (ImageButton) findViewById(R.id.active_twitter_btn);
		shareFbLayout = (RelativeLayout) findViewById(R.id.share_fb_layout);

		pagerIndicator0 = (ImageView) findViewById(R.id.pager_indicator_0);
		pagerIndicator1 = (ImageView) findViewById(R.id.pager_indicator_1);
		pagerIndicator2 = (ImageView) findViewById(R.id.pager_indicator_2);

		adapter = new SmileyPagerAdapter(getSupportFragmentManager(), getApplicationContext(), this);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		init();
		loadExtraData();

		if (mQuote != null) {
			// For example, content "Be kind" with author A gives the text "Be kind"  A, with
			// quotes and two spaces. The field is disabled so the quote cannot be edited, and the
			// quote-shared preference is set as soon as the screen opens.
			statusText.setText("\"" + mQuote.getContent() + "\"  " + mQuote.getQuoteAuthor());
			statusText.setEnabled(false);
			Preferences.setQuotesShared(this, true);

		} else {
			// The 50-character limit applies only to free text; quote text is not filtered.
			statusText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		}
		overridePendingTransition(R.anim.activity_open_translate_vertical, R.anim.activity_close_scale);

		// Builds a thread policy that permits everything and installs it for this thread, so
		// StrictMode stops flagging disk or network work on the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

	}

	/**
	 * Loads the stored sharing defaults, fills the post with the current feel, an untagged
	 * placeholder location and empty friend lists, then wires up the button listeners.
	 */
	private void init() {
		boolean shareOnFB = Preferences.getInstance().getDefaultShareOnFB(this);
		// activateFacebook both sets the icon and writes the value back as the default. When it is
		// false, isFbActivate keeps its field default of false.
		activateFacebook(shareOnFB);

		if (shareOnFB) {
			isFbActivate = true;
		}

		boolean shareOnTwitter = Preferences.getInstance().getDefaultShareOnTwitter(this);
		isTwitterActivate = shareOnTwitter;
		updateTwitterButton();

		post.feelState = currentFeelState;
		post.feelKey = currentFeelKey;

		// The location name "none" is what updateStatusExtra treats as untagged, so the 0/0
		// coordinates carry no meaning until GPS or the picker fills them in.
		post.location = new Place();
		post.location.locationName = "none";
		post.location.longitude = 0;
		post.location.latitude = 0;
		
		post.withFriends = new ArrayList<User>();
		post.privateFriends = new ArrayList<User>();

		tagFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShareActivity.this, AddTagFriendsActivity.class);
				// The current selection is passed so the picker can start from it. The list
				// returned under request code 1 replaces post.withFriends completely.
				i.putExtra("previousSelection", (Serializable) ShareActivity.this.post.withFriends);
				i.putExtra("forPrivate", false);
				startActivityForResult(i, 1);

			}
		});

		tagLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShareActivity.this, AddTagLocationActivity.class);

				// These can still be 0 if the picker is opened before updateLocation has run or
				// when GPS is off.
				i.putExtra("longitude", currentLongitude);
				i.putExtra("latitude", currentLatitude);
				startActivityForResult(i, 2);

			}
		});

		fbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the flag and persists it through activateFacebook, so the choice
				// becomes the default for the next post.
				if (isFbActivate) {
					isFbActivate = false;
					activateFacebook(ShareActivity.this.isFbActivate);
				} else {
					isFbActivate = true;
					activateFacebook(ShareActivity.this.isFbActivate);
				}
				Log.e("isFbActivate", "" + ShareActivity.this.isFbActivate);

			}
		});

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTwitterActivate) {
					isTwitterActivate = false;
					updateTwitterButton();
				} else {
					// When checkTwitterAuth returns true, the authorisation web view opens under
					// request code 5 and the toggle stays off here; it turns on later only through
					// setTwitterActivate.
					if (Preferences.getInstance().checkTwitterAuth(ShareActivity.this)) {
						Intent i = new Intent(ShareActivity.this, TwitterWebviewActivity.class);
						startActivityForResult(i, 5);
					} else {
						isTwitterActivate = true;
						updateTwitterButton();
					}
				}

			}
		});

		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				post.status = statusText.getText().toString();

				// Rejects empty text, whitespace-only text and text starting with a newline. For
				// example, "\nhi" is rejected while " hi" is accepted. On rejection the field is
				// focused and the keyboard is raised, and nothing is sent.
				if (post.status == null || TextUtils.isEmpty(post.status) || post.status.trim().length() <= 0
						|| post.status.startsWith("\n")) {
					InputMethodManager imm = (InputMethodManager) ShareActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					statusText.requestFocus();
					imm.showSoftInput(statusText, 0);
					Toast.makeText(ShareActivity.this, getString(R.string.please_say_somthing), Toast.LENGTH_LONG)
							.show();
				} else {
					post();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

	}

	/**
	 * Reads the optional quote and visibility extras. When the visibility is "private" and a user
	 * list is supplied, that list becomes post.privateFriends before setPostVisibility, because
	 * the private label is built from it.
	 */
	private void loadExtraData() {

		mQuote = (Quote) getIntent().getSerializableExtra("quote");

		String visibility = getIntent().getStringExtra("visibility");
		if (visibility != null) {
			if (visibility.equalsIgnoreCase("private")) {
				final ArrayList<User> privateFriends = (ArrayList<User>) getIntent().getSerializableExtra("privateUsers");
				if (privateFriends != null) {
					visibilityLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String msgForPrivate = getString(R.string.private_only_share) + " ";
							for (User u : privateFriends) {
								// With two users named Ann and Bo, the toast reads the
								// private_only_share string, then a space, then "Ann,Bo,".
								msgForPrivate += u.name + ",";
							}
							Toast.makeText(ShareActivity.this, msgForPrivate, Toast.LENGTH_LONG).show();
						}
					});
					post.privateFriends = privateFriends;
				}
				// If the private list extra is absent, post.privateFriends stays the empty list
				// created in init.
				setPostVisibility(visibility);
			} else {
				setPostVisibility(visibility);
			}
		} else {
			// Without a visibility extra the post defaults to "friends", which is also stored as
			// the default visibility.
			setPostVisibility("friends");
		}
		Handler handler = new Handler();
		// A Handler created here posts to the main thread's looper, so the GPS read and server
		// update run on the UI thread about 1000 ms after creation.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				updateLocation();
				
			}
		}, 1000);

	}

	/**
	 * Maps a visibility key, ignoring case, to its icon, label, colour, post.visibility value and
	 * the visibility of the Facebook share row. Every branch except "private" also stores the key
	 * as the default visibility. An unrecognised key leaves the post untouched and only updates
	 * this.visibility.
	 */
	private void setPostVisibility(String visibilityKey) {
		if (visibilityKey.equalsIgnoreCase("friends")) {
			visibilityIcon.setVisibility(View.VISIBLE);
			visibilityIcon.setImageResource(R.drawable.visibility_friends_icon);
			visibilityLabel.setText(R.string.friends_visi);
			visibilityLabel.setTextColor(getResources().getColor(R.color.blue_color));
			post.visibility = visibilityKey;
			Preferences.getInstance().setDefaultVisibility(this, "friends");
			shareFbLayout.setVisibility(View.VISIBLE);
		} else if (visibilityKey.equalsIgnoreCase("public")) {
			visibilityIcon.setImageResource(R.drawable.visibility_public_icon);
			visibilityIcon.setVisibility(View.VISIBLE);
			visibilityLabel.setText(R.string.public_visi);
			visibilityLabel.setTextColor(getResources().getColor(R.color.blue_color));
			post.visibility = visibilityKey;
			Preferences.getInstance().setDefaultVisibility(this, "public");
			shareFbLayout.setVisibility(View.VISIBLE);
		} else if (visibilityKey.equalsIgnoreCase("onlyme")) {
			visibilityIcon.setImageResource(R.drawable.visibility_onlyme_icon);
			visibilityIcon.setVisibility(View.VISIBLE);
			visibilityLabel.setText(R.string.onlyme_visi);
			visibilityLabel.setTextColor(getResources().getColor(R.color.orange_color));
			// postInFb and postInTwitter skip sharing when post.visibility is "me", so this
			// mapping is what hides only-me posts from both networks.
			post.visibility = "me";
			Preferences.getInstance().setDefaultVisibility(this, "onlyme");
			shareFbLayout.setVisibility(View.INVISIBLE);
		} else if (visibilityKey.equalsIgnoreCase("private")) {
			visibilityIcon.setImageResource(R.drawable.visibility_private_icon);
			// The label is built from post.privateFriends, so callers must set that list before
			// choosing "private".
			visibilityLabel.setText(Utils.getShortTextFromUsersList(post.privateFriends, 2));
			visibilityLabel.setTextColor(getResources().getColor(R.color.private_color));
			post.visibility = visibilityKey;
			shareFbLayout.setVisibility(View.INVISIBLE);
			visibilityIcon.setVisibility(View.GONE);
		}
		this.visibility = visibilityKey;
	}
	
	/**
	 * Sets the private users first because the "private" branch of setPostVisibility builds its
	 * label from them.
	 */
	public void selectVisibility(String visibility, ArrayList<User> privateUsers) {
		tagPrivateFriends(privateUsers);
		setPostVisibility(visibility);
	}

	/**
	 * Persists the choice, so a toggle made for this post becomes the starting state of the next
	 * one.
	 */
	private void activateFacebook(boolean activate) {
		if (activate) {
			fbButton.setImageResource(R.drawable.facebook_on);
		} else {
			fbButton.setImageResource(R.drawable.facebook_flat_off);
		}
		Preferences.getInstance().setDefaultShareOnFB(this, activate);
	}

	private void updateTwitterButton() {
		if (isTwitterActivate) {
			twitterButton.setImageResource(R.drawable.twitter_on);
		} else {
			twitterButton.setImageResource(R.drawable.twitter_off);
		}
		Preferences.getInstance().setDefaultShareOnTwitter(this, isTwitterActivate);
	}

	public void setTwitterActivate(boolean isTwitterActivate) {
		this.isTwitterActivate = isTwitterActivate;
		updateTwitterButton();
	}

	/**
	 * Replaces the tagged list outright with the picker's result and refreshes the summary line
	 * and button icons.
	 */
	private void tagFriends(ArrayList<User> tagFriends) {
		post.withFriends = tagFriends;
		updateStatusExtra();
	}


	private void tagLocation(Place location) {
		this.post.location = location;
		updateStatusExtra();
	}

	/**
	 * Converts the tagged users into the id list that sendPost expects.
	 */
	private ArrayList<String> getWithFriendsList() {
		ArrayList<String> users = new ArrayList<String>();
		for (User u : post.withFriends) {
			users.add(u.userId);
		}
		return users;
	}

	private void tagPrivateFriends(ArrayList<User> tagPrivateFriends) {
		post.privateFriends = tagPrivateFriends;
	}

	/**
	 * Returns ids only when post.visibility is "private", ignoring case. For any other visibility
	 * the list is empty, even if post.privateFriends still holds users from the intent extra.
	 */
	private ArrayList<String> getPrivateFriendsList() {
		ArrayList<String> users = new ArrayList<String>();
		if (post.visibility.equalsIgnoreCase("private")) {
			for (User u : post.privateFriends) {
				users.add(u.userId);
			}
		}
		return users;
	}

	/**
	 * Rebuilds the summary text under the status from the tagged friends and location name. The
	 * tag buttons show their enabled icon when at least one friend is tagged or the location name
	 * is not "none".
	 */
	private void updateStatusExtra() {
		statusTextExtra.setText(Utils.getExtraStatus(post.withFriends, post.location.locationName, this));
		if (post.withFriends.size() > 0) {
			tagFriendButton.setImageResource(R.drawable.tag_friends_enabled_flat);
		} else {
			tagFriendButton.setImageResource(R.drawable.tag_friends_disabled_flat);
		}
		if (!post.location.locationName.equalsIgnoreCase("none")) {
			tagLocationButton.setImageResource(R.drawable.tag_location_enabled_flat);
		} else {
			tagLocationButton.setImageResource(R.drawable.tag_location_disabled_flat);
		}
	}

	/**
	 * Shows the spinner and sends the post with the connected user's credentials. On success it
	 * sets RESULT_OK, starts the Facebook and Twitter shares, updates the quote count, records
	 * events and finishes unless Facebook is active. On failure it keeps the screen and the post
	 * so the user can retry.
	 */
	private void post() {
		startSpinnerActivity();
		final User cUser = Preferences.getInstance().getConnectedUser(this);
		PostServiceImpl.sendPost(cUser.userId, cUser.password, post, getWithFriendsList(), getPrivateFriendsList(),
				new CallbackService<String>() {

					@Override
					public void successResponse(String res) {
						Intent returnIntent = new Intent();
						setResult(Activity.RESULT_OK, returnIntent);

						if (isFbActivate) {
							Log.e("TAG", "Login");
							// The login result arrives later through onActivityResult and
							// callbackManager, so registering the callback right after starting
							// the login still catches it.
							LoginManager.getInstance().logInWithPublishPermissions(ShareActivity.this,
									Arrays.asList("publish_actions"));
							LoginManager.getInstance().registerCallback(callbackManager,
									new FacebookCallback<LoginResult>() {
										@Override
										public void onSuccess(LoginResult loginResult) {
											Log.e("TAG", "succes sharing");
											postInFb(post.feelKey, post.feelState, post.status, post.visibility, true);
										}

										@Override
										public void onCancel() {
											Log.d("TAG", "cancelled while asking publish permission");
											finish();

										}

										@Override
										public void onError(FacebookException exception) {
											Log.d("TAG", "error occurred while asking publish permission! " + exception.getMessage());
											finish();
										}
									});
						}
						if (isTwitterActivate) {
							postInTwitter(post.feelKey, post.feelState, post.status, post.visibility, true);
						}

						// post quotes
						if (mQuote != null) {
							// The count is raised optimistically and stored locally before the
							// server call. For example, a count of 4 becomes 5 at once and goes
							// back to 4 if the server feedback fails.
							mQuote.shareCount++;
							// Local update
							QuoteManager.getInstance(ShareActivity.this).updateQuoteShare(mQuote.getQuoteId(),
									mQuote.getShareCount());

							// Server update
							QuoteServiceImpl.sendFeedbackPost(cUser.userId, cUser.password, mQuote.quoteId,
									new CallbackService<String>() {

										@Override
										public void successResponse(String res) {
											Log.e("HOMEACTIVITY", "FEEDBACK_SENT");
											Toast.makeText(ShareActivity.this,
													getString(R.string.quotes_share_msg), Toast.LENGTH_LONG)
													.show();
										}

										@Override
										public void failureResponse(int status) {
											mQuote.shareCount--;
											// Local update
											QuoteManager.getInstance(ShareActivity.this).updateQuoteShare(
													mQuote.getQuoteId(), mQuote.getShareCount());
											Log.e("HOMEACTIVITY", "FEEDBACK_ERROR");
										}
									});
						}

						// Records an analytics event tagged with the post's visibility value, for
						// example "me" for an only-me post.
						Utils.sendPostEvent(ShareActivity.this, Utils.POST_EVENT_CATEGORY, post.visibility);

						Preferences.getInstance().setFirstPosts(ShareActivity.this);

						stopSpinnerActivity();

						// With Facebook on, the activity stays open so the login result can be
						// delivered to it. The login callback or postInFb calls finish instead.
						if (!isFbActivate) {
							// With Facebook on, the activity is finished by the login callback (on
							// cancel or error) or by postInFb.
							finish();
						}
					}

					@Override
					public void failureResponse(int status) {
						// The activity stays open and keeps the composed post, so pressing post
						// again resends it.
						stopSpinnerActivity();
						Toast.makeText(ShareActivity.this, getString(R.string.please_check_internet),
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Publishes a feed story only for visibilities other than "private" and "me", and finishes the
	 * activity in both branches when isInFacebook is true.
	 */
	private void postInFb(String postKey, int postState, String postStatus, String postVisibility, boolean isInFacebook) {
		if (isInFacebook) {
			if (!postVisibility.equalsIgnoreCase("private") && !postVisibility.equalsIgnoreCase("me")) {
				Bundle bun = new Bundle();
				bun.putString("link", "http://app.example");
				// For a feel key "calm" and status "nice day", the title is the feeling string, a
				// space, the key passed through capitalizeFirstLetter, " - ", then "nice day".
				bun.putString("name", getString(R.string.feeling) + " " + Utils.capitalizeFirstLetter(postKey) + " - "
						+ postStatus);

				bun.putString("caption", "Join me on Feelic");
				bun.putString("description", "by Feelic");
				bun.putString("actions", "{\"name\":\"Get Feelic\",\"link\":\"http://app.example\"}");

				// The image URL joins the server address, ":8080/smiley/", the item's keyName and
				// "7.png"; a keyName k gives ".../smiley/k7.png".
				bun.putString("picture", Preferences.getInstance().getServerIP() + ":8080/smiley/"
						+ Utils.getItem(this, postKey, postState).keyName + "7.png");
				GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/feed", bun,
						HttpMethod.POST, new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								Utils.sendEvent(ShareActivity.this, Utils.POST_FACEBOOK_EVENT_CATEGORY, null, null);
								Log.e("SHAREACTIVITY", "POST ON FACEBOOK");
								finish();
							}
						});
				// executeAndWait blocks the calling thread until the Graph response arrives.
				// onCompleted then finishes the activity without inspecting the response.
				request.executeAndWait();
			} else {
				// The activity was left open for the Facebook flow, so it is finished here when
				// the visibility blocks sharing.
				finish();
			}
		}
	}
	
	/**
	 * Builds the tweet from the same title format as Facebook plus a fixed suffix, and posts it
	 * through TwitterUpdateStatusTask. It does not finish the activity; post() or the Facebook
	 * flow does.
	 */
	private void postInTwitter(String postKey, int postState, String postStatus, String postVisibility, boolean isInTwitter) {
		if (isInTwitter) {
			if (!postVisibility.equalsIgnoreCase("private") && !postVisibility.equalsIgnoreCase("me")) {
				String tweet = getString(R.string.feeling) + " " +
						Utils.capitalizeFirstLetter(postKey) + " - " + postStatus + " via @sampleapp";
				new TwitterUpdateStatusTask(this).execute(tweet);
			}
		}
		
	}

	/**
	 * Reads the location once. When available, it stores the coordinates in the fields and in
	 * post.location and sends them to the server with no callback. GPS is stopped in both branches
	 * so the tracker does not keep running.
	 */
	private void updateLocation() {
		gpsTracker = new GPSTracker(this);

		// gps enabled
		if (gpsTracker.canGetLocation()) {
			User cUser = Preferences.getInstance().getConnectedUser(this);

			Log.e("LOCATION", gpsTracker.getLongitude() + "/" + gpsTracker.getLatitude());

			currentLongitude = gpsTracker.getLongitude();
			currentLatitude = gpsTracker.getLatitude();

			post.location.longitude = currentLongitude;
			post.location.latitude = currentLatitude;

			// store latest user lngt/latt to server
			LoginServiceImpl.editLocalisation((float) currentLatitude, (float) currentLongitude, cUser.userId,
					cUser.password, null);

			gpsTracker.stopUsingGPS();

		} else {
			// gps not enabled
			gpsTracker.stopUsingGPS();
		}
	}

	/**
	 * The key is lowercased before being stored in both the current fields and the post, so later
	 * comparisons and titles always start from lowercase.
	 */
	@Override
	public void onSelectFeel(String feelKey, int feelState) {
		post.feelKey = this.currentFeelKey = feelKey.toLowerCase();
		this.post.feelState = this.currentFeelState = feelState;

	}

	/**
	 * Request code 1 returns tagged friends, 2 returns a location or an untag request, and 5
	 * returns the Twitter OAuth verifier. Every result, whatever its code, is then passed to
	 * callbackManager for the Facebook login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<User> users = (ArrayList<User>) data.getSerializableExtra("result");
				tagFriends(users);
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Place p = (Place) data.getSerializableExtra("result");
				tagLocation(p);
			} else if (resultCode == Activity.RESULT_CANCELED && data != null
					&& data.getBooleanExtra("untag", false) == true) {
				Place p = new Place();
				p.locationName = "none";
				p.longitude = currentLongitude;
				p.latitude = currentLatitude;
				tagLocation(p);
			}

		} else if (requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {

				// Nothing happens when the verifier extra is missing; otherwise
				// TwitterGetAccessTokenTask is run with it.
				String verifier = data.getStringExtra(ConstantValues.URL_PARAMETER_TWITTER_OAUTH_VERIFIER);
				if (verifier != null) {
					new TwitterGetAccessTokenTask(this).execute(verifier);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels any existing dialog first so repeated posts never stack spinners.
	 */
	private void startSpinnerActivity() {
		if (dialog != null)
			dialog.cancel();
		dialog = ProgressDialog.show(ShareActivity.this, "", getString(R.string.loading_msg), true);
	}

	private void stopSpinnerActivity() {
		if (dialog != null)
			dialog.cancel();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		pagerIndicator0.setImageResource(R.drawable.ic_dot_grey);
		pagerIndicator1.setImageResource(R.drawable.ic_dot_grey);
		pagerIndicator2.setImageResource(R.drawable.ic_dot_grey);

		if (position == 0) {
			pagerIndicator0.setImageResource(R.drawable.ic_dot_dkgrey);
		} else if (position == 1) {
			pagerIndicator1.setImageResource(R.drawable.ic_dot_dkgrey);
		} else if (position == 2) {
			pagerIndicator2.setImageResource(R.drawable.ic_dot_dkgrey);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Reports RESULT_CANCELED, and the exit animation reverses the opening one set in onCreate.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate_vertical);
	}

	/**
	 * Dismisses any spinner still showing when the screen leaves view, for example while the
	 * Facebook login is in front.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopSpinnerActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

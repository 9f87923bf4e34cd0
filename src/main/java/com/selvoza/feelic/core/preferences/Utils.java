/*
 * Static helpers that turn Retrofit response objects into the app's Post, Quote, User, Comment and
 * Notification entities, then build the labels and coloured Spannables that post headers and
 * footers show. Response mappers call each other: posts and comments map their nested users
 * through getUserFromResponse, which recurses into friend lists. The time of each post, comment
 * and notification comes from Preferences.getTimeFromDate. Other helpers clear or update the
 * default SharedPreferences and the Preferences singleton's connected user, send Google Analytics
 * hits through the application's Tracker, and keep a process-wide Typeface cache.
 */
package com.selvoza.feelic.core.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.share.utils.Item;
import com.selvoza.feelic.core.entities.Comment;
import com.selvoza.feelic.core.entities.Notification;
import com.selvoza.feelic.core.entities.Place;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.classes.CommentResponse;
import com.selvoza.feelic.core.services.classes.NotificationActionResponse;
import com.selvoza.feelic.core.services.classes.NotificationResponse;
import com.selvoza.feelic.core.services.classes.PostResponse;
import com.selvoza.feelic.core.services.classes.QuoteResponse;
import com.selvoza.feelic.core.services.classes.UserResponse;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import retrofit.client.Response;

/**
 * The suppression covers the SimpleDateFormat in getCalendarDateFromString, which is built with
 * the default locale rather than an explicit one.
 */
@SuppressLint("SimpleDateFormat")
public class Utils {

	public static int RESULT_DELETE = 111;
	public static String DATE_FIRST_LAUNCH = "DATE_FIRST_LAUNCH";
	public static String DISK_DIRECTORY = "/.Feelic";

	/**
	 * Holds one Typeface per font file name for the whole process. Reads and writes happen only
	 * inside getTypeface's synchronized block, so a font is loaded from assets once and then
	 * reused.
	 */
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	/**
	 * Screen names in the form sendScreen takes as its screenName argument.
	 */
	public static String HOME_SCREEN = "HomeScreen";
	public static String FRIENDS_SCREEN = "FriendsScreen";
	public static String METER_SCREEN = "MeterScreen";
	public static String MAP_SCREEN = "MapScreen";
	public static String QUOTES_SCREEN = "QuotesScreen";
	public static String PROFILE_HOME_SCREEN = "ProfileHomeScreen";
	public static String PROFILE_METER_SCREEN = "ProfileMeterScreen";
	public static String PROFILE_MAP_SCREEN = "ProfileMapScreen";
	public static String AUTHENTIFICATION_SCREEN = "AuthentificationScreen";
	public static String FEEL_DETAIL_SCREEN = "FeelDetailScreen";
	public static String ADD_FRIENDS_SCREEN = "AddFriendsScreen";
	public static String LOGIN_SCREEN = "LoginScreen";
	public static String REGISTER_FACEBOOK_SCREEN = "RegisterFacebookScreen";
	public static String REGISTER_MAIL_SCREEN = "RegisterMailScreen";
	public static String REGISTER_MAIL_SCREEN_2 = "RegisterMailScreen_2";

	/**
	 * Category, action and label strings in the form that sendEvent and sendPostEvent take.
	 */
	public static String POST_EVENT_CATEGORY = "Post";
	public static String POST_FACEBOOK_EVENT_CATEGORY = "PostFB";
	public static String INVITE_EVENT_CATEGORY = "Invite";
	public static String INVITE_EVENT_ACTION_FACEBOOK = "Facebook";
	public static String INVITE_EVENT_ACTION_TWITTER = "Twitter";
	public static String INVITE_EVENT_ACTION_WHATSAPP = "Whatsapp";
	public static String INVITE_EVENT_ACTION_MAIL = "Mail";
	public static String INVITE_EVENT_ACTION_MESSAGE = "Message";
	public static String SHARE_EVENT_FROM_PUSH = "ShareFromPush";

	public static String BLOCK_EVENT_CATEGORY = "Block";
	public static String PRIVATE_EVENT_CATEGORY = "DirectMessage";

	public static String INVITE_FROM_MYFRIENDS = "TellFriends";
	public static String INVITE_FROM_SUGGEST = "Invite Suggest Friends";

	public static String POST_TWITTER_EVENT_CATEGORY = "PostTwitter";
	public static String POST_DAILY_EVENT_CATEGORY = "PostDaily";

	/**
	 * Precondition: res and res.user must be non-null, since both are read without a check.
	 * withFriends, feedBacks and comments always come back as lists, empty when the response has
	 * none.
	 */
	public static Post getPostFromResponse(PostResponse res) {
		Post p = new Post();
		p.postId = res._id;
		p.status = res.status;
		p.visibility = res.visibility;
		p.feelState = res.feelState;
		p.feelKey = res.feelKey;
		// The shown time comes from the post date together with res.currentTimeSpent, so the same
		// date can display differently depending on that value.
		p.displayedTime = Preferences
				.getTimeFromDate(res.postDate, res.currentTimeSpent);
		p.isFeedback = res.isFeedback;
		p.isCommentNotified = res.isCommentNotified;
		p.isFeedbackNotified = res.isFeedbackNotified;
		p.feedbackCount = res.feedbackCount;
		p.commentCount = res.commentsCount;
		p.location = new Place();
		p.location.locationName = res.locationName;
		p.location.latitude = res.latitude;
		p.location.longitude = res.longitude;

		p.withFriends = new ArrayList<User>();
		if (res.withFriends != null) {
			for (UserResponse friendRes : res.withFriends) {
				p.withFriends.add(Utils.getUserFromResponse(friendRes));
			}
		}

		p.feedBacks = new ArrayList<User>();
		if (res.feedBacks != null) {
			for (UserResponse friendRes : res.feedBacks) {
				p.feedBacks.add(Utils.getUserFromResponse(friendRes));
			}
		}

		// Unlike the other lists, privateFriends is assigned only when the response carries it.
		// Otherwise the field keeps whatever value Post gives it.
		if (res.privateFriends != null) {
			p.privateFriends = new ArrayList<User>();
			for (UserResponse friendRes : res.privateFriends) {
				p.privateFriends.add(Utils.getUserFromResponse(friendRes));
			}
		}

		p.comments = new ArrayList<Comment>();
		if (res.comments != null) {
			for (CommentResponse c : res.comments) {
				p.comments.add(Utils.getCommentFromReponse(c));
			}
		}

		p.user = Utils.getUserFromResponse(res.user);
		return p;
	}

	/**
	 * The likes and posts entries are copied into new ArrayLists, so later changes to the response
	 * arrays do not reach the Quote. A null array becomes an empty list.
	 */
	public static Quote getQuoteFromResponse(QuoteResponse res) {
		Quote q = new Quote();
		q.quoteId = res._id;
		q.quoteAuthor = res.author;
		q.content = res.content;
		q.shareCount = res.postCount;
		q.likeCount = res.likeCount;
		q.isLiked = res.isLiked;

		q.likes = new ArrayList<String>();
		if (res.likes != null) {
			for (String like : res.likes) {
				q.likes.add(like);
			}
		}

		q.posts = new ArrayList<String>();
		if (res.posts != null) {
			for (String post : res.posts) {
				q.posts.add(post);
			}
		}

		return q;
	}

	/**
	 * resList must be non-null. Output order matches input order one to one.
	 */
	public static List<Post> getPostsFromResponseList(
			List<PostResponse> resList) {
		List<Post> list = new ArrayList<Post>();
		for (PostResponse res : resList)
			list.add(getPostFromResponse(res));
		return list;
	}

	public static List<Quote> getQuotesFromResponseList(
			List<QuoteResponse> resList) {
		// Logs the incoming count at error level before mapping. A null resList fails here, before
		// any Quote is built.
		Log.e("tag", resList.size() + "");
		List<Quote> list = new ArrayList<Quote>();
		for (QuoteResponse res : resList)
			list.add(getQuoteFromResponse(res));
		return list;
	}

	/**
	 * Fills only the text, the shown time and the author. The author goes through the full user
	 * mapping, so res.user must be non-null.
	 */
	public static Comment getCommentFromReponse(CommentResponse res) {
		Comment c = new Comment();
		c.comment = res.body;
		c.displayedTime = Preferences.getTimeFromDate(res.date,
				res.currentTimeSpent);
		c.user = Utils.getUserFromResponse(res.user);
		return c;
	}

	/**
	 * Builds each Comment field by field, exactly as getCommentFromReponse does, and keeps the
	 * input order.
	 */
	public static List<Comment> getCommentsFromReponseList(
			List<CommentResponse> list) {
		List<Comment> comments = new ArrayList<Comment>();
		for (CommentResponse res : list) {
			Comment c = new Comment();
			c.comment = res.body;
			c.displayedTime = Preferences.getTimeFromDate(res.date,
					res.currentTimeSpent);
			c.user = Utils.getUserFromResponse(res.user);
			comments.add(c);
		}
		return comments;
	}

	/**
	 * Recursive mapping: friends and commonFriends are mapped with this same method, so nesting
	 * depth follows the response. Both lists are always non-null.
	 */
	public static User getUserFromResponse(UserResponse res) {
		User u = new User();
		u.userId = res._id;
		// Responses carry the id under either _id or userId. _id wins, and userId is used only
		// when _id is null.
		if (u.userId == null)
			u.userId = res.userId;
		u.password = res.password;
		u.realpass = res.realpass;
		u.name = res.name;
		u.gender = res.gender;
		u.pseudo = res.pseudo;
		u.picture = res.picture;
		// picture and userPicture are alternatives in the same way: picture is preferred, and
		// userPicture fills in only when picture is null.
		if (u.picture == null)
			u.picture = res.userPicture;

		u.email = res.email;
		u.mapVisibililty = res.mapVisibility;
		u.feelmeterVisibility = res.feelMeterVisibility;
		u.isInvited = res.isInvited;
		u.isFriend = res.isFriend;
		u.isBlocked = res.isBlocked;
		u.status = res.status;
		u.friendsCount = res.friendsCount;
		u.commonFriendsCount = res.commonFriendsCount;
		u.facebookId = res.facebookId;

		u.friends = new ArrayList<User>();
		if (res.friends != null) {
			for (UserResponse friendRes : res.friends) {
				u.friends.add(Utils.getUserFromResponse(friendRes));
			}
		}

		u.commonFriends = new ArrayList<User>();
		if (res.commonFriends != null) {
			for (UserResponse friendRes : res.commonFriends) {
				u.commonFriends.add(Utils.getUserFromResponse(friendRes));
			}
		}
		return u;
	}

	/**
	 * Maps each UserResponse in order; resList must be non-null.
	 */
	public static List<User> getUsersFromResponseList(List<UserResponse> resList) {
		List<User> list = new ArrayList<User>();
		for (UserResponse u : resList)
			list.add(getUserFromResponse(u));
		return list;
	}

	/**
	 * Joins at most displayedNamesCount names with commas and sums up the rest. Example: for Ann,
	 * Bob, Cy and Dee with a count of 2, i stops at 2, so the result is "Ann, Bob & 2 Friends".
	 */
	public static String getShortTextFromUsersList(List<User> users,
			int displayedNamesCount) {
		String shortText = "";
		int i = 0;
		// The first name is always added because i == 0 is tested first. A count of 0 therefore
		// acts like 1. An empty list leaves shortText as "".
		for (User u : users) {
			if (i == 0)
				shortText += u.name;
			else if (i > 0 && i < displayedNamesCount)
				shortText += ", " + u.name;
			else
				break;
			i++;
		}
		// leftUsersCount is 0 when every user was named, so no suffix is added. A value of 1 takes
		// the singular "Friend".
		int leftUsersCount = users.size() - i;
		if (leftUsersCount == 1)
			shortText += " & " + leftUsersCount + " Friend";
		else if (leftUsersCount > 1)
			shortText += " & " + (users.size() - i) + " Friends";
		return shortText;
	}

	/**
	 * Converts in order through getNotificationFromResponse; resList must be non-null.
	 */
	public static List<Notification> getNotificationsFromResponseList(
			List<NotificationResponse> resList) {
		List<Notification> list = new ArrayList<Notification>();
		for (NotificationResponse res : resList)
			list.add(getNotificationFromResponse(res));
		return list;
	}

	/**
	 * res.type must be non-null, because equalsIgnoreCase is called on it. The action payload is
	 * read either as a user or as a post, depending on that type.
	 */
	public static Notification getNotificationFromResponse(
			NotificationResponse res) {
		Notification n = new Notification();
		n.notification = res.body;
		n.displayedTime = Preferences.getTimeFromDate(res.date,
				res.currentTimeSpent);
		n.type = res.type;

		if (res.fromUsers != null)
			n.fromUsers = getUsersFromResponseList(res.fromUsers);

		// Only "invitationAccepted", in any letter case, reads the action as a user. Every other
		// type reads it as a post, so n.user and n.post are never both filled.
		if (n.type.equalsIgnoreCase("invitationAccepted")) {
			n.user = getUserFromNotificationResponse(res.action);
		} else {
			n.post = getPostFromNotificationResponse(res.action);
		}
		// When the response gives no fromUsers, one is derived: the accepted user for
		// "invitationAccepted", or the post's author for "tag". Every other type gets an empty
		// list.
		if (n.fromUsers == null) {
			n.fromUsers = new ArrayList<User>();
			if (n.type.equalsIgnoreCase("invitationAccepted"))
				n.fromUsers.add(n.user);
			else if (n.type.equalsIgnoreCase("tag"))
				n.fromUsers.add(n.post.user);
		}
		return n;
	}

	/**
	 * Copies only id, name and picture. Friend lists and flags keep their User defaults.
	 */
	public static User getUserFromNotificationResponse(
			NotificationActionResponse res) {
		User u = new User();
		u.userId = res.userId;
		u.name = res.name;
		u.picture = res.picture;
		return u;
	}

	/**
	 * Same field-by-field mapping as getPostFromResponse, read from a notification's action
	 * payload. The lists therefore follow the same rules: privateFriends is only set when present,
	 * and res.user must be non-null.
	 */
	public static Post getPostFromNotificationResponse(
			NotificationActionResponse res) {
		Post p = new Post();
		p.postId = res._id;
		p.status = res.status;
		p.visibility = res.visibility;
		p.feelState = res.feelState;
		p.feelKey = res.feelKey;
		p.displayedTime = Preferences
				.getTimeFromDate(res.postDate, res.currentTimeSpent);
		p.isFeedback = res.isFeedback;
		p.isCommentNotified = res.isCommentNotified;
		p.isFeedbackNotified = res.isFeedbackNotified;
		p.feedbackCount = res.feedbackCount;
		p.commentCount = res.commentsCount;
		p.location = new Place();
		p.location.locationName = res.locationName;
		p.location.latitude = res.latitude;
		p.location.longitude = res.longitude;

		p.withFriends = new ArrayList<User>();
		if (res.withFriends != null) {
			for (UserResponse friendRes : res.withFriends) {
				p.withFriends.add(Utils.getUserFromResponse(friendRes));
			}
		}

		p.feedBacks = new ArrayList<User>();
		if (res.feedBacks != null) {
			for (UserResponse friendRes : res.feedBacks) {
				p.feedBacks.add(Utils.getUserFromResponse(friendRes));
			}
		}

		if (res.privateFriends != null) {
			p.privateFriends = new ArrayList<User>();
			for (UserResponse friendRes : res.privateFriends) {
				p.privateFriends.add(Utils.getUserFromResponse(friendRes));
			}
		}

		p.comments = new ArrayList<Comment>();
		if (res.comments != null) {
			for (CommentResponse c : res.comments) {
				p.comments.add(Utils.getCommentFromReponse(c));
			}
		}

		p.user = Utils.getUserFromResponse(res.user);
		return p;
	}

	/**
	 * Parses a "yyyy-MM-dd" date such as "2020-03-07". Any failure is swallowed, including a null
	 * or badly formed string, and gives null, so callers must check for null.
	 */
	public static Date getCalendarDateFromString(String d) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = formatter.parse(d);
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * Returns the HTTP status when a Response exists and 0 otherwise. 0 is not a real HTTP status,
	 * so a missing response can be told apart from any server reply.
	 */
	public static int getErrorStatusFromResponse(Response res) {
		if (res != null)
			return res.getStatus();
		return 0;
	}

	/**
	 * tagFriends and locationName must be non-null. j counts how many of the two parts are
	 * present, so the " - " separator appears only when both are. Example: one friend and a
	 * location gives "<with> name - <near> place".
	 */
	public static String getExtraStatus(List<User> tagFriends,
			String locationName, Context context) {
		String label = "";
		String withFriends = "";
		String atLocation = "";
		String tiret = "";
		int j = 0;
		if (tagFriends.size() > 0) {
			withFriends = getTagFriendsString(context, tagFriends);
			j++;
		}
		// The literal "none", in any letter case, means no location. An empty string does not
		// match it and still produces the "near" part.
		if (!locationName.equalsIgnoreCase("none")) {
			atLocation = getTagLocationString(context, locationName);
			j++;
		}

		if (j == 2)
			tiret = " - ";

		label = withFriends + tiret + atLocation;
		return label;
	}

	/**
	 * One friend is named. Two or more are shown as a count, as in "<with> 3 <friends_visi>". An
	 * empty list gives "".
	 */
	public static String getTagFriendsString(Context context,
			List<User> tagFriends) {
		if (tagFriends.size() == 1)
			return context.getString(R.string.with) + " " + tagFriends.get(0).name;
		else if (tagFriends.size() > 1)
			return context.getString(R.string.with) + " " + tagFriends.size() + " " + context.getString(R.string.friends_visi);
		else
			return "";
	}

	public static String getTagLocationString(Context context, String locationName) {
		return context.getString(R.string.near) + " " + locationName;
	}

	/**
	 * Same rule as getTagFriendsString, but without the leading "with" string.
	 */
	public static String getTagFriendsStringNames(Context context,
			List<User> tagFriends) {
		if (tagFriends.size() == 1)
			return tagFriends.get(0).name;
		else if (tagFriends.size() > 1)
			return tagFriends.size() + " " + context.getString(R.string.friends_visi);
		else
			return "";
	}

	/**
	 * Returns locationName unchanged; context is not read.
	 */
	public static String getTagLocationStringNames(Context context,
			String locationName) {
		return locationName;
	}

	/**
	 * Same one, many or none rule as getTagFriendsString, with the private_with string as prefix.
	 */
	public static String getTagPrivateFriendsString(Context context,
			List<User> tagPrivateFriends) {
		if (tagPrivateFriends.size() == 1)
			return context.getString(R.string.private_with) + " " + tagPrivateFriends.get(0).name;
		else if (tagPrivateFriends.size() > 1)
			return context.getString(R.string.private_with) + " " + tagPrivateFriends.size() + " " + context.getString(R.string.friends_visi);
		else
			return "";
	}

	/**
	 * Compares ids without regard to letter case. Every user in the list needs a non-null userId,
	 * because the call is made on u.userId.
	 */
	public static boolean containsUserId(ArrayList<User> users, String userId) {
		for (User u : users) {
			if (u.userId.equalsIgnoreCase(userId))
				return true;
		}
		return false;
	}

	/**
	 * feelState 2 picks the happy set and 0 the sad set. Any other value, including 1, falls
	 * through to the neutral set. An unknown feelKey falls back to "happy", "sad" or "nothing"
	 * within its set. The braceless else chains bind correctly only because each inner chain ends
	 * with a plain else. Adding an inner branch without that final else would attach the next else
	 * to the wrong if.
	 */
	public static Item getItem(Context c, String feelKey, int feelState) {
		// HAPPY
		if (feelState == 2)
			if (feelKey.equalsIgnoreCase("free"))
				return new Item("free", c.getString(R.string.free), R.drawable.free7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else if (feelKey.equalsIgnoreCase("motivated"))
				return new Item("motivated", c.getString(R.string.motivated),
						R.drawable.motivated7, c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else if (feelKey.equalsIgnoreCase("loved"))
				return new Item("loved", c.getString(R.string.loved), R.drawable.loved7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else if (feelKey.equalsIgnoreCase("unique"))
				return new Item("unique", c.getString(R.string.unique), R.drawable.unique7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else if (feelKey.equalsIgnoreCase("excited"))
				return new Item("excited", c.getString(R.string.excited), R.drawable.excited7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else if (feelKey.equalsIgnoreCase("peacefull"))
				return new Item("peacefull", c.getString(R.string.peaceful), R.drawable.peacefull7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else if (feelKey.equalsIgnoreCase("wonderful"))
				return new Item("wonderful", c.getString(R.string.wonderful), R.drawable.wonderfull7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else if (feelKey.equalsIgnoreCase("proud"))
				return new Item("proud", c.getString(R.string.proud), R.drawable.proud7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			else
				return new Item("happy", c.getString(R.string.happy), R.drawable.happy7,
						c.getString(R.string.happy_for_you),
						R.drawable.feel_happy_disabled, R.drawable.feel_happy_enabled);
			// SAD
		else if (feelState == 0)
			if (feelKey.equalsIgnoreCase("bored"))
				return new Item("bored", c.getString(R.string.bored), R.drawable.bored7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else if (feelKey.equalsIgnoreCase("lonely"))
				return new Item("lonely", c.getString(R.string.lonely), R.drawable.lonely7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else if (feelKey.equalsIgnoreCase("sick"))
				return new Item("sick", c.getString(R.string.sick), R.drawable.sick7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else if (feelKey.equalsIgnoreCase("disappointed"))
				return new Item("disappointed", c.getString(R.string.disappointed),
						R.drawable.disappointed7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else if (feelKey.equalsIgnoreCase("heartbroken"))
				return new Item("heartbroken", c.getString(R.string.heartbroken),
						R.drawable.heartbroken7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else if (feelKey.equalsIgnoreCase("stressed"))
				return new Item("stressed", c.getString(R.string.stressed), R.drawable.stressed7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else if (feelKey.equalsIgnoreCase("scared"))
				return new Item("scared", c.getString(R.string.scared), R.drawable.scared7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else if (feelKey.equalsIgnoreCase("angry"))
				return new Item("angry", c.getString(R.string.angry), R.drawable.angry7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			else
				return new Item("sad", c.getString(R.string.sad), R.drawable.sad7,
						c.getString(R.string.sorry_for_you),
						R.drawable.feel_sorry_disabled, R.drawable.feel_sorry_enabled);
			// NORMAL
		else if (feelKey.equalsIgnoreCase("don't care"))
			return new Item("don't care", c.getString(R.string.dontcare), R.drawable.dontcare7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else if (feelKey.equalsIgnoreCase("ninja"))
			return new Item("ninja", c.getString(R.string.ninja), R.drawable.ninja7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else if (feelKey.equalsIgnoreCase("sleepy"))
			return new Item("sleepy", c.getString(R.string.sleepy), R.drawable.sleepy7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else if (feelKey.equalsIgnoreCase("random"))
			return new Item("random", c.getString(R.string.random), R.drawable.random7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else if (feelKey.equalsIgnoreCase("tired"))
			return new Item("tired", c.getString(R.string.tired), R.drawable.tired7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else if (feelKey.equalsIgnoreCase("surprised"))
			return new Item("surprised", c.getString(R.string.surprised),
					R.drawable.surprised7, c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else if (feelKey.equalsIgnoreCase("curious"))
			return new Item("curious", c.getString(R.string.curious), R.drawable.curious7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else if (feelKey.equalsIgnoreCase("confused"))
			return new Item("confused", c.getString(R.string.confused), R.drawable.confused7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
		else
			return new Item("nothing", c.getString(R.string.nothing), R.drawable.nothing7,
					c.getString(R.string.feel_the_same),
					R.drawable.feel_same_disabled, R.drawable.feel_same_enabled);
	}

	/**
	 * Builds the header line from the post's tagged friends and location name. Both must be
	 * non-null, as getExtraStatus requires.
	 */
	public static String getFeelHeaderCompletion(Context context, Post p) {
		return getExtraStatus(p.withFriends, p.location.locationName, context);
	}

	/**
	 * The text reads " <comments> " + " <label>" + " - " + " <feedbacks> " + " <feedbackMsg>".
	 * Each count is padded with a space on both sides, so its highlight shows as a small badge.
	 */
	public static Spannable getSpannableFeelFooter(Context context, Post p,
			Item i) {
		String s1 = " " + p.commentCount + " ";
		String s2 = " " + context.getString(R.string.comments);
		String s3 = " - ";
		String s4 = " " + p.feedbackCount + " ";
		String s5 = " " + i.feedbackMsg;
		String s0 = s1 + s2 + s3 + s4 + s5;

		Spannable s = new SpannableString(s0);
		// s1 is the prefix of s0, so indexOf(s1) is always 0 and the comment badge spans the first
		// s1.length() characters.
		if (p.isCommentNotified) {
			s.setSpan(new ForegroundColorSpan(Color.WHITE), s0.indexOf(s1),
					s0.indexOf(s1) + s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(
					new BackgroundColorSpan(context.getResources().getColor(
							R.color.notif_color)), s0.indexOf(s1), s0.indexOf(s1)
							+ s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (p.isFeedbackNotified) {
			// feedback count starts right after the comments part, even when both counts are equal
			int feedbackStart = (s1 + s2 + s3).length();
			s.setSpan(new ForegroundColorSpan(Color.WHITE), feedbackStart,
					feedbackStart + s4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(
					new BackgroundColorSpan(context.getResources().getColor(
							R.color.notif_color)), feedbackStart, feedbackStart
							+ s4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	/**
	 * p is read only when isHighlighted is false, so a highlighted call never dereferences it.
	 */
	public static Spannable getSpannableText(Context context, String text,
			boolean isHighlighted, Post p, boolean forFeedback) {
		Spannable s = new SpannableString(text);
		if (isHighlighted) {
			// Highlighting wraps the text in spaces, so the returned Spannable is two characters
			// longer than text.
			String s1 = " " + text + " ";
			s = new SpannableString(s1);
			s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(
					new BackgroundColorSpan(context.getResources().getColor(
							R.color.notif_color)), 0, s1.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// In the plain path the text first gets a transparent background and dark_gray_2
			// foreground. The branches below add a second foreground span over the whole text.
			s.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0,
					text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(
					new ForegroundColorSpan(context.getResources().getColor(
							R.color.dark_gray_2)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (forFeedback) {
				if (p.feedbackCount > 0) {
					// feelState 0, 1 and 2 select the sad, lightBlack and happy colours. Any other
					// state adds no span and keeps the base gray.
					if (p.feelState == 0)
						s.setSpan(
								new ForegroundColorSpan(context.getResources()
										.getColor(R.color.sad_color)), 0,
										text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					else if (p.feelState == 1)
						s.setSpan(
								new ForegroundColorSpan(context.getResources()
										.getColor(R.color.lightBlack)), 0,
										text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					else if (p.feelState == 2)
						s.setSpan(
								new ForegroundColorSpan(context.getResources()
										.getColor(R.color.happy_color)), 0,
										text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else
					s.setSpan(
							new ForegroundColorSpan(context.getResources()
									.getColor(R.color.dark_gray_2)), 0, text.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// The comment label is darkened only when there is at least one comment. A zero
				// count keeps it gray.
				if (p.commentCount > 0) {
					s.setSpan(
							new ForegroundColorSpan(context.getResources()
									.getColor(R.color.lightBlack)), 0,
									text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else
					s.setSpan(
							new ForegroundColorSpan(context.getResources()
									.getColor(R.color.dark_gray_2)), 0, text.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return s;
	}

	/**
	 * Refreshes counters and flags on target from source. The feedBacks assignment shares the same
	 * list object rather than copying it. Both notified flags are reset to false, whatever source
	 * holds.
	 */
	public static void initPostWithExtras(Post target, Post source) {
		target.commentCount = source.commentCount;
		target.feedbackCount = source.feedbackCount;
		target.feedBacks = source.feedBacks;
		target.isCommentNotified = false;
		target.isFeedbackNotified = false;
		target.isFeedback = source.isFeedback;
		target.visibility = source.visibility;
	}

	/**
	 * Same as initPostWithExtras, but target keeps its own feedBacks list.
	 */
	public static void initPostWithShortExtras(Post target, Post source) {
		target.commentCount = source.commentCount;
		target.feedbackCount = source.feedbackCount;
		target.isCommentNotified = false;
		target.isFeedbackNotified = false;
		target.isFeedback = source.isFeedback;
		target.visibility = source.visibility;
	}

	/**
	 * Gives the post fresh empty comment and feedback lists, replacing any it had.
	 */
	public static void initPostForNotification(Post p) {
		p.comments = new ArrayList<Comment>();
		p.feedBacks = new ArrayList<User>();
	}

	/**
	 * Copies only the identity fields; everything else on target is left as it was.
	 */
	public static void initUserForNotification(User target, User source) {
		target.userId = source.userId;
		target.picture = source.picture;
		target.name = source.name;
	}

	/**
	 * Returns the first post in list whose id matches, ignoring letter case, or null when none
	 * does. p.postId must be non-null.
	 */
	public static Post searchForPost(Post p, ArrayList<Post> list) {
		for (Post post : list) {
			if (p.postId.equalsIgnoreCase(post.postId)) {
				return post;
			}
		}
		return null;
	}

	/**
	 * Returns the first user in list whose id matches, ignoring letter case, or null when none
	 * does. u.userId must be non-null.
	 */
	public static User searchForUser(User u, ArrayList<User> list) {
		for (User user : list) {
			if (u.userId.equalsIgnoreCase(user.userId)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Copies the identity fields and derives one flag from source.status. The blocked branch sets
	 * isBlocked but leaves isInvited untouched, and null or "none" sets isInvited to false.
	 */
	public static void initUserWithShortExtras(User target, User source) {
		target.userId = source.userId;
		target.name = source.name;
		target.picture = source.picture;
		// Any non-null status other than "none" or "blocked", compared without regard to letter
		// case, counts as invited.
		if (source.status != null
				&& !source.status.equalsIgnoreCase("none")
				&& !source.status.equalsIgnoreCase("blocked")) {
			target.isInvited = true;
		} else if (source.status != null
				&& source.status.equalsIgnoreCase("blocked")) {
			target.isBlocked = true;
		} else {
			target.isInvited = false;
		}
	}

	/**
	 * Scales by 10^places, rounds to the nearest long and scales back. Example: round(3.14159, 2)
	 * gives 314.159, then 314, then 3.14. Math.round rounds halves toward positive infinity, so
	 * -0.125 at 2 places gives -0.12.
	 */
	public static double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	/**
	 * original must be non-null. Only the first character is upper-cased and the rest is kept as
	 * is, so "hELLO" becomes "HELLO".
	 */
	public static String capitalizeFirstLetter(String original) {
		if (original.length() == 0)
			return original;
		return original.substring(0, 1).toUpperCase() + original.substring(1);
	}

	/**
	 * The connected user and the stored device id are read before anything is removed. When a
	 * device id exists, it is unregistered with removeDevice for that user's id and a null
	 * callback.
	 */
	public static void clearSharedPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		User user = Preferences.getInstance().getConnectedUser();
		String device = prefs.getString("device", null);
		if (device != null) {
			LoginServiceImpl.removeDevice(user.userId, device, null);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("userId");
		editor.remove("password");
		editor.remove("visibility");
		editor.remove("notifications");
		editor.remove(ConstantValues.PREFERENCE_TWITTER_IS_LOGGED_IN);
		editor.remove(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN);
		editor.remove(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET);
		editor.remove("sharefb");
		editor.remove("sharetwitter");
		editor.remove("dailynotif");
		// Clearing the in-memory connected user makes checkEmptyMemory return true from this point
		// on. The removed keys are then written synchronously by commit.
		Preferences.getInstance().setConnectedUser(null);
		editor.commit();
	}

	/**
	 * Stores the id under "device", which clearSharedPreferences reads to unregister the device.
	 * apply writes it in the background.
	 */
	public static void registerDevice(Context context, String deviceId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("device", deviceId);
		editor.apply();
	}

	public static Set<String> addNotificationMessages(Context context, String msg) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Messages are kept as a string set, so adding a message already present leaves the set
		// unchanged. The returned set includes the new message.
		Set<String> notifs = prefs.getStringSet("notifications", null);
		// the set returned by SharedPreferences must not be modified, work on a copy
		notifs = notifs == null ? new HashSet<String>() : new HashSet<String>(notifs);

		SharedPreferences.Editor editor = prefs.edit();
		notifs.add(msg);
		editor.putStringSet("notifications", notifs);
		editor.apply();
		editor.commit();
		return notifs;
	}

	/**
	 * True when the Preferences singleton holds no connected user, for example right after
	 * clearSharedPreferences.
	 */
	public static boolean checkEmptyMemory() {
		return Preferences.getInstance().getConnectedUser() == null;
	}

	/**
	 * Drops the stored message set and cancels every status-bar notification this app has posted.
	 */
	public static void clearNotificationsMessages(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("notifications");
		editor.apply();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) context
				.getSystemService(ns);
		nMgr.cancelAll();
	}

	// ANALYTICS
	public static void sendScreen(Activity context, String screenName) {
		// context must be an Activity whose Application is FeelicApp. Otherwise the cast throws
		// ClassCastException.
		Tracker t = ((FeelicApp) context.getApplication()).getTracker();
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * The post visibility is sent as the event action, with no label.
	 */
	public static void sendPostEvent(Activity context, String eventCategory,
			String visibility) {
		Tracker t = ((FeelicApp) context.getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory(eventCategory)
				.setAction(visibility).setLabel(null).build());
	}

	/**
	 * Sends an event with the given category, action and label on the application's shared
	 * Tracker.
	 */
	public static void sendEvent(Activity context, String eventCategory,
			String action, String label) {
		Tracker t = ((FeelicApp) context.getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory(eventCategory)
				.setAction(action).setLabel(label).build());
	}

	/**
	 * Fonts are loaded from assets under "fonts/" plus fontName, such as "fonts/x.ttf". A failed
	 * load is logged, returns null and is not cached, so the next call tries again.
	 */
	public static Typeface getTypeface(Context c, String fontName) {
		synchronized (cache) {
			if (!cache.containsKey(fontName)) {
				try {
					Typeface t = Typeface.createFromAsset(c.getAssets(),
							"fonts/" + fontName);
					cache.put(fontName, t);
				} catch (Exception e) {
					Log.e("TAG", "Could not get typeface '" + fontName
							+ "' because " + e.getMessage());
					return null;
				}
			}
			return cache.get(fontName);
		}
	}
}

/*
 * Robolectric tests of HomeActivity started as the app starts it, from SplashActivity through
 * Scene.home. They cover the timeline, the notification badge and list, the side menu, the footer
 * tabs, push-notification extras, the rate prompt and the hand-over when no user is signed in.
 * annBobAndAComment builds the shared situation through the app's services: a friendship, which
 * gives ann an accepted-invitation notification, and bob's comment on her feel, which gives her a
 * second. Started activities are read off the activity shadows one at a time and in order. The
 * last test exercises NotificationListAdapter alone, to check how recycled rows and Picasso loads
 * interact.
 */
package com.selvoza.feelic.activities.home;

import static com.selvoza.feelic.activities.home.Scene.idle;
import static com.selvoza.feelic.activities.home.Scene.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;
import com.selvoza.feelic.*;
import com.selvoza.feelic.activities.home.activities.*;
import com.selvoza.feelic.activities.home.activities.about.AboutActivity;
import com.selvoza.feelic.activities.home.adapters.NotificationListAdapter;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.activities.profile.*;
import com.selvoza.feelic.core.entities.*;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;
import com.squareup.picasso.Picasso;
import java.io.*;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

	User ann, bob;
	String mine;

	/** Ann and Bob are friends (Ann gets "invitation accepted"), Bob comments on Ann's feel. */
	private void annBobAndAComment() {
		ann = Scene.user("ann", "female");
		bob = Scene.user("bob", "male");
		Scene.friends(ann, bob);
		// Ann's public feel, which the notification tests later open from her list.
		mine = Scene.feel(ann, "sad", 0, "rainy day", "public", "none");
		Scene.comment(bob, mine, "cheer up");
	}

	@Test
	public void homeOpensFromTheStartWithFeelsAndBadges() {
		annBobAndAComment();
		// Bob's newer friends-only feel must come first in ann's timeline, and her two
		// notifications must show as a badge of 2.
		Scene.feel(bob, "happy", 2, "sunny day", "friends", "none");
		HomeActivity home = Scene.home(ann);
		await(() -> Scene.feeline(home).getPosts().size() == 2);
		assertEquals("sunny day", Scene.feeline(home).getPosts().get(0).status);
		TextView badge = home.findViewById(R.id.notification_main_badge);
		await(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void theMenuOpensProfileSettingsInviteAndAbout() {
		User ann = Scene.user("ann", "female");
		HomeActivity home = Scene.home(ann);
		ListView menu = home.findViewById(R.id.menu_list_view);
		// The menu list starts hidden and appears after the menu button is clicked.
		assertFalse(menu.isShown());
		home.findViewById(R.id.home_menu_button).performClick();
		assertTrue(menu.isShown());

		// Row 0 is the header and opens ann's own profile; row 2 opens a profile, row 3 settings,
		// row 4 a wrapper intent carrying the invite share text, and row 5 About.
		menu.getAdapter().getView(0, null, menu).performClick(); // the header
		assertEquals(ann.userId, ((User) started(home, ProfileActivity.class).getSerializableExtra("user")).userId);
		row(menu, 2).performClick();
		started(home, ProfileActivity.class);
		row(menu, 3).performClick();
		// Settings is started for a result with request code 3; started then checks its class.
		assertEquals(3, shadowOf(home).getNextStartedActivityForResult().requestCode);
		started(home, SettingsActivity.class);
		row(menu, 4).performClick();
		Intent invite = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(home.getString(R.string.invite_default_msg), invite.getStringExtra(Intent.EXTRA_TEXT));
		row(menu, 5).performClick();
		started(home, AboutActivity.class);
	}

	private static View row(ListView menu, int position) {
		// Returns the row's menu_home_layout, which is the view the test clicks.
		return menu.getAdapter().getView(position, null, menu).findViewById(R.id.menu_home_layout);
	}

	@Test
	public void eachFooterTabShowsItsFragment() {
		HomeActivity home = Scene.home(Scene.user("ann", "female"));
		// Tabs and fragment tags pair by index; after each click only the fragment with the
		// matching tag may be visible, the post button shows only on feelings (index 4), and the
		// invite button only on friends (index 0).
		int[] tabs = {R.id.friends_layout, R.id.quotes_layout, R.id.feelmeter_layout, R.id.feelmap_layout, R.id.feelings_layout};
		String[] tags = {"friends", "quotes", "feelmeter", "feelmap", "feelings"};
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			// Fragment transactions run on the main looper, so it is idled before visibility is
			// checked.
			idle();
			for (Fragment f : home.getSupportFragmentManager().getFragments())
				if (f.getTag() != null) assertEquals(f.getTag().equals(tags[i]), f.isVisible());
			assertEquals(i == 4, home.findViewById(R.id.home_post_button).getVisibility() == View.VISIBLE);
			assertEquals(i == 0, home.findViewById(R.id.home_invite_button).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void theNotificationListOpensAFeelOrAProfileAndClears() {
		annBobAndAComment();
		HomeActivity home = Scene.home(ann);
		home.findViewById(R.id.title_header_layout).performClick();
		// Opening the list hides the badge right away; the list fills only once the server
		// answers.
		assertEquals(View.GONE, home.findViewById(R.id.notification_main_badge).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.post_list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// Rows are newest first: the comment opens the feel detail with request code 2, and the
		// accepted invitation opens bob's profile with request code 3.
		shadowOf(list).performItemClick(0); // the newest: Bob's comment
		assertEquals(mine, Scene.openedFeel(home));
		shadowOf(list).performItemClick(1); // Bob accepted the invitation
		IntentForResult profile = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(3, profile.requestCode);
		assertEquals(bob.userId, ((User) profile.intent.getSerializableExtra("user")).userId);

		// The trash empties both the list and the server-side count, which is read back through
		// the app's own service.
		dialog.findViewById(R.id.notification_trash).performClick();
		await(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, Scene.<CustomResponse>done(x -> UserServiceImpl.getAllNotificationsCount(ann.userId, ann.password, x)).result.globalCount);
	}

	@Test
	public void aUserWithoutGenderIsAskedToEditTheProfile() {
		// A user with no gender gets a prompt on Home, and its positive button starts
		// EditProfileActivity.
		HomeActivity home = Scene.home(Scene.user("cyd", null));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.update_gender_msg), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		started(home, EditProfileActivity.class);
	}

	@Test
	public void pushExtrasOpenTheFeelOrTheProfileTheyTellOf() {
		annBobAndAComment();
		// Extras given to Splash reach Home; a comment notification opens its feel with request
		// code 2, and afterwards Home's intent no longer carries notifType.
		HomeActivity home = Scene.home(ann, new Intent().putExtra("notifType", "comment").putExtra("notifAction", mine));
		// the splash's start of Home is in the list too, beneath the detail once that is started
		await(() -> shadowOf(home).peekNextStartedActivityForResult() != null && shadowOf(home).peekNextStartedActivityForResult().requestCode == 2);
		assertEquals(mine, Scene.openedFeel(home));
		assertNull(home.getIntent().getStringExtra("notifType"));
		while (shadowOf(home).getNextStartedActivity() != null) ; // the started list is shared

		// An accepted-invitation notification carries a user id and opens that user's profile.
		HomeActivity home2 = Scene.home(ann, new Intent().putExtra("notifType", "invitationAccepted").putExtra("notifAction", bob.userId));
		await(() -> shadowOf(home2).peekNextStartedActivity() != null);
		assertEquals("Bob", ((User) started(home2, ProfileActivity.class).getSerializableExtra("user")).name);
	}

	@Test
	public void theRateDialogComesAfterEnoughUseAndOpensTheStore() {
		// With these stored counters, the rate prompt shows within ten seconds of main-looper
		// time, and its positive button starts an ACTION_VIEW intent.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("first_enter", 4).putInt("first_post", 2).apply();
		HomeActivity home = Scene.home(Scene.user("ann", "female"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.rate_dialog_msg), shadowOf(rate).getMessage().toString());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void withNoUserHomeHandsOverToTheSplashAndCloses() {
		// With no connected user, Home finishes at once and starts SplashActivity, even when push
		// extras are present.
		Preferences.getInstance().setConnectedUser(null);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra("notifType", "comment").putExtra("notifAction", "feel1")).setup().get();
		assertTrue(home.isFinishing());
		started(home, SplashActivity.class);
	}

	@Test
	public void aSocketEventBeforeTheFeelingsTabWasShownIsHarmless() {
		// Home opens on the quotes tab, so the feelings fragment does not exist yet; a socket
		// event arriving with the notification flag set must not create it or fail.
		Preferences.setNotifFlag(RuntimeEnvironment.getApplication(), true);
		HomeActivity home = Scene.home(Scene.user("ann", "female")); // opens on the quotes tab
		home.didReceiveEvent(null);
		idle();
		assertNull(Scene.feeline(home));
	}

	@Test
	public void aRecycledNotificationRowLosesTheEarlierSendersPicture() throws IOException {
		// An 8 by 8 PNG in a temp file gives Picasso a real image to load.
		File photo = File.createTempFile("bob", ".png");
		try (OutputStream out = new FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<Notification> list = new ArrayList<>();
		// Two comment notifications: the first sender's picture is the file's URI, and the second
		// sender has an empty picture.
		for (String picture : new String[] { android.net.Uri.fromFile(photo).toString(), "" }) {
			Notification n = new Notification();
			n.type = "comment";
			n.fromUsers = new ArrayList<>();
			n.fromUsers.add(new User());
			n.fromUsers.get(0).picture = picture;
			list.add(n);
		}
		NotificationListAdapter adapter = new NotificationListAdapter(RuntimeEnvironment.getApplication(), 0, list);
		// Row 0 starts loading the photo; reusing that view for row 1 must switch it to the
		// default picture, and no late load may overwrite that.
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		adapter.getView(1, row, null); // scrolled: the row now shows the sender without a picture
		ImageView other = new ImageView(RuntimeEnvironment.getApplication());
		// Loading the same file with the same transform into another view marks when the first
		// request would have finished; once it has, and the looper has run on, the recycled row
		// must still hold the default rounded picture.
		Picasso.with(RuntimeEnvironment.getApplication()).load(photo).transform(new CircleTransform()).into(other); // the same request
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso batches its answers
			return other.getDrawable() != null;
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ImageView picture = row.findViewById(R.id.user_picture);
		assertEquals(R.drawable.default_picture_rounded, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}
}

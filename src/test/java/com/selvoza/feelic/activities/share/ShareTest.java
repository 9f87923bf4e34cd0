/*
 * Drives the share flow end to end. Each test starts on Ann's Home with the share dialog open,
 * picks a visibility row, saves to start ShareActivity, posts, and then checks what reached
 * StandInBackend or FacebookStandIn. A screen started for a result is built from its intent after
 * a parcel round trip (next and delivered). Its result is handed back with answer, so that call
 * must come only after the screen has set its result. Posted feels are awaited by count, so within
 * a test they are numbered 1, 2, … in the order they were posted.
 */
package com.selvoza.feelic.activities.share;

import static com.selvoza.feelic.activities.home.Scene.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import com.facebook.FacebookStandIn;
import com.selvoza.feelic.*;
import com.selvoza.feelic.activities.home.Scene;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.share.activities.*;
import com.selvoza.feelic.activities.share.utils.Item;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.twitter.TwitterWebviewActivity;
import com.selvoza.feelic.database.managers.QuoteManager;
import java.net.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

	/**
	 * Set in setup; dialog always holds the most recent dialog, and every openDialog call replaces
	 * it.
	 */
	User ann, bob;
	HomeActivity home;
	Dialog dialog;

	/** Ann, her friend Bob and a stranger; Ann taps the post button on Home. */
	@Before
	public void shareDialogFromHome() {
		// Resets FacebookStandIn so an account set in one test, as the Facebook test does, does
		// not carry into the next.
		FacebookStandIn.reset();
		ann = Scene.user("ann", "female");
		bob = Scene.user("bob", "male");
		Scene.friends(ann, bob);
		// Cyd exists but is not Ann's friend, so friend lists must show Bob alone; tag relies on
		// that by waiting for exactly one row.
		Scene.user("cyd", "male");
		home = Scene.home(ann);
		openDialog(R.id.home_post_button, home);
	}

	private void openDialog(int button, Activity from) {
		from.findViewById(button).performClick();
		dialog = ShadowAlertDialog.getLatestDialog();
	}

	private void choose(int row) {
		ListView list = dialog.findViewById(R.id.list_view);
		// The visibility choices are child views of the adapter's single item, so only row 0 is
		// built and the wanted one is found inside it by id.
		list.getAdapter().getView(0, null, list).findViewById(row).performClick();
	}

	/** Save in the dialog, and the share screen it opens for Home. */
	private ShareActivity save() {
		dialog.findViewById(R.id.share_visi_save).performClick();
		return next(home, ShareActivity.class);
	}

	/** The screen started for a result, as Android starts it. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
		// Checking the started class first makes a wrong navigation fail here rather than later as
		// a cast error.
		assertEquals(type.getName(), i.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, delivered(i.intent)).setup().get();
	}

	/** Through a parcel as Android does, so the extras are copies. */
	private static Intent delivered(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		// Rewinding to position 0 is needed before reading; otherwise createFromParcel would start
		// reading at the end of what was just written.
		return Intent.CREATOR.createFromParcel(p);
	}

	private static void answer(Activity to, Activity from) {
		// Delivers the finished screen's result code and data to the waiting screen's
		// onActivityResult, as Android does after a finish.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static void post(ShareActivity share, String text) {
		((EditText) share.findViewById(R.id.status_text)).setText(text);
		share.findViewById(R.id.post_button).performClick();
	}

	private static Map<String, Object> feel(int count) {
		// count is 1-based: feel(2) waits for two posts and returns the second one.
		await(() -> StandInBackend.posts().size() == count);
		return StandInBackend.posts().get(count - 1);
	}

	private static void smiley(ShareActivity share, String key) {
		// Every smiley page is searched and every item whose key matches is clicked; each fragment
		// must already have its view.
		for (Fragment f : share.getSupportFragmentManager().getFragments()) {
			GridView g = f.getView().findViewById(R.id.gridview);
			for (int i = 0; i < g.getCount(); i++)
				if (((Item) g.getAdapter().getItem(i)).key.equals(key)) g.getAdapter().getView(i, null, g).performClick();
		}
	}

	/** Opens the friends to tag, ticks the first (Bob) when asked, and answers Done. */
	private static void tag(ShareActivity share, boolean tickBob) {
		share.findViewById(R.id.tag_friend_btn).performClick();
		AddTagFriendsActivity tag = next(share, AddTagFriendsActivity.class);
		ListView friends = tag.findViewById(R.id.list_view);
		await(() -> friends.getAdapter().getCount() == 1);
		// Row 0 is Bob because he is the only friend; leaving it unticked still exercises the Done
		// path.
		if (tickBob) friends.getAdapter().getView(0, null, friends).performClick();
		tag.findViewById(R.id.done_button).performClick();
		answer(share, tag);
	}

	@Test
	public void aPublicFeelGoesOutWithItsSmileyTextTaggedFriendPlaceAndLocation() {
		// Grants the location permission and simulates a GPS fix at latitude 36.8, so the share
		// screen can read a position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(36.8);
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		choose(R.id.share_public_row);
		ShareActivity share = save();
		// Runs the main looper one second ahead so delayed location work can run, then waits until
		// the first backend user, Ann, holds that latitude.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> Double.valueOf(36.8).equals(StandInBackend.users().get(0).get("latitude")));
		smiley(share, "tired");
		tag(share, true);

		share.findViewById(R.id.tag_location_btn).performClick();
		AddTagLocationActivity place = next(share, AddTagLocationActivity.class);
		WebView web = place.findViewById(R.id.webview);
		// Feeds the webview client a URL whose fragment lists two places as [place]name;lat;lon,
		// which fills the list with Cafe at 0 and Park at 1.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank#[place]Cafe;36.8;10.2[place]Park;36.9;10.3");
		ListView places = place.findViewById(R.id.list_view);
		assertEquals(2, places.getCount());
		shadowOf(places).performItemClick(1);
		answer(share, place);
		assertTrue(((TextView) share.findViewById(R.id.status_text_extra)).getText().toString().contains("Park"));

		post(share, "long day");
		Map<String, Object> feel = feel(1);
		// "tired" is sent with feelState 1, and withFriends holds only Bob's id from the tag step.
		assertEquals(Arrays.asList("tired", 1, "long day", "public", "Park", Arrays.asList(bob.userId)), Arrays.asList(feel.get("feelKey"),
				feel.get("feelState"), feel.get("status"), feel.get("visibility"), feel.get("locationName"), feel.get("withFriends")));
		// Waits for the share screen to finish so its result is set before Home receives it and
		// adds the post to its timeline.
		await(share::isFinishing);
		answer(home, share);
		await(() -> Scene.feeline(home).getPosts().size() == 1);
	}

	@Test
	public void blankTextIsRefused() {
		ShareActivity share = save();
		// Three spaces count as empty: a toast is shown, the screen stays open and nothing is
		// posted.
		post(share, "   ");
		assertEquals(home.getString(R.string.please_say_somthing), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		assertEquals(0, StandInBackend.posts().size());
	}

	@Test
	public void aShareScreenRebuiltByTheSystemStillPostsItsSmiley() {
		dialog.findViewById(R.id.share_visi_save).performClick();
		Intent i = delivered(shadowOf(home).getNextStartedActivityForResult().intent);
		// recreate destroys and rebuilds the screen as the system does, and the smiley picked
		// afterwards must still be sent.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, i).setup().recreate().get(); // e.g. turned
		smiley(share, "tired");
		post(share, "turned");
		assertEquals("tired", feel(1).get("feelKey"));
		await(share::isFinishing);
	}

	@Test
	public void friendsTaggedInAnEarlierFeelAreNotTaggedAgain() {
		ShareActivity share = save();
		tag(share, true);
		post(share, "with Bob");
		feel(1);
		openDialog(R.id.home_post_button, home);
		ShareActivity again = save();
		// The second share opens the tag list but ticks nothing, so Bob, tagged in the first feel,
		// must not be carried over.
		tag(again, false);
		post(again, "alone");
		assertEquals(Arrays.asList(), feel(2).get("withFriends"));
	}

	@Test
	public void aPrivateFeelGoesOnlyToTheFriendsFoundAndTicked() {
		choose(R.id.share_private_row);
		ListView list = dialog.findViewById(R.id.list_view);
		await(() -> list.getAdapter().getCount() == 2); // the rows' header + Bob
		SearchView search = dialog.findViewById(R.id.search_view);
		// "zed" matches no friend, leaving only the header row; the query is cleared before "bo"
		// so that Bob's row comes back at position 1.
		search.setQuery("zed", false);
		await(() -> list.getAdapter().getCount() == 1);
		search.setQuery("", false);
		search.setQuery("bo", false);
		await(() -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).performClick();
		ShareActivity share = save();
		assertTrue(((TextView) share.findViewById(R.id.visibilityText)).getText().toString().contains("Bob"));
		post(share, "just you");
		assertEquals("private", feel(1).get("visibility"));
		assertEquals(Arrays.asList(bob.userId), feel(1).get("privateFriends"));
	}

	@Test
	public void withFacebookOnAPublicFeelGoesToTheFeedAndAnyShareCloses() {
		FacebookStandIn.setAccount("fb1", "Ann", "female", null, null);
		ShareActivity share = save();
		share.findViewById(R.id.active_facebook_btn).performClick();
		smiley(share, "wonderful");
		post(share, "great news");
		await(() -> FacebookStandIn.getFeedPosts().size() == 1);
		// The feed entry's name is the "feeling" string plus " Wonderful - " plus the text, and
		// its picture ends in the wonderful smiley's file.
		assertEquals(home.getString(R.string.feeling) + " Wonderful - great news", FacebookStandIn.getFeedPosts().get(0).getString("name"));
		assertTrue(FacebookStandIn.getFeedPosts().get(0).getString("picture").endsWith("/smiley/wonderful7.png"));
		assertTrue(share.isFinishing());

		openDialog(R.id.home_post_button, home); // Facebook stays on, hidden for "only me"
		choose(R.id.share_onlyme_row);
		ShareActivity onlyMe = save();
		// For "only me" the Facebook controls are hidden, while the setting itself stays on.
		assertEquals(View.INVISIBLE, onlyMe.findViewById(R.id.share_fb_layout).getVisibility());
		post(onlyMe, "just me");
		assertEquals("me", feel(2).get("visibility"));
		await(onlyMe::isFinishing);

		FacebookStandIn.reset(); // no account: the sign-in is cancelled
		openDialog(R.id.home_post_button, home);
		choose(R.id.share_friends_row);
		ShareActivity cancelled = save();
		post(cancelled, "friends only");
		await(cancelled::isFinishing);
		// With no account the sign-in is cancelled: the share still closes, but nothing reaches
		// the feed.
		assertEquals(0, FacebookStandIn.getFeedPosts().size());
	}

	@Test
	public void withTwitterOnTheSignInRunsAndTheStatusIsTweeted() throws Exception {
		ShareActivity share = save();
		share.findViewById(R.id.active_twitter_btn).performClick();
		TwitterWebviewActivity twitter = next(share, TwitterWebviewActivity.class);
		WebView web = twitter.findViewById(R.id.webview);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Opens the page the webview loaded without following redirects, so the callback URL in
		// its Location header can be handed to the webview client, as a browser would.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		answer(share, twitter);
		// The sign-in counts as done once the default-share-on-Twitter preference becomes true.
		await(() -> Preferences.getInstance().getDefaultShareOnTwitter(share));

		post(share, "good day");
		await(() -> StandInBackend.twitterStatuses().size() == 1);
		// With no smiley chosen, the tweet names Happy and ends with " via @sampleapp".
		assertEquals(home.getString(R.string.feeling) + " Happy - good day via @sampleapp", StandInBackend.twitterStatuses().get(0));
	}

	@Test
	public void aQuoteIsSharedAsTheFeelText() {
		// Waits for the quotes to load, opens one, and shares it from the quote's own share
		// button.
		await(() -> QuoteManager.getInstance(home).getQuotes().size() > 0);
		home.findViewById(R.id.quotes_layout).performClick();
		idle();
		openDialog(R.id.quotes_share_button, home);
		ShareActivity share = save();
		EditText text = share.findViewById(R.id.status_text);
		// The quote fills the text field, the field is disabled, and its text is what gets posted.
		assertFalse(text.isEnabled());
		share.findViewById(R.id.post_button).performClick();
		assertEquals(text.getText().toString(), feel(1).get("status"));
		await(() -> home.getString(R.string.quotes_share_msg).equals(ShadowToast.getTextOfLatestToast()));
	}
}

/*
 * Robolectric tests of the feel detail screen, reached the way a user reaches it. An item click on
 * HomeActivity's timeline starts FeelDetailActivity, and that started intent builds the detail
 * through an ActivityController, kept so tests can recreate or stop the same activity. The @Before
 * method fills StandInBackend through the app's own services: ann's happy feel tagging bob at
 * Park, plus one comment and one feedback from bob. Tests compare what the screen shows with what
 * the backend stores after each action. Dialogs, popup menus and the clipboard are read through
 * Robolectric shadows; local display changes are asserted at once and server changes are awaited.
 */
package com.selvoza.feelic.activities.feeldetail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.*;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selvoza.feelic.*;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.Scene;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.*;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class FeelDetailActivityTest extends AppTest {

	User ann, bob;
	String feel;
	/**
	 * Held so a test can recreate, pause, save and stop the very detail it opened.
	 */
	ActivityController<FeelDetailActivity> controller;
	FeelDetailActivity detail;
	ListView comments;

	@Before
	public void annsFeelWithBob() {
		ann = Scene.user("ann", "female");
		bob = Scene.user("bob", "male");
		Scene.friends(ann, bob);
		// Scene.feel places every feel at latitude 36.8, which is why the place marker reads "Park
		// 36.8".
		feel = Scene.feel(ann, "happy", 2, "picnic", "friends", "Park", bob);
		Scene.comment(bob, feel, "lovely");
		// Bob's feedback is why the detail starts with a feedback count of 1.
		Scene.<String>done(x -> PostServiceImpl.sendFeedback(bob.userId, bob.password, feel, x));
	}

	/** Opens the feel from the viewer's timeline. */
	private void open(User viewer) {
		HomeActivity home = Scene.home(viewer);
		// Waits until the timeline holds every backend post, so the click lands on a loaded list.
		await(() -> Scene.feeline(home).getPosts().size() == StandInBackend.posts().size());
		ListView list = Scene.feeline(home).getView().findViewById(R.id.list_view);
		// Position 1 is taken as the newest feel; in the visibility test it is the private feel
		// posted just before.
		shadowOf(list).performItemClick(1);
		// The detail is started for a result, and its intent is taken from the home shadow to
		// build the activity, since Robolectric does not launch a started activity itself.
		controller = Robolectric.buildActivity(FeelDetailActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup();
		detail = controller.get();
		comments = detail.findViewById(R.id.list_view);
		// The detail is ready once its progress bar is hidden.
		await(() -> !detail.findViewById(R.id.progress_bar).isShown());
	}

	private static List<?> server(String field) {
		// Reads a list field, such as comments or feedbacks, of the first backend post, which is
		// the feel made in set-up.
		return (List<?>) StandInBackend.posts().get(0).get(field);
	}

	/** The users list of the dialog just opened. */
	private static ListView users() {
		return ShadowAlertDialog.getLatestDialog().findViewById(R.id.post_list);
	}

	private String text(int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private void comment(String body) {
		((EditText) detail.findViewById(R.id.feel_detail_comment_input)).setText(body);
		detail.findViewById(R.id.feel_detail_comment_btn).performClick();
	}

	@Test
	public void theDetailShowsTheFeelAndTakesAComment() {
		open(ann);
		assertEquals("Ann", text(R.id.feel_detail_user_name));
		// The header joins the feel word, the tagged friend and the place with localized linking
		// words; bob's name and Park become the clickable spans used below.
		assertEquals(String.format("%s %s Bob %s Park", detail.getString(R.string.happy), detail.getString(R.string.with), detail.getString(R.string.near)), text(R.id.feel_header));
		assertEquals("picnic", text(R.id.feel_status));
		// Feel key happy with state 2 is expected to show drawable happy7.
		assertEquals(R.drawable.happy7, shadowOf(((ImageView) detail.findViewById(R.id.feel_smiley)).getDrawable()).getCreatedFromResId());
		assertEquals("1", text(R.id.feel_feedback_count));

		comment("thanks");
		// The comment count rises to 2 at once, before the server has the comment; the backend
		// list is then awaited.
		assertEquals("2", text(R.id.feel_comment_count));
		await(() -> server("comments").size() == 2);
	}

	@Test
	public void theTaggedFriendsThePlaceAndWhoGaveFeedbackOpen() {
		open(ann);
		TextView header = detail.findViewById(R.id.feel_header);
		// The header's clickable spans come in order: first the tagged friends, then the place.
		ClickableSpan[] spans = ((Spanned) header.getText()).getSpans(0, header.length(), ClickableSpan.class);
		spans[0].onClick(header);
		assertEquals("Bob", ((User) users().getAdapter().getItem(0)).name);

		spans[1].onClick(header);
		assertEquals("Park 36.8", placeOnTheMap());

		// Clicking the feedback area adds ann's feedback to bob's, so the count becomes 2 locally
		// and later on the server.
		detail.findViewById(R.id.feel_feedback_layout).performClick();
		assertEquals("2", text(R.id.feel_feedback_count));
		await(() -> server("feedbacks").size() == 2);
		// The count area opens a users dialog, which fills asynchronously with both givers.
		detail.findViewById(R.id.feeldetail_feedback_count_layout).performClick();
		ListView gave = users();
		await(() -> gave.getAdapter().getCount() == 2);
	}

	private void showPlace() {
		// Opens the place dialog through the header's second span, then idles the main looper so
		// its fragment is added.
		TextView header = detail.findViewById(R.id.feel_header);
		((Spanned) header.getText()).getSpans(0, header.length(), ClickableSpan.class)[1].onClick(header);
		Scene.idle();
	}

	/** The marker of the place dialog, once its map is shown. */
	private String placeOnTheMap() {
		// Five seconds of main-looper time let the dialog's map load before its first marker is
		// read; the result joins title and latitude.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Fragment location = detail.getSupportFragmentManager().findFragmentByTag("location");
		Marker marker = ((SupportMapFragment) location.getChildFragmentManager().getFragments().get(0)).getMap().getMarkers().get(0);
		return marker.getTitle() + " " + marker.getPosition().latitude;
	}

	@Test
	public void thePlaceDialogClosedAtOnceTurnedWithTheScreenOrLeft() {
		open(ann);
		showPlace();
		((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("location")).dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		showPlace();
		assertEquals("Park 36.8", placeOnTheMap());
		detail = controller.recreate().get();
		controller.pause().saveInstanceState(new Bundle()).stop(); // and the app is left at once
		assertEquals("Park 36.8", placeOnTheMap());
	}

	@Test
	public void anUnsentCommentCanBeResentAndACommentCopied() {
		open(bob);
		// With the feel visible to its owner only, bob's comment is refused and shown as not sent
		// at position 2; restoring friends visibility lets the resend succeed.
		visibility("me");
		comment("see you");
		await(() -> ((Comment) comments.getAdapter().getItem(2)).notSent);
		visibility("friends");

		row(2).findViewById(R.id.comment_main_layout).performLongClick();
		// In the long-click menu, item 1 resends a comment and item 0 copies its text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(() -> server("comments").equals(Arrays.asList("lovely", "see you")));

		row(1).findViewById(R.id.comment_main_layout).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("lovely", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	private void visibility(String v) {
		// Changes visibility as ann, the owner, straight through the service rather than through
		// the screen.
		Scene.<String>done(x -> PostServiceImpl.editPostVisibility(ann.userId, ann.password, feel, v, x));
	}

	private View row(int position) {
		// Builds the row view straight from the adapter instead of looking it up in the list.
		return comments.getAdapter().getView(position, null, comments);
	}

	private void chooseVisibility(int item) {
		// Opens the header menu, fires its change-visibility item through the shadow's listener,
		// and picks the given item in the dialog that follows.
		detail.findViewById(R.id.feel_header_more_options).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.change_visibility_feel));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void aVisibilityTheServerRefusesIsUndone() {
		open(ann);
		// The post is deleted without the screen knowing, so the server refuses the change and the
		// label must return to friends.
		Scene.<String>done(x -> PostServiceImpl.deletePost(ann.userId, ann.password, feel, x)); // from another device
		chooseVisibility(2);
		await(() -> text(R.id.visibilityText).equals(detail.getString(R.string.friends_visi)));
	}

	@Test
	public void theOwnerChangesTheVisibilityAndSeesThePrivateRecipients() {
		open(ann);
		chooseVisibility(2);
		// The label switches to only-me at once, and the backend value "me" is awaited.
		assertEquals(detail.getString(R.string.onlyme_visi), text(R.id.visibilityText));
		await(() -> "me".equals(StandInBackend.posts().get(0).get("visibility")));

		Scene.feel(ann, "sad", 0, "secret", "private", "none", bob);
		open(ann); // the newest, private feel
		// For a private feel the label ends with the recipients' names, tapping it lists them, and
		// the owner's menu offers no visibility change.
		assertTrue(text(R.id.visibilityText).endsWith("Bob"));
		detail.findViewById(R.id.visibility_layout).performClick();
		assertEquals("Bob", ((User) users().getAdapter().getItem(0)).name);
		detail.findViewById(R.id.feel_header_more_options).performClick();
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.change_visibility_feel));
	}
}

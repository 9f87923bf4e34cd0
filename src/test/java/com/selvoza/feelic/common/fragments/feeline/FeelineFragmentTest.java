/*
 * Tests the Home timeline fragment against StandInBackend. It covers which feels appear and in
 * what order, opening a feel or its author, paging and pull-to-refresh, hashtag search, the
 * feedback toggle and deleting a feel from its detail screen. homeOf waits for the expected number
 * of posts and then idles the looper so rows are laid out. Row 0 of the list is always the search
 * header, so post index i sits at list position i + 1, and row scrolls to it before reading.
 */
package com.selvoza.feelic.common.fragments.feeline;

import static com.selvoza.feelic.activities.home.Scene.idle;
import static com.selvoza.feelic.activities.home.Scene.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.*;
import com.selvoza.feelic.*;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.Scene;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.common.fragments.feeline.classes.FeelineFragment;
import com.selvoza.feelic.core.entities.*;
import com.selvoza.feelic.core.preferences.Utils;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class FeelineFragmentTest extends AppTest {

	User ann, bob;
	HomeActivity home;
	FeelineFragment feeline;
	ListView list;

	private void homeOf(User u, int feels) {
		home = Scene.home(u);
		feeline = Scene.feeline(home);
		list = feeline.getView().findViewById(R.id.list_view);
		// Waiting on the post count first means the list is complete before any row is read.
		await(() -> feeline.getPosts().size() == feels);
		idle();
	}

	private void annAndBob() {
		ann = Scene.user("ann", "female");
		bob = Scene.user("bob", "male");
		Scene.friends(ann, bob);
	}

	/** The row of the post at this index (the search header is row 0). */
	private View row(int index) {
		// The ListView holds only visible children, so the post is scrolled into view and its
		// child found relative to the first visible position; for example, index 19 with first
		// visible 15 gives child 5.
		list.setSelection(index + 1);
		idle();
		return list.getChildAt(index + 1 - list.getFirstVisiblePosition());
	}

	private String text(int index, int id) {
		return ((TextView) row(index).findViewById(id)).getText().toString();
	}

	@Test
	public void theTimelineShowsOwnAndFriendsFeelsAndOpensAFeelOrItsAuthor() {
		annAndBob();
		User cyd = Scene.user("cyd", "male");
		Scene.feel(ann, "sad", 0, "rainy day", "me", "none");
		Scene.feel(cyd, "happy", 2, "not a friend", "public", "none");
		String bobs = Scene.feel(bob, "happy", 2, "sunny day", "friends", "none");
		homeOf(ann, 2);

		// Newest first: Bob's later feel is row 0 and Ann's "me" feel is row 1; Cyd's public feel
		// is left out because he is not Ann's friend.
		assertEquals("sunny day Bob rainy day", text(0, R.id.feel_status) + " " + text(0, R.id.feel_user_name) + " " + text(1, R.id.feel_status));
		// Position 1 is the first post after the header, here Bob's feel.
		shadowOf(list).performItemClick(1);
		assertEquals(bobs, Scene.openedFeel(home));
		row(0).findViewById(R.id.feel_row_header).performClick();
		assertEquals(bob.userId, ((User) started(home, ProfileActivity.class).getSerializableExtra("user")).userId);
	}

	@Test
	public void pullToRefreshBringsNewFeelsAndScrollingToTheEndPagesIn() throws Exception {
		annAndBob();
		// 21 feels fill one 20-post page plus one; scrolling to the last row loads the rest, and
		// the oldest, "feel 0", lands at index 20.
		for (int i = 0; i < 21; i++) Scene.feel(bob, "happy", 2, "feel " + i, "public", "none");
		homeOf(ann, 20);
		row(19);
		await(() -> feeline.getPosts().size() == 21);
		assertEquals("feel 0", feeline.getPosts().get(20).status);

		Scene.feel(bob, "sad", 0, "newest", "friends", "none");
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what a pull calls
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(feeline.getView().findViewById(R.id.mainLayout))).onRefresh();
		await(() -> feeline.getPosts().get(0).status.equals("newest"));
	}

	@Test
	public void aHashtagSearchShowsOnlyTaggedFeelsAndTheListStaysInStepMeanwhile() {
		annAndBob();
		Scene.feel(bob, "happy", 2, "walk in the #Rain", "friends", "none");
		String plain = Scene.feel(bob, "happy", 2, "plain", "friends", "none");
		homeOf(ann, 2);
		SearchView search = feeline.getView().findViewById(R.id.search_bar);

		// The lower-case query must find "#Rain"; submitting starts the search.
		search.setQuery("rain", true);
		shadowOf(list).performItemClick(1); // before the answer: the row shown is still the newest feel
		// The tap resolves against the list as it is before the search answers, so the list and
		// its posts must stay in step in between.
		assertEquals(plain, Scene.openedFeel(home));
		await(() -> list.getAdapter().getCount() == 2); // header + the one tagged feel
		assertEquals("walk in the #Rain", ((Post) list.getAdapter().getItem(1)).status);
	}

	@Test
	public void theFeedbackToggleIsSentAndUndoneWhenTheServerFails() {
		annAndBob();
		Scene.feel(bob, "happy", 2, "sunny day", "friends", "none");
		homeOf(ann, 1);
		TextView count = row(0).findViewById(R.id.feel_feedback_count);

		row(0).findViewById(R.id.feel_feedback_layout).performClick();
		// The count changes at once, before the server answers, and the server later records Ann's
		// id.
		assertEquals("1", count.getText().toString());
		await(() -> StandInBackend.posts().get(0).get("feedbacks").toString().contains(ann.userId));

		// With the server stopped, the second tap first shows 0 and then returns to 1 when the
		// request fails.
		StandInBackend.stop();
		row(0).findViewById(R.id.feel_feedback_layout).performClick();
		assertEquals("0", count.getText().toString());
		await(() -> count.getText().toString().equals("1"));
	}

	@Test
	public void aFeelDeletedFromItsDetailLeavesTheServerAndTheTimeline() {
		ann = Scene.user("ann", "female");
		Scene.feel(ann, "sad", 0, "rainy day", "public", "none");
		Scene.feel(ann, "happy", 2, "sunny day", "public", "none");
		homeOf(ann, 2);
		// Position 1 is the newest feel; its detail screen is built from the exact intent Home
		// started.
		shadowOf(list).performItemClick(1);
		IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		FeelDetailActivity detail = Robolectric.buildActivity(FeelDetailActivity.class, open.intent).setup().get();

		detail.findViewById(R.id.feel_header_more_options).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Picks Remove from the options menu and confirms the dialog; the detail screen then
		// finishes with RESULT_DELETE.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove_feel));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(detail.isFinishing());
		assertEquals(Utils.RESULT_DELETE, shadowOf(detail).getResultCode());

		// Handing the result back to Home must drop the feel from the timeline, leave one post on
		// the server and show the removed toast.
		shadowOf(home).receiveResult(open.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		await(() -> feeline.getPosts().size() == 1);
		assertEquals(1, StandInBackend.posts().size());
		assertEquals(home.getString(R.string.feeling_removed), ShadowToast.getTextOfLatestToast());
	}
}

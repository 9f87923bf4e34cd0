/*
 * Drives the add-friends screen under Robolectric against StandInBackend, with Ann registered and
 * signed in by account() before each test. open() reaches AddFriendsActivity the way a user does:
 * it clicks Home's invite button and builds the activity from the intent Home started. It then
 * waits until the suggest fragment reports all three of its lists loaded. section() and row() read
 * the suggestions back by rendering rows through the fragment's own adapter, so the assertions see
 * what the list would draw.
 */
package com.selvoza.feelic.common.fragments.myfriends.classes;

import static com.selvoza.feelic.activities.profile.Accounts.befriend;
import static com.selvoza.feelic.activities.profile.Accounts.register;
import static com.selvoza.feelic.activities.profile.Accounts.signIn;
import static com.selvoza.feelic.activities.profile.Accounts.status;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;

import standin.backend.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFriendsActivityTest extends AppTest {

    User ann;
    AddFriendsActivity add;

    @Before
    public void account() {
        ann = signIn(register("ann", "Ann"));
    }

    /**
     * Sets a user's location through LoginServiceImpl and blocks on the Answer until the reply
     * arrives, so the location is stored before open() loads anything. Longitude is fixed at 2.35,
     * so only the latitude differs between users.
     */
    static void place(User u, float lat) {
        Answer<String> a = new Answer<>();
        LoginServiceImpl.editLocalisation(lat, 2.35f, u.userId, u.password, a);
        a.await();
    }

    /** Opened from Home's invite button. */
    SuggestFragment open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().start().get();
        home.findViewById(R.id.home_invite_button).performClick();
        add = Robolectric.buildActivity(AddFriendsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SuggestFragment s = add.suggestFragment;
        // All three flags must be set before sections are read; reading earlier could see an
        // adapter that is still filling.
        await(() -> s.isAllFriendsLoaded && s.isNearbyFriendsLoaded && s.isSuggestFriendsLoaded);
        return s;
    }

    /** The names of a section of the suggestions. */
    static String section(SuggestFragment s, int section) {
        StringBuilder b = new StringBuilder();
        // Header rows are skipped and every other row in the section is rendered to read its name,
        // giving space-separated names such as "Bob Dan", or an empty string for an empty section.
        for (int p = 0; p < s.adapter.getCount(); p++)
            if (!s.adapter.isSectionHeader(p) && s.adapter.getSection(p) == section)
                b.append(((TextView) row(s, p).findViewById(R.id.name)).getText()).append(' ');
        return b.toString().trim();
    }

    static View row(SuggestFragment s, int p) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the
        // adapter's current state.
        return s.adapter.getView(p, null, s.listView.getListView());
    }

    @Test
    public void suggestionsNearbyAndAllUsersAndAnInvitation() {
        // Ann befriends Cid and Cid befriends Dan, and Ann and Bob get latitudes 0.01 apart. Bob
        // is in no friendship at all. The sections expected are Dan in section 0, Bob in section
        // 1, and Bob and Dan in section 2; Cid, already Ann's friend, appears in none.
        User bob = register("bob", "Bob"), cid = register("cid", "Cid"), dan = register("dan", "Dan");
        befriend(ann, cid);
        befriend(cid, dan);
        place(ann, 48.85f);
        place(bob, 48.86f);
        SuggestFragment s = open();
        assertEquals("Dan", section(s, 0));
        assertEquals("Bob", section(s, 1));
        assertEquals("Bob Dan", section(s, 2));

        int dansRow = 1; // after the "People you know" header
        row(s, dansRow).findViewById(R.id.invite_button).performClick();
        // The invitation goes out asynchronously, so the backend status is polled before the row
        // is checked.
        await(() -> status(ann, dan).equals("invitationSent"));
        // Rendering the same position again shows the updated row: its invite text is visible and
        // holds invitation_sent.
        View again = row(s, dansRow);
        assertEquals(View.VISIBLE, again.findViewById(R.id.invite_text).getVisibility());
        assertEquals(add.getString(R.string.invitation_sent), ((TextView) again.findViewById(R.id.invite_text)).getText());
    }

    @Test
    public void suggestionPagingStopsAfterAnEmptyPage() {
        register("bob", "Bob");
        SuggestFragment s = open(); // all rows fit: the end of the list is reached at once
        // With one other user the first page holds every row. The test waits for loadingCount to
        // reach 100 and for the loading dialog to close.
        await(() -> s.loadingCount >= 100 && !ShadowDialog.getLatestDialog().isShowing());
        long end = System.currentTimeMillis() + 1000;
        // After a further second, loadingCount must still be 100, so no page was requested after
        // the empty one.
        await(() -> System.currentTimeMillis() > end);
        assertEquals(100, s.loadingCount);
        assertEquals("Bob", section(s, 2));
    }

    @Test
    public void aFailedSuggestionPageClosesItsDialogAndIsAskedForAgain() {
        // Twelve extra users make the list taller than the screen, so selecting the last row asks
        // for another page.
        for (int i = 0; i < 12; i++) register("zed" + i, "Zed " + i);
        SuggestFragment s = open(); // the rows fill more than the screen
        // With StandInBackend stopped, that page request cannot succeed.
        StandInBackend.stop();
        s.listView.getListView().setSelection(s.adapter.getCount() - 1);
        await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // After the failure, the dialog is closed, flag_loading is cleared and loadingCount is
        // back at 0, so the page can be asked for again.
        assertEquals(false, s.flag_loading);
        assertEquals(0, s.loadingCount);
    }

    @Test
    public void withNoSuggestionsTheInviteButtonOpensTheShareChooser() {
        SuggestFragment s = open();
        // With no other users, row 1 holds the invite control. A click on the row itself must
        // start nothing.
        s.listView.getListView().performItemClick(row(s, 1), 1, 1); // the row around the button
        assertEquals(null, shadowOf(add).getNextStartedActivity());
        row(s, 1).findViewById(R.id.invite).performClick();
        // Only the invite view starts an activity: a chooser wrapping a send intent whose text is
        // invite_default_msg.
        Intent chooser = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(add.getString(R.string.invite_default_msg), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchingPagesThroughTheResultsAndInvites() {
        // The names run from "Zed a" to "Zed u" and all match "zed"; Bob does not match.
        for (int i = 0; i < 21; i++) register("zed" + i, "Zed " + (char) ('a' + i));
        register("bob", "Bob");
        open();
        ((SearchView) add.findViewById(R.id.search_view)).setQuery("zed", true);
        // Idling the main looper lets the submitted query run its search.
        shadowOf(add.getMainLooper()).idle();
        DiscoverFragment d = add.discoverFragment;
        // The first page holds 20 results. Selecting row 19 loads the next page, which holds only
        // the 21st, "Zed u".
        await(() -> d.users.size() == 20);
        d.listView.setSelection(19);
        await(() -> d.users.size() == 21 && !d.flag_loading);

        View last = d.adapter.getView(20, null, d.listView);
        assertEquals("Zed u", ((TextView) last.findViewById(R.id.name)).getText());
        last.findViewById(R.id.invite_button).performClick();
        await(() -> status(ann, d.users.get(20)).equals("invitationSent"));
    }
}

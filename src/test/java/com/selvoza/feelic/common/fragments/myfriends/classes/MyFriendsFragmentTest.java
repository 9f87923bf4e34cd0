/*
 * Exercises Home's friends tab under Robolectric, with Ann signed in and Bob, Cid and Dan
 * registered before each test. openFriendsTab() clicks the tab, idles the main looper, finds the
 * fragment tagged "friends" and waits for its progress wheel to be gone. shown() renders the
 * adapter into a one-line summary that every assertion compares. position(), click() and remove()
 * find rows by their displayed name and act through row buttons, the list's long-click listener
 * and the confirmation dialog, following the path of a user's taps.
 */
package com.selvoza.feelic.common.fragments.myfriends.classes;

import static com.selvoza.feelic.activities.profile.Accounts.befriend;
import static com.selvoza.feelic.activities.profile.Accounts.invite;
import static com.selvoza.feelic.activities.profile.Accounts.register;
import static com.selvoza.feelic.activities.profile.Accounts.signIn;
import static com.selvoza.feelic.activities.profile.Accounts.status;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.common.views.SectionAdapter;
import com.selvoza.feelic.activities.profile.Accounts;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyFriendsFragmentTest extends AppTest {

    User ann, bob, cid, dan;
    HomeActivity home;
    MyFriendsFragment f;

    @Before
    public void accounts() {
        ann = signIn(register("ann", "Ann"));
        bob = register("bob", "Bob");
        cid = register("cid", "Cid");
        dan = register("dan", "Dan");
    }

    /** Home's friends tab, as a user opens it. */
    void openFriendsTab() {
        home = Robolectric.buildActivity(HomeActivity.class).create().start().get();
        home.findViewById(R.id.friends_layout).performClick();
        shadowOf(home.getMainLooper()).idle();
        f = (MyFriendsFragment) home.getSupportFragmentManager().findFragmentByTag("friends");
        await(() -> f.progressWheel.getVisibility() == View.GONE);
    }

    /** What the list shows: the invitations, then "|", then the friends. */
    String shown() {
        SectionAdapter a = f.adapter;
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < a.getCount(); p++) {
            if (a.isSectionHeader(p)) continue;
            // "|" is written once, just before the first section-1 row.
            if (a.getSection(p) == 1 && s.indexOf("|") < 0) s.append("| ");
            s.append(((TextView) row(p).findViewById(R.id.name)).getText()).append(' ');
        }
        // When there is no section-1 row, "|" goes at the end. Invitations alone give "Bob Dan |",
        // and an empty list gives "|".
        if (s.indexOf("|") < 0) s.append("| ");
        return s.toString().trim();
    }

    View row(int p) {
        // A null convertView makes the adapter build a fresh row from its current data.
        return f.adapter.getView(p, null, f.listView.getListView());
    }

    int position(String name) {
        for (int p = 0; p < f.adapter.getCount(); p++)
            if (!f.adapter.isSectionHeader(p) && ((TextView) row(p).findViewById(R.id.name)).getText().toString().equals(name)) return p;
        throw new AssertionError(name + " not shown");
    }

    void click(String name, int button) {
        row(position(name)).findViewById(button).performClick();
    }

    void remove(String name) {
        ListView lv = f.listView.getListView();
        // The ListView counts its own header views in item positions and the adapter does not, so
        // the header count is added for the listener while the adapter position is still used to
        // render the row.
        int p = position(name) + lv.getHeaderViewsCount();
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(position(name)), p, p);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs work the confirmation posted to the main looper before the next check.
        shadowOf(home.getMainLooper()).idle();
    }

    @Test
    public void friendsAndInvitationsAreListedAcceptedRejectedAndRemoved() {
        befriend(ann, cid);
        invite(bob, ann);
        invite(dan, ann);
        openFriendsTab();
        // Bob's and Dan's invitations come before the friend Cid.
        assertEquals("Bob Dan | Cid", shown());

        click("Bob", R.id.invitation_accept_btn);
        click("Dan", R.id.invitation_reject_btn);
        // Accepting moves Bob to the end of the friends and rejecting drops Dan at once; the await
        // then checks that the backend agrees.
        assertEquals("| Cid Bob", shown());
        await(() -> status(ann, bob).equals("friend") && status(ann, dan).equals("none"));

        remove("Cid");
        assertEquals("| Bob", shown());
        await(() -> status(ann, cid).equals("none"));

        ListView lv = f.listView.getListView();
        int p = position("Bob") + lv.getHeaderViewsCount();
        // A plain click on a friend row starts a profile screen carrying that User as the "user"
        // extra, with the same header offset as in remove().
        lv.performItemClick(row(position("Bob")), p, p);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(bob.userId, ((User) profile.getSerializableExtra("user")).userId);
    }

    void filter(String text, String expected) {
        // The query is set without submitting, so the list filters on the text as typed. Polling
        // is needed because the filter may finish later.
        f.searchView.setQuery(text, false);
        await(() -> shown().equals(expected));
    }

    @Test
    public void actionsUnderANameFilterSurviveClearingIt() {
        User eve = register("eve", "Eve");
        befriend(ann, cid);
        befriend(ann, dan);
        invite(bob, ann);
        invite(eve, ann);
        openFriendsTab();

        // Each action taken under a filter must still hold once the filter is cleared: accepted
        // Bob is listed after Cid and Dan, rejected Eve is gone, and removed Dan is gone.
        filter("b", "Bob |");
        click("Bob", R.id.invitation_accept_btn);
        filter("", "Eve | Cid Dan Bob");
        filter("e", "Eve |");
        click("Eve", R.id.invitation_reject_btn);
        filter("", "| Cid Dan Bob");
        filter("da", "| Dan");
        remove("Dan");
        filter("", "| Cid Bob");
    }

    void pull() throws Exception {
        // The refresh listener is held in SwipeRefreshLayout's private mListener field. It is read
        // by reflection from mainLayout and called directly, as a pull gesture would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(f.mainLayout)).onRefresh();
    }

    @Test
    public void pullingRefreshesUpToAnEmptyList() throws Exception {
        befriend(ann, cid);
        openFriendsTab();
        assertEquals("| Cid", shown());
        // Bob's invitation comes after the tab is open, so it shows up only through the refresh.
        invite(bob, ann);
        pull();
        await(() -> shown().equals("Bob | Cid"));

        // Once Cid and Bob both block Ann, a refresh leaves nothing to list, so noFriendsText
        // shows and the summary is just "|".
        Accounts.block(cid, ann);
        Accounts.block(bob, ann);
        pull();
        await(() -> f.noFriendsText.getVisibility() == View.VISIBLE);
        assertEquals("|", shown());
    }

    @Test
    public void aFailedAcceptIsUndone() {
        invite(bob, ann);
        openFriendsTab();
        Answer<String> cancel = new Answer<>();
        // Bob withdraws the invitation on the backend while the tab still shows it, so accepting
        // it fails.
        UserServiceImpl.cancelInvitation(bob.userId, bob.password, ann.userId, cancel);
        cancel.await();
        click("Bob", R.id.invitation_accept_btn);
        // The list first shows Bob as a friend right away, then moves him back to the invitations
        // when the failure returns.
        assertEquals("| Bob", shown());
        await(() -> shown().equals("Bob |"));
    }
}

package com.selvoza.feelic.activities.profile;

import static com.selvoza.feelic.activities.profile.Accounts.befriend;
import static com.selvoza.feelic.activities.profile.Accounts.invite;
import static com.selvoza.feelic.activities.profile.Accounts.register;
import static com.selvoza.feelic.activities.profile.Accounts.signIn;
import static com.selvoza.feelic.activities.profile.Accounts.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.share.activities.ShareActivity;
import com.selvoza.feelic.common.fragments.feelmap.FeelMapFragment;
import com.selvoza.feelic.common.fragments.feelmeter.FeelMeterFragment;
import com.selvoza.feelic.core.entities.User;

import java.util.List;
import java.util.Map;

import standin.backend.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AppTest {

    User ann, bob, cid;

    @Before
    public void accounts() {
        // Only ann is signed in; bob and cid are merely registered.
        ann = signIn(register("ann", "Ann"));
        bob = register("bob", "Bob");
        cid = register("cid", "Cid");
    }

    static ProfileActivity open(User u) {
        // The intent carries a brief User with just the id and name, so the rest of the profile
        // must come from the server.
        User brief = new User();
        brief.userId = u.userId;
        brief.name = u.name;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", brief);
        return Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
    }

    static String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void anotherUsersProfileShowsCountsAndInvites() {
        befriend(bob, cid);
        befriend(ann, cid);
        ProfileActivity p = open(bob);
        // Bob's only friend is Cid, who is also ann's friend, so both counts read "1".
        await(() -> text(p, R.id.profile_friends_count).equals("1"));
        assertEquals("1", text(p, R.id.profile_incommon_count));
        assertEquals(p.getString(R.string.send_invitation), text(p, R.id.profile_action_btn));

        p.findViewById(R.id.profile_action_btn).performClick();
        // The label changes at once, while the server relation is awaited afterwards.
        assertEquals(p.getString(R.string.profile_invitation_sent), text(p, R.id.profile_action_btn));
        await(() -> status(bob, ann).equals("invitationReceived"));
    }

    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theActionButtonFollowsTheRelation() {
        invite(bob, ann);
        ProfileActivity p = open(bob);
        View action = p.findViewById(R.id.profile_action_btn);
        await(() -> text(p, R.id.profile_action_btn).equals(p.getString(R.string.profile_invitation_received)));
        assertEquals(View.GONE, p.findViewById(R.id.profile_send_private).getVisibility());

        // The reload replaces the User object, so p.user != before shows it happened.
        User before = p.user;
        action.performClick(); // accept; the profile then reloads
        await(() -> p.user != before && status(ann, bob).equals("friend"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_send_private).getVisibility());

        User friend = p.user;
        action.performClick(); // remove, after the confirmation
        yes();
        await(() -> p.user != friend && status(ann, bob).equals("none"));
        assertEquals(p.getString(R.string.send_invitation), text(p, R.id.profile_action_btn));

        // The first click sends an invitation; a second click, once confirmed, cancels it.
        action.performClick(); // invite, then cancel
        await(() -> status(ann, bob).equals("invitationSent"));
        action.performClick();
        yes();
        await(() -> status(ann, bob).equals("none"));
        assertEquals(p.getString(R.string.send_invitation), text(p, R.id.profile_action_btn));
    }

    @Test
    public void aRefusedInvitationIsRolledBack() {
        ProfileActivity p = open(bob);
        await(() -> text(p, R.id.profile_action_btn).equals(p.getString(R.string.send_invitation)));
        // The block is made after the profile loaded, so the screen still offers an invitation.
        // The server refuses it and the button returns to send_invitation.
        Accounts.block(bob, ann);
        p.findViewById(R.id.profile_action_btn).performClick();
        await(() -> text(p, R.id.profile_action_btn).equals(p.getString(R.string.send_invitation)));
        assertEquals("blocked", status(ann, bob));
    }

    @Test
    public void blockingFromTheMenuBlocksTheUser() {
        befriend(ann, bob);
        ProfileActivity p = open(bob);
        await(() -> text(p, R.id.profile_action_btn).equals(p.getString(R.string.already_friend)));
        p.findViewById(R.id.profile_more_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The block item is passed to onMenuItemClick directly rather than tapped.
        p.onMenuItemClick(menu.getMenu().findItem(R.id.block_user));
        yes();
        await(() -> p.getString(R.string.profile_blocked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("blocked", status(ann, bob));

        // A freshly opened profile shows blocked_text, and tapping it only shows a message toast.
        ProfileActivity again = open(bob);
        await(() -> text(again, R.id.profile_action_btn).equals(again.getString(R.string.blocked_text)));
        again.findViewById(R.id.profile_action_btn).performClick();
        assertEquals(again.getString(R.string.blocked_text_msg), ShadowToast.getTextOfLatestToast());
    }

    static void showing(ProfileActivity p, String tag, Class<?> kind) {
        Fragment f = p.getSupportFragmentManager().findFragmentByTag(tag);
        // isInstance is false for null, so a missing fragment fails the assertion instead of
        // throwing.
        assertTrue(kind.isInstance(f) && f.isVisible());
    }

    @Test
    public void theTabsShowTheFeelingsTheFeelMeterAndTheFeelMap() {
        ProfileActivity p = open(bob);
        // Waiting for any action label makes sure the profile load is done before the tabs change.
        await(() -> text(p, R.id.profile_action_btn).length() > 0);
        p.findViewById(R.id.feelmeter_profile_menu_layout).performClick();
        // Idling lets the fragment transaction commit before visibility is checked.
        shadowOf(p.getMainLooper()).idle();
        showing(p, "feelmeter", FeelMeterFragment.class);
        p.findViewById(R.id.feelmap_profile_menu_layout).performClick();
        shadowOf(p.getMainLooper()).idle();
        showing(p, "feelmap", FeelMapFragment.class);
        // Switching tabs hides the feel-meter fragment, while it can still be found by its tag.
        assertTrue(!p.getSupportFragmentManager().findFragmentByTag("feelmeter").isVisible());
    }

    @Test
    public void aProfileThatCannotLoadSaysSoAndItsTabsStillWork() {
        StandInBackend.stop(); // no connection
        ProfileActivity p = open(bob);
        await(() -> p.getString(R.string.please_check_internet).equals(ShadowToast.getTextOfLatestToast()));
        p.findViewById(R.id.feelmeter_profile_menu_layout).performClick();
        shadowOf(p.getMainLooper()).idle();
        showing(p, "feelmeter", FeelMeterFragment.class);
        // With no relation known, the click must simply do nothing and not throw.
        p.findViewById(R.id.profile_action_btn).performClick(); // no relation known: nothing to do
    }

    @Test
    public void aPrivateFeelGoesToTheFriend() {
        befriend(ann, bob);
        ProfileActivity p = open(bob);
        await(() -> p.findViewById(R.id.profile_send_private).getVisibility() == View.VISIBLE);
        p.findViewById(R.id.profile_send_private).performClick();
        Intent share = shadowOf(p).getNextStartedActivity();
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        ((EditText) s.findViewById(R.id.status_text)).setText("just for you");
        s.findViewById(R.id.post_button).performClick();
        await(() -> s.isFinishing());
        // No other feel is posted in this test, so the first stored post is the one just sent.
        Map<String, Object> feel = StandInBackend.posts().get(0);
        assertEquals("private", feel.get("visibility"));
        assertEquals(List.of(bob.userId), feel.get("privateFriends"));

        // Passing the share result back makes the profile show the sent toast right away.
        shadowOf(p).receiveResult(share, shadowOf(s).getResultCode(), null);
        assertEquals(p.getString(R.string.private_feelings_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFriendsAndCommonFriendsListsOpenProfiles() {
        befriend(bob, cid);
        befriend(ann, cid);
        User dan = register("dan", "Dan");
        befriend(bob, dan);
        ProfileActivity p = open(bob);
        // Bob is friends with Cid and Dan, giving a count of 2.
        await(() -> text(p, R.id.profile_friends_count).equals("2"));

        p.findViewById(R.id.profile_friends_count_layout).performClick();
        ListView friends = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.post_list);
        await(() -> friends.getAdapter().getCount() == 2);
        // The test expects the second row to be Dan and checks that his id reaches the started
        // profile.
        shadowOf(friends).performItemClick(1);
        Intent profile = shadowOf(p).getNextStartedActivity();
        assertEquals(dan.userId, ((User) profile.getSerializableExtra("user")).userId);

        p.findViewById(R.id.profile_incommon_count_layout).performClick();
        ListView common = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.post_list);
        await(() -> common.getAdapter().getCount() == 1);
        // Cid is the only friend ann and bob share.
        assertEquals("Cid", ((User) common.getAdapter().getItem(0)).name);
    }
}

/*
 * Robolectric tests for the daily notification screen, launched with the flags a notification
 * would use. Accounts are prepared through the statically imported register, befriend and store
 * helpers. openVisibility, tap and checked drive the visibility dialog, whose list keeps a header
 * row at position 0 and friends from position 1 on. The tests cover friends loading after the
 * dialog is open, selections that survive a search filter and a cancel, and a send that fails at
 * login.
 */
package com.selvoza.feelic.activities.notification;

import static com.selvoza.feelic.core.notifications.Feelers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.notification.activities.DailyNotificationActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;

import standin.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyNotificationActivityTest extends AppTest {

    /**
     * The flags give a new task that clears any existing one and leaves no history entry. The
     * controller is returned unstarted so each test decides how far the lifecycle runs.
     */
    static ActivityController<DailyNotificationActivity> screen() {
        Intent i = new Intent(app(), DailyNotificationActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return Robolectric.buildActivity(DailyNotificationActivity.class, i);
    }

    @Test
    public void friendsThatLoadAfterTheVisibilityListOpensCanBeSearched() {
        User ann = register("Ann");
        befriend(ann, register("Bob"));
        befriend(ann, register("Cy"));
        store(ann, false);
        // only created: the login and the friends call it starts are still to come
        DailyNotificationActivity activity = screen().create().get();
        activity.findViewById(R.id.visibility_layout).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = dialog.findViewById(R.id.list_view);
        SearchView search = dialog.findViewById(R.id.search_view);
        // A count of 1 is just the header row; once Bob and Cy load it becomes 3.
        assertEquals(1, list.getAdapter().getCount());

        await(() -> list.getAdapter().getCount() == 3);
        search.setQuery("bo", false);
        // "bo" matches only Bob, leaving the header plus one row, so Bob sits at item 1. Clearing
        // the query brings all three rows back at once, without a wait.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bob", ((User) list.getAdapter().getItem(1)).name);
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());
    }

    static ListView openVisibility(DailyNotificationActivity activity) {
        activity.findViewById(R.id.visibility_layout).performClick();
        // Reads the list from the dialog the click just opened.
        return ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
    }

    static void tap(ListView list, String name) {
        // Starting at 1 skips the header row. Each matching row is built by getView and clicked,
        // and the looper idle then runs whatever the click posted.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((User) list.getAdapter().getItem(i)).name)) list.getAdapter().getView(i, null, list).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The private friends the screen keeps, as the next opening of the list checks them. */
    static String checked(DailyNotificationActivity activity) {
        // Opening the list again rebuilds it from what the activity kept, so isPrivateSelected
        // shows the saved choice. Names are joined with a trailing space, for example "Bob Cy ".
        ListView list = openVisibility(activity);
        String names = "";
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            User u = (User) list.getAdapter().getItem(i);
            if (u.isPrivateSelected) names += u.name + " ";
        }
        return names;
    }

    @Test
    public void friendsCheckedAcrossASearchStayAndATapOutsidePrivateKeepsThatFriendAlone() {
        User ann = register("Ann");
        befriend(ann, register("Bob"));
        befriend(ann, register("Cy"));
        store(ann, true);
        DailyNotificationActivity activity = screen().setup().get();
        await(activity::isFriendsLoaded);

        ListView list = openVisibility(activity);
        // The header row at position 0 carries the share_private and share_public choices.
        list.getAdapter().getView(0, null, list).findViewById(R.id.share_private_row).performClick();
        tap(list, "Bob");
        ((SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.search_view)).setQuery("cy", false);
        await(() -> list.getAdapter().getCount() == 2);
        tap(list, "Cy");
        ShadowDialog.getLatestDialog().findViewById(R.id.share_visi_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Cy ", checked(activity));

        // checked() left its dialog open, so this reads that same dialog.
        ListView again = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // After switching the header to public, tapping Bob leaves him as the only private friend
        // and drops Cy.
        again.getAdapter().getView(0, null, again).findViewById(R.id.share_public_row).performClick();
        tap(again, "Bob");
        assertEquals("Bob ", checked(activity));
    }

    @Test
    public void aBlankTextIsRefusedAndAFailedLoginBringsTheAlertBack() {
        User ann = register("Ann");
        // A stored default user with a wrong password and no connected user make the send start a
        // login that fails.
        Preferences.getInstance().setDefaultUser(app(), ann.userId, "stale", ann.gender);
        Preferences.getInstance().setConnectedUser(null);
        DailyNotificationActivity activity = screen().setup().get();
        activity.findViewById(R.id.happy_layout).performClick();
        EditText text = activity.findViewById(R.id.status_text);

        // Whitespace only counts as empty text: a toast appears and nothing is sent.
        text.setText("   ");
        activity.findViewById(R.id.post_send_btn).performClick();
        assertEquals(activity.getString(R.string.please_say_somthing), ShadowToast.getTextOfLatestToast());

        text.setText("fine");
        activity.findViewById(R.id.post_send_btn).performClick();
        // After the failed login, the notification alert is shown again, the progress marker is
        // hidden, and the backend has received no post.
        await(() -> activity.getString(R.string.please_check_internet).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_alert).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());
        assertTrue(StandInBackend.posts().isEmpty());
    }
}

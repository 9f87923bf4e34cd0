package com.selvoza.feelic.activities.home;

import static com.selvoza.feelic.AppTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.home.activities.SettingsActivity;
import com.selvoza.feelic.activities.home.activities.about.AboutActivity;
import com.selvoza.feelic.activities.profile.EditProfileActivity;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.common.fragments.feeline.classes.FeelineFragment;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.classes.CustomResponse;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    @Test
    public void homeOpensFromTheStartWithFeelsAndBadges() {
        User ann = Scene.user("ann", "female");
        User bob = Scene.user("bob", "male");
        Scene.friends(ann, bob);
        String mine = Scene.feel(ann, "sad", 0, "rainy day", "public", "none");
        Scene.feel(bob, "happy", 2, "sunny day", "friends", "none");
        Scene.comment(bob, mine, "cheer up");

        HomeActivity home = Scene.home(ann);
        FeelineFragment feeline = Scene.feeline(home);
        await(() -> feeline.getPosts().size() == 2);
        assertEquals("sunny day", feeline.getPosts().get(0).status);
        TextView badge = home.findViewById(R.id.notification_main_badge);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString()); // invitation accepted + comment
    }

    @Test
    public void theMenuOpensProfileSettingsInviteAndAbout() {
        User ann = Scene.user("ann", "female");
        HomeActivity home = Scene.home(ann);
        ListView menu = home.findViewById(R.id.menu_list_view);
        assertFalse(menu.isShown());
        home.findViewById(R.id.home_menu_button).performClick();
        assertTrue(menu.isShown());

        menu.getAdapter().getView(0, null, menu).performClick(); // header: own profile
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann.userId, ((User) profile.getSerializableExtra("user")).userId);
        row(menu, 2).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        row(menu, 3).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        row(menu, 4).performClick();
        Intent invite = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.invite_default_msg), invite.getStringExtra(Intent.EXTRA_TEXT));
        row(menu, 5).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static View row(ListView menu, int position) {
        return menu.getAdapter().getView(position, null, menu).findViewById(R.id.menu_home_layout);
    }

    @Test
    public void eachFooterTabShowsItsFragment() {
        HomeActivity home = Scene.home(Scene.user("ann", "female"));
        int[] tabs = {R.id.friends_layout, R.id.quotes_layout, R.id.feelmeter_layout, R.id.feelmap_layout, R.id.feelings_layout};
        String[] tags = {"friends", "quotes", "feelmeter", "feelmap", "feelings"};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (f.getTag() != null) assertEquals(tags[i] + " " + f.getTag(), f.getTag().equals(tags[i]), f.isVisible());
            assertEquals(tags[i].equals("feelings"), home.findViewById(R.id.home_post_button).getVisibility() == View.VISIBLE);
            assertEquals(tags[i].equals("friends"), home.findViewById(R.id.home_invite_button).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void theNotificationListOpensAFeelOrAProfileAndClears() {
        User ann = Scene.user("ann", "female");
        User bob = Scene.user("bob", "male");
        Scene.friends(ann, bob);
        String mine = Scene.feel(ann, "sad", 0, "rainy day", "public", "none");
        Scene.comment(bob, mine, "cheer up");
        HomeActivity home = Scene.home(ann);

        home.findViewById(R.id.title_header_layout).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.notification_main_badge).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.post_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0); // the newest: Bob's comment
        IntentForResult feel = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2, feel.requestCode);
        assertEquals(FeelDetailActivity.class.getName(), feel.intent.getComponent().getClassName());
        assertEquals(mine, ((Post) feel.intent.getSerializableExtra("post")).postId);
        shadowOf(list).performItemClick(1); // Bob accepted the invitation
        IntentForResult profile = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, profile.requestCode);
        assertEquals(bob.userId, ((User) profile.intent.getSerializableExtra("user")).userId);

        dialog.findViewById(R.id.notification_trash).performClick();
        await(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, Scene.<CustomResponse>done(x -> UserServiceImpl.getAllNotificationsCount(ann.userId, ann.password, x)).result.globalCount);
    }

    @Test
    public void aUserWithoutGenderIsAskedToEditTheProfile() {
        HomeActivity home = Scene.home(Scene.user("cyd", null));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.update_gender_msg), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushExtrasOpenTheFeelOrTheProfileTheyTellOf() {
        User ann = Scene.user("ann", "female");
        User bob = Scene.user("bob", "male");
        Scene.friends(ann, bob);
        String mine = Scene.feel(ann, "sad", 0, "rainy day", "public", "none");
        HomeActivity home = Scene.home(ann, new Intent().putExtra("notifType", "comment").putExtra("notifAction", mine));
        await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        IntentForResult feel = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2, feel.requestCode);
        assertEquals(mine, ((Post) feel.intent.getSerializableExtra("post")).postId);
        assertNull(home.getIntent().getStringExtra("notifType"));

        HomeActivity home2 = Scene.home(ann, new Intent().putExtra("notifType", "invitationAccepted").putExtra("notifAction", bob.userId));
        await(() -> shadowOf(home2).peekNextStartedActivity() != null);
        Intent profile = shadowOf(home2).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Bob", ((User) profile.getSerializableExtra("user")).name);
    }

    @Test
    public void theRateDialogComesAfterEnoughUseAndOpensTheStore() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("first_enter", 4).putInt("first_post", 2).apply();
        HomeActivity home = Scene.home(Scene.user("ann", "female"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.rate_dialog_msg), shadowOf(rate).getMessage().toString());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }
}

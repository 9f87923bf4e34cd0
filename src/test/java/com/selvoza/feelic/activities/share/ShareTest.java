package com.selvoza.feelic.activities.share;

import static com.selvoza.feelic.AppTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.Scene;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.share.activities.AddTagFriendsActivity;
import com.selvoza.feelic.activities.share.activities.AddTagLocationActivity;
import com.selvoza.feelic.activities.share.activities.ShareActivity;
import com.selvoza.feelic.activities.share.utils.Item;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.twitter.TwitterWebviewActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

    User ann, bob;
    HomeActivity home;
    Dialog dialog;

    @Before
    public void annBobAndHome() {
        FacebookStandIn.reset();
        ann = Scene.user("ann", "female");
        bob = Scene.user("bob", "male");
        Scene.friends(ann, bob);
        Scene.user("cyd", "male"); // not a friend
        home = Scene.home(ann);
        home.findViewById(R.id.home_post_button).performClick();
        dialog = ShadowAlertDialog.getLatestDialog();
    }

    private View header(int id) {
        ListView list = dialog.findViewById(R.id.list_view);
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    /** Save in the dialog, and the share screen it opens for Home. */
    private ShareActivity save() {
        dialog.findViewById(R.id.share_visi_save).performClick();
        IntentForResult i = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, i.requestCode);
        return Robolectric.buildActivity(ShareActivity.class, delivered(i.intent)).setup().get();
    }

    private static Activity next(Activity from, Class<? extends Activity> type) {
        IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), i.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, delivered(i.intent)).setup().get();
    }

    /** The intent as Android hands it over: through a parcel, so extras are copies. */
    private static Intent delivered(Intent i) {
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    private static void post(ShareActivity share, String text) {
        ((EditText) share.findViewById(R.id.status_text)).setText(text);
        share.findViewById(R.id.post_button).performClick();
    }

    private static Map<String, Object> lastFeel() {
        await(() -> StandInBackend.posts().size() == 1);
        return StandInBackend.posts().get(0);
    }

    private static void smiley(ShareActivity share, String key) {
        for (Fragment f : share.getSupportFragmentManager().getFragments()) {
            GridView g = f.getView().findViewById(R.id.gridview);
            for (int i = 0; i < g.getCount(); i++)
                if (((Item) g.getAdapter().getItem(i)).key.equals(key)) g.getAdapter().getView(i, null, g).performClick();
        }
    }

    @Test
    public void aPublicFeelGoesOutWithItsSmileyTextTaggedFriendPlaceAndLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.8);
        here.setLongitude(10.2);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        header(R.id.share_public_row).performClick();
        ShareActivity share = save();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> Double.valueOf(36.8).equals(StandInBackend.users().get(0).get("latitude")));
        smiley(share, "tired");

        share.findViewById(R.id.tag_friend_btn).performClick();
        AddTagFriendsActivity tag = (AddTagFriendsActivity) next(share, AddTagFriendsActivity.class);
        ListView friends = tag.findViewById(R.id.list_view);
        await(() -> friends.getAdapter().getCount() == 1);
        friends.getAdapter().getView(0, null, friends).performClick();
        tag.findViewById(R.id.done_button).performClick();
        shadowOf(share).receiveResult(tag.getIntent(), shadowOf(tag).getResultCode(), shadowOf(tag).getResultIntent());

        share.findViewById(R.id.tag_location_btn).performClick();
        AddTagLocationActivity place = (AddTagLocationActivity) next(share, AddTagLocationActivity.class);
        assertEquals(36.8, place.getIntent().getDoubleExtra("latitude", 0), 0.001);
        WebView web = place.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank#[place]Cafe;36.8;10.2[place]Park;36.9;10.3");
        ListView places = place.findViewById(R.id.list_view);
        assertEquals(2, places.getCount());
        shadowOf(places).performItemClick(1);
        shadowOf(share).receiveResult(place.getIntent(), shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertTrue(((TextView) share.findViewById(R.id.status_text_extra)).getText().toString().contains("Park"));

        post(share, "long day");
        Map<String, Object> feel = lastFeel();
        assertEquals(Arrays.asList("tired", 1, "long day", "public", "Park", Arrays.asList(bob.userId)),
                Arrays.asList(feel.get("feelKey"), feel.get("feelState"), feel.get("status"), feel.get("visibility"), feel.get("locationName"), feel.get("withFriends")));
        await(share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        shadowOf(home).receiveResult(share.getIntent(), Activity.RESULT_OK, null);
        await(() -> Scene.feeline(home).getPosts().size() == 1);
    }

    @Test
    public void blankTextIsRefused() {
        ShareActivity share = save();
        post(share, "   ");
        assertEquals(home.getString(R.string.please_say_somthing), ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        assertEquals(0, StandInBackend.posts().size());
    }

    @Test
    public void aPrivateFeelGoesOnlyToTheFriendsFoundAndTicked() {
        header(R.id.share_private_row).performClick();
        ListView list = dialog.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2); // header + Bob
        SearchView search = dialog.findViewById(R.id.search_view);
        search.setQuery("zed", false);
        await(() -> list.getAdapter().getCount() == 1);
        search.setQuery("", false);
        search.setQuery("bo", false);
        await(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).performClick();
        ShareActivity share = save();
        assertEquals("Bob", ((TextView) share.findViewById(R.id.visibilityText)).getText().toString().trim());
        post(share, "just you");
        Map<String, Object> feel = lastFeel();
        assertEquals("private", feel.get("visibility"));
        assertEquals(Arrays.asList(bob.userId), feel.get("privateFriends"));
    }

    @Test
    public void withFacebookOnTheFeelIsPostedToTheFeed() {
        FacebookStandIn.setAccount("fb1", "Ann", "female", null, null);
        ShareActivity share = save();
        share.findViewById(R.id.active_facebook_btn).performClick();
        smiley(share, "wonderful");
        post(share, "great news");
        await(() -> FacebookStandIn.getFeedPosts().size() == 1);
        assertEquals(home.getString(R.string.feeling) + " Wonderful - great news", FacebookStandIn.getFeedPosts().get(0).getString("name"));
        assertTrue(FacebookStandIn.getFeedPosts().get(0).getString("picture").endsWith("/smiley/wonderful7.png"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void theScreenClosesWhenFacebookTakesNoPost() {
        Preferences.getInstance().setDefaultShareOnFB(home, true); // left on by an earlier share
        header(R.id.share_onlyme_row).performClick();
        ShareActivity share = save();
        assertEquals(View.INVISIBLE, share.findViewById(R.id.share_fb_layout).getVisibility());
        post(share, "just me");
        assertEquals("me", lastFeel().get("visibility"));
        assertEquals(0, FacebookStandIn.getFeedPosts().size());
        await(share::isFinishing);

        home.findViewById(R.id.home_post_button).performClick();
        dialog = ShadowAlertDialog.getLatestDialog();
        header(R.id.share_friends_row).performClick();
        ShareActivity cancelled = save(); // Facebook still on; with no account its sign-in is cancelled
        post(cancelled, "friends only");
        await(cancelled::isFinishing);
        assertEquals(0, FacebookStandIn.getFeedPosts().size());
    }

    @Test
    public void withTwitterOnTheSignInRunsAndTheStatusIsTweeted() throws Exception {
        ShareActivity share = save();
        share.findViewById(R.id.active_twitter_btn).performClick();
        TwitterWebviewActivity twitter = (TwitterWebviewActivity) next(share, TwitterWebviewActivity.class);
        WebView web = twitter.findViewById(R.id.webview);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        shadowOf(share).receiveResult(twitter.getIntent(), shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).getBoolean("sharetwitter", false));

        post(share, "good day");
        await(() -> StandInBackend.twitterStatuses().size() == 1);
        assertEquals(home.getString(R.string.feeling) + " Happy - good day via @sampleapp", StandInBackend.twitterStatuses().get(0));
    }
}

/*
 * Tests how a GCM push becomes a notification or a started screen. push sends the c2dm RECEIVE
 * broadcast with the message fields as extras and idles the main looper so the receiver runs. It
 * then takes the service intent the receiver started and runs GcmIntentService on it by hand,
 * because Robolectric only records started services. Each test chooses who is stored, whether in
 * memory, and whether the app is in front, pushes, and then inspects the notification manager's
 * shadow or the started activities.
 */
package com.selvoza.feelic.core.notifications;

import static com.selvoza.feelic.core.notifications.Feelers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.notification.activities.DailyNotificationActivity;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;

import standin.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /** Delivers a GCM message as the c2dm RECEIVE broadcast and runs the service the receiver starts. */
    static void push(String type, String action, String body, String receiver) {
        // The queues are emptied first, so the getNextStartedService below returns the service
        // this broadcast caused and not one left from earlier.
        clearStarted();
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("type", type).putExtra("action", action).putExtra("body", body).putExtra("receiver", receiver));
        // sendBroadcast only queues the delivery; idling the main looper is what runs the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        // handleIntent runs the intent service's work on the test thread, so any notification or
        // activity start exists when push returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled; await repeats the check
        // because the next screen may be started only after setup has returned.
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void onceHomeHasSettledTheDeviceRegistersItsTokenWithTheServer() {
        store(register("Ann"), true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> PreferenceManager.getDefaultSharedPreferences(app()).getString("device", null) != null);
        // The same token must have reached both the "device" preference and the devices list of
        // the first and only user on the backend.
        String token = GoogleCloudMessaging.getRegistrationId();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app()).getString("device", null));
        assertEquals(Arrays.asList(token), StandInBackend.users().get(0).get("devices"));
    }

    @Test
    public void aCommentPushShowsANotificationThatOpensTheCommentedFeel() {
        User ann = register("Ann"), bob = register("Bob");
        befriend(ann, bob);
        String feel = feel(ann, "sunny");
        Answer<String> commented = new Answer<>();
        PostServiceImpl.sendComment(bob.userId, bob.password, feel, "nice", commented);
        commented.await();
        // Ann is stored but not in memory and the launcher is in front, which is the cold-start
        // case where the tap has to pass through Splash.
        store(ann, false);
        appInFront(false);

        push("comment", feel, "Bob commented on your feel", ann.userId);
        // This push is expected under notification id 1, and its title carries the count of one
        // new notification.
        Notification shown = notifications().getNotification(1);
        assertEquals("1 new Notifications", shadowOf(shown).getContentTitle());
        assertEquals("Bob commented on your feel", shadowOf(shown).getContentText());
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        // A PendingIntent over a stack of activities saves several intents; the last one is the
        // screen that ends up on top, so it is the one checked.
        Intent splash = opens[opens.length - 1];
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // Each screen is built from the intent its predecessor started, following the tap from
        // Splash to Home to FeelDetail, which must receive the commented post by its id.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Intent detail = nextStarted();
        assertEquals(FeelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(feel, ((Post) detail.getSerializableExtra("post")).postId);
    }

    @Test
    public void withTheAppInFrontAPostPushIsSilentAndOtherPushesAlertWithTheAppIcon() {
        User ann = register("Ann");
        store(ann, true);
        appInFront(true);
        // With the app in front a post push posts nothing at all.
        push("post", "p1", "Bob shared a feel", ann.userId);
        assertTrue(notifications().getAllNotifications().isEmpty());

        push("feedback", "p1", "Bob felt your feel", ann.userId);
        // The feedback push is expected under notification id 2, with the app icon resource as its
        // small icon.
        Notification alert = notifications().getNotification(2);
        assertEquals(R.drawable.feelappicon, alert.getSmallIcon().getResId());
    }

    @Test
    public void aPushForAnotherAccountOrAMutedInvitationShowsNothing() {
        User ann = register("Ann");
        store(ann, false);
        appInFront(false);
        // The receiver extra names an account other than the stored Ann, so this push must be
        // dropped.
        push("comment", "p1", "Bob commented on your feel", "someone-else");
        // Turning friend requests off mutes the invitation push even though it is addressed to
        // Ann.
        Preferences.getInstance().setFriendsRequestEnabled(app(), false);
        push("invitationSent", ann.userId, "Bob wants to be your friend", ann.userId);
        assertTrue(notifications().getAllNotifications().isEmpty());
        // Neither push may start an activity either.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aDailyPushOpensTheDailyScreenAndALinkPushOpensItsPage() {
        User ann = register("Ann");
        store(ann, false);
        appInFront(false);
        push("dailynotif", null, "How do you feel?", ann.userId);
        // A daily push starts DailyNotificationActivity directly instead of waiting for a tap.
        assertEquals(DailyNotificationActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        push("link", "http://example.org/news", "Read this", ann.userId);
        // The link push posts notification 1, whose tap intent is an ACTION_VIEW on the pushed
        // URL.
        Intent[] opens = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntents();
        assertEquals(Intent.ACTION_VIEW, opens[opens.length - 1].getAction());
        assertEquals("http://example.org/news", opens[opens.length - 1].getDataString());
    }
}

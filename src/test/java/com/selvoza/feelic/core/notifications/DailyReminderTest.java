/*
 * Tests the daily reminder end to end with helpers imported from Feelers. fireDaily() plays
 * Android's part: it fires the scheduled DailyNotificationReceiver alarm, takes the service that
 * alarm started, runs DailyNotificationService on the test thread and returns the activity it
 * started, or null. The tests check the evening schedule, a private feel posted from the opened
 * screen, rescheduling after boot, an hour already past moving to tomorrow, and the cases where no
 * screen opens.
 */
package com.selvoza.feelic.core.notifications;

import static com.selvoza.feelic.core.notifications.Feelers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.notification.activities.DailyNotificationActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;

import standin.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest extends AppTest {

    /** Fires the daily alarm as Android would and runs the service it starts; returns the screen it opened, if any. */
    static Intent fireDaily() {
        // Clearing first stops a start left from an earlier call from being taken as this alarm's
        // result.
        clearStarted();
        alarms().fireAlarm(alarm(DailyNotificationReceiver.class, 0));
        Intent service = shadowOf(app()).getNextStartedService();
        // handleIntent runs the service's work synchronously, so its effects are done when it
        // returns.
        Robolectric.buildIntentService(DailyNotificationService.class, service).create().handleIntent();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void theEveningAlarmOpensTheDailyScreenAndAPrivateFeelReachesTheChosenFriend() {
        User ann = register("Ann"), bob = register("Bob"), cy = register("Cy");
        befriend(ann, bob);
        befriend(ann, cy);
        store(ann, true);
        Preferences.getInstance().setDailyNotificationEnabled(app(), true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Idling ten seconds of main-looper time lets Home's delayed work run before the alarm is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ScheduledAlarm daily = alarm(DailyNotificationReceiver.class, 0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        // With the reminder enabled and no hour set, the alarm fires at 20 and repeats every
        // INTERVAL_DAY.
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);

        // The app must not be in front, or the alarm opens no screen, as the last test shows.
        appInFront(false);
        Intent screen = fireDaily();
        assertEquals(DailyNotificationActivity.class.getName(), screen.getComponent().getClassName());
        DailyNotificationActivity activity = Robolectric.buildActivity(DailyNotificationActivity.class, screen).setup().get();
        // The sad choice is sent as feelState 0, as asserted below.
        activity.findViewById(R.id.sad_layout).performClick();
        ((EditText) activity.findViewById(R.id.status_text)).setText("long day");
        await(activity::isFriendsLoaded);
        activity.findViewById(R.id.visibility_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list_view);
        // Row 0 of the visibility dialog makes the feel private. Rows from 1 on are friends, and
        // only Bob's row is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.share_private_row).performClick();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if ("Bob".equals(((User) list.getAdapter().getItem(i)).name)) list.getAdapter().getView(i, null, list).performClick();
        }
        // Cancel closes the dialog but keeps the choice, since the post later goes out as private
        // to Bob.
        dialog.findViewById(R.id.share_visi_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.post_send_btn).performClick();

        // The post reaches the backend asynchronously; after it arrives, the activity finishes.
        await(() -> StandInBackend.posts().size() == 1);
        Map<String, Object> feel = StandInBackend.posts().get(0);
        assertEquals(ann.userId, feel.get("userId"));
        assertEquals(0, feel.get("feelState"));
        assertEquals("long day", feel.get("status"));
        assertEquals("private", feel.get("visibility"));
        assertEquals(Arrays.asList(bob.userId), feel.get("privateFriends"));
        await(activity::isFinishing);
    }

    @Test
    public void afterABootTheAlarmIsSetAgainAndNoScreenOpens() {
        store(register("Ann"), false);
        Preferences.getInstance().setDailyNotificationEnabled(app(), true);
        Preferences.getInstance().setDailyNotificationHour(app(), 7);
        appInFront(false);
        clearStarted();

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        // The boot broadcast starts the service with "fromBoot" set.
        assertTrue(service.getBooleanExtra("fromBoot", false));
        Robolectric.buildIntentService(DailyNotificationService.class, service).create().handleIntent();

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(DailyNotificationReceiver.class, 0).triggerAtTime);
        // Running that service sets the alarm again at the stored hour 7 and starts no activity.
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anHourAlreadyPastTodayIsSetForTomorrow() {
        // Hour 0 has always passed, so the trigger must fall within the next day.
        Preferences.getInstance().setDailyNotificationHour(app(), 0);
        Preferences.getInstance().setDailyNotification(app());
        long at = alarm(DailyNotificationReceiver.class, 0).triggerAtTime;
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void theAlarmOpensNoScreenWhenTheReminderIsOffTheAppIsInFrontOrNoOneIsLoggedIn() {
        User ann = register("Ann");
        store(ann, false);
        Preferences.getInstance().setDailyNotification(app());
        appInFront(false);
        // With the reminder left off, the alarm opens nothing.
        assertNull("reminder off", fireDaily());

        Preferences.getInstance().setDailyNotificationEnabled(app(), true);
        appInFront(true);
        assertNull("app in front", fireDaily());

        appInFront(false);
        // Once enabled, with the app not in front, a screen opens. Clearing the default user then
        // stops it again.
        assertNotNull(fireDaily());
        Preferences.getInstance().setDefaultUser(app(), null, null, null);
        assertNull("no stored user", fireDaily());
    }
}

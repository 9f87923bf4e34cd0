/*
 * Helpers the notification, quote and socket tests share to build their starting state. Accounts
 * and friendships are made through AppTest, a user is put into Preferences as stored and
 * optionally in memory, and feels are posted through PostServiceImpl and read back from the
 * backend. The rest drives Robolectric's shadows of the application, the activity manager and the
 * alarm manager. A test usually registers, stores, posts or sets the foreground task, and then
 * delivers a push or alarm. Afterwards it finds scheduled alarms with alarm, and uses clearStarted
 * so later getNextStarted calls see only what follows.
 */
package com.selvoza.feelic.core.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.core.entities.Place;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;

import standin.backend.StandInBackend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Accounts, feels and device state the tests of what runs by itself start from. */
public final class Feelers {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static User register(String name) {
        // The first argument is the lower-cased name, so register("Ann") passes "ann" and "Ann";
        // the gender passed is always "female".
        return AppTest.newAccount(name.toLowerCase(), name, "female");
    }

    public static void befriend(User a, User b) {
        AppTest.makeFriends(b, a);
    }

    /** u is the stored (logged-in) user; with inMemory false the process holds no user, as after a restart. */
    public static void store(User u, boolean inMemory) {
        // Both calls are needed: setDefaultUser records the id, password and gender, while
        // setConnectedUser sets the process's user or, with null, clears it so only the recorded
        // credentials remain.
        Preferences.getInstance().setDefaultUser(app(), u.userId, u.password, u.gender);
        Preferences.getInstance().setConnectedUser(inMemory ? u : null);
    }

    /** u posts a feel; returns its id. */
    public static String feel(User u, String status) {
        Post p = new Post();
        // Every feel is the same happy feel, visible to friends, with a place named "none"; only
        // the status text changes between calls.
        p.feelState = 2;
        p.feelKey = "happy";
        p.status = status;
        p.visibility = "friends";
        p.location = new Place();
        p.location.locationName = "none";
        Answer<String> sent = new Answer<>();
        PostServiceImpl.sendPost(u.userId, u.password, p, new ArrayList<String>(), new ArrayList<String>(), sent);
        // Blocks until sendPost has answered, so the post is on the backend before the list is
        // read.
        sent.await();
        List<Map<String, Object>> posts = StandInBackend.posts();
        // The new post is taken as the last one StandInBackend.posts() holds; on an empty list
        // get(-1) throws.
        return (String) posts.get(posts.size() - 1).get("id");
    }

    /** What getRunningTasks reports on top: this app (true) or the launcher (false). */
    public static void appInFront(boolean front) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = new ComponentName(front ? app().getPackageName() : "com.android.launcher", "Main");
        // setTasks replaces the whole list with this single task, so each call overrides the
        // previous one.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm whose broadcast goes to receiver with the given request code. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Both the receiver class of the saved intent and the PendingIntent request code must
            // match, because one receiver gets several alarms told apart only by code; null is
            // returned when none match.
            if (i.getComponent().getClassName().equals(receiver.getName()) && shadowOf(a.operation).getRequestCode() == requestCode) return a;
        }
        return null;
    }

    /** Forgets the activities and services started so far. */
    public static void clearStarted() {
        // Each getNext call removes one intent, so these empty loops drain both queues until they
        // return null.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        while (shadowOf(app()).getNextStartedService() != null) { }
    }
}

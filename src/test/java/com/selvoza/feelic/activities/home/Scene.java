package com.selvoza.feelic.activities.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.common.fragments.feeline.classes.FeelineFragment;
import com.selvoza.feelic.core.entities.Place;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.backend.StandInBackend;

/** Test set-up through the app's own services against the stand-in, and the start as Android does it. */
public final class Scene {

    /** Runs one service call and waits for its answer. */
    public static <T> Answer<T> done(Consumer<Answer<T>> call) {
        Answer<T> a = new Answer<>();
        call.accept(a);
        return a.await();
    }

    public static User user(String pseudo, String gender) {
        Answer<User> a = new Answer<>();
        String name = pseudo.substring(0, 1).toUpperCase() + pseudo.substring(1);
        LoginServiceImpl.registerWithEmail(pseudo + "@example.org", name, "", pseudo, "secret", "en", gender, a);
        return a.await().result;
    }

    public static void friends(User a, User b) {
        Scene.<String>done(x -> UserServiceImpl.sendInvitation(a.userId, a.password, b.userId, x));
        assertEquals(Integer.valueOf(200), Scene.<String>done(x -> UserServiceImpl.acceptInvitation(b.userId, b.password, a.userId, x)).status);
    }

    /** Posts a feel and gives its id. */
    public static String feel(User u, String key, int state, String status, String visibility, String place, User... with) {
        Post p = new Post();
        p.feelKey = key;
        p.feelState = state;
        p.status = status;
        p.visibility = visibility;
        p.location = new Place();
        p.location.locationName = place;
        p.location.latitude = 36.8;
        p.location.longitude = 10.2;
        List<String> ids = new java.util.ArrayList<>();
        for (User w : with) ids.add(w.userId);
        List<String> priv = visibility.equals("private") ? ids : Arrays.<String>asList();
        assertEquals(Integer.valueOf(200), Scene.<String>done(x -> PostServiceImpl.sendPost(u.userId, u.password, p, ids, priv, x)).status);
        List<Map<String, Object>> all = StandInBackend.posts();
        return (String) all.get(all.size() - 1).get("id");
    }

    public static void comment(User u, String postId, String body) {
        Scene.<String>done(x -> PostServiceImpl.sendComment(u.userId, u.password, postId, body, x));
    }

    /** The user stored as after a past sign-in; the app starts at its launcher, Splash, which opens Home. */
    public static HomeActivity home(User u) {
        return home(u, new Intent());
    }

    /** Same, with the extras a push notification gives Splash. */
    public static HomeActivity home(User u, Intent extras) {
        Preferences.getInstance().setConnectedUser(null);
        Preferences.getInstance().setDefaultUser(RuntimeEnvironment.getApplication(), u.userId, u.password, u.gender);
        return Robolectric.buildActivity(HomeActivity.class, fromSplash(extras)).setup().get();
    }

    /** Runs Splash with the given extras and gives the intent it starts Home with. */
    public static Intent fromSplash(Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtras(extras);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, i).setup().get();
        Intent[] next = new Intent[1];
        AppTest.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(HomeActivity.class.getName()));
        return next[0];
    }

    public static FeelineFragment feeline(HomeActivity home) {
        return (FeelineFragment) home.getSupportFragmentManager().findFragmentByTag("feelings");
    }
}

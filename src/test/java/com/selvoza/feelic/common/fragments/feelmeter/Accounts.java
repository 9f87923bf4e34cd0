/*
 * Helpers that set up accounts, settings, friendships and feels through LoginServiceImpl,
 * PostServiceImpl and AppTest. Each call blocks until its request is answered, so the next test
 * step can rely on it. signIn must come before opening a fragment for the connected user, because
 * it sets both the connected and the stored default user. feel posts a public feel now, with only
 * its state and place varying.
 */
package com.selvoza.feelic.common.fragments.feelmeter;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.core.entities.Place;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;

/** Sets up accounts and feels through the app's own services, against the stand-in backend. */
public final class Accounts {

    /**
     * Only static helpers; no instances.
     */
    private Accounts() {
    }

    public static User register(String pseudo) {
        return AppTest.newAccount(pseudo, pseudo, "female");
    }

    /** Registers the user and makes it the app's connected and stored user, as the login does. */
    public static User signIn(String pseudo) {
        User u = register(pseudo);
        Context ctx = RuntimeEnvironment.getApplication();
        // Fragments read the connected user; the stored default keeps the id, password and gender.
        Preferences.getInstance().setConnectedUser(u);
        Preferences.getInstance().setDefaultUser(ctx, u.userId, u.password, u.gender);
        return u;
    }

    /** Posts a feel now: feelState 0 sad, 1 neutral, 2 happy; place null for none. */
    public static void feel(User u, int feelState, String place, double lat, double lon) {
        Post p = new Post();
        p.feelState = feelState;
        // The key and text are fixed; only the state and the place matter to the meter and map
        // tests.
        p.feelKey = "k";
        p.status = "a feel";
        p.location = new Place();
        // A null place is sent as "none", which the map tests show gives no marker.
        p.location.locationName = place == null ? "none" : place;
        p.location.latitude = lat;
        p.location.longitude = lon;
        p.visibility = "public";
        Answer<String> a = new Answer<>();
        PostServiceImpl.sendPost(u.userId, u.password, p, new ArrayList<String>(), new ArrayList<String>(), a);
        // Fails at once on a non-200 answer, so a refused post shows here and not as a wrong count
        // later.
        if (a.await().status != 200) throw new AssertionError("post refused: " + a.status);
    }

    /** A plain support FragmentActivity holding the fragment, as HomeActivity's container does. */
    public static FragmentActivity host(Fragment f) {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment before this returns, so its views can be searched right
        // away.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return a;
    }

    public static FragmentActivity activity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    public static void editSettings(User u, String meterVisibility, String mapVisibility) {
        Answer<User> a = new Answer<>();
        LoginServiceImpl.editSettings(meterVisibility, mapVisibility, u.userId, u.password, a);
        // Waits so the new visibility is stored before anyone opens the meter or map.
        a.await();
    }

    public static void befriend(User a, User b) {
        AppTest.makeFriends(a, b);
    }
}

/*
 * Each helper calls a UserServiceImpl method with the acting user's id and password, then blocks
 * on an Answer until the reply arrives. Relations are therefore in place on the server before the
 * caller's next step. register and befriend hand off to AppTest, while signIn only sets local
 * state.
 */
package com.selvoza.feelic.activities.profile;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

/** Sets up accounts and friendships through the app's own services against the stand-in. */
public final class Accounts {

    private Accounts() {
    }

    public static User register(String pseudo, String name) {
        // Every account made here has the gender "female".
        return AppTest.newAccount(pseudo, name, "female");
    }

    /** The user the app runs as, as after a login. */
    public static User signIn(User u) {
        // Sets both the in-memory connected user and the stored default credentials, so code
        // reading either one sees the same account.
        Preferences.getInstance().setConnectedUser(u);
        Preferences.getInstance().setDefaultUser(RuntimeEnvironment.getApplication(), u.userId, u.password, u.gender);
        return u;
    }

    public static void invite(User from, User to) {
        Answer<String> a = new Answer<>();
        UserServiceImpl.sendInvitation(from.userId, from.password, to.userId, a);
        // A refused invitation fails the test here instead of leaving the relation unset.
        assertEquals(Integer.valueOf(200), a.await().status);
    }

    public static void befriend(User a, User b) {
        AppTest.makeFriends(a, b);
    }

    public static void block(User u, User other) {
        Answer<String> a = new Answer<>();
        UserServiceImpl.blockUser(u.userId, u.password, other.userId, a);
        assertEquals(Integer.valueOf(200), a.await().status);
    }

    /** Relation of viewer to other as the server sees it ("friend", "none", ...). */
    public static String status(User viewer, User other) {
        Answer<User> a = new Answer<>();
        UserServiceImpl.getUserProfile2(viewer.userId, viewer.password, other.userId, a);
        // Reads result.status, so this relies on the profile call succeeding and returning a user.
        return a.await().result.status;
    }
}

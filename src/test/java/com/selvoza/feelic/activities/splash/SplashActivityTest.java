/*
 * Checks where SplashActivity sends the user. With no stored user it opens AuthActivity at once. A
 * stored user is logged in by id against StandInBackend, and then Home opens with the launch
 * intent's push extras. A failed login shows a reconnect box with Retry and a link back to login.
 * storeAnn blocks on Answer.await until registration returns, so the splash screen always finds
 * both the account and the stored credentials.
 */
package com.selvoza.feelic.activities.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.auth.AuthActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;

import standin.backend.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    @Before
    public void noConnectedUser() {
        // Each test starts with no connected user, so the login test can prove the splash screen
        // set one.
        Preferences.getInstance().setConnectedUser(null);
    }

    /** Registers ann on the stand-in server and stores her as the device's default user. */
    private static User storeAnn() {
        // An Answer subclass whose initializer passes itself as the callback; await blocks until
        // the registration result arrives.
        User ann = new Answer<User>() {{
            LoginServiceImpl.registerWithEmail("ann@example.org", "Ann Lee", "", "ann", "secret", "en", "female", this);
        }}.await().result;
        // The password stored here must match the one registered, or the splash login would fail.
        Preferences.getInstance().setDefaultUser(RuntimeEnvironment.getApplication(), ann.userId, "secret", "female");
        return ann;
    }

    private static Intent awaitStarted(SplashActivity splash) {
        // Login runs asynchronously, so this polls with peek, which leaves the intent in place,
        // and then takes it with getNextStartedActivity.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withNoStoredUserTheAuthScreenOpens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No wait is needed: with no stored user, the start happens during setup.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aStoredUserIsLoggedInByIdAndHomeOpensWithThePushExtras() {
        User ann = storeAnn();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("notifType", "comment").putExtra("notifAction", "open");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();

        Intent home = awaitStarted(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("comment", home.getStringExtra("notifType"));
        assertEquals("open", home.getStringExtra("notifAction"));
        assertEquals(ann.userId, Preferences.getInstance().getConnectedUser().userId);
    }

    @Test
    public void aFailedLoginShowsTheRetryBoxRetryTriesAgainAndTheLinkLeadsToLogin() {
        storeAnn();
        // Stopping the backend makes the stored-user login fail, which brings up the reconnect
        // box.
        StandInBackend.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View box = splash.findViewById(R.id.reconnect_box);
        View backToLogin = splash.findViewById(R.id.back_to_login);
        await(() -> box.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, backToLogin.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progress_bar).getVisibility());

        backToLogin.performClick();
        // The link starts AuthActivity; the splash screen stays usable for the retry below.
        assertEquals(AuthActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        StandInBackend.start();
        storeAnn(); // the server is back, with the same account
        splash.findViewById(R.id.retry).performClick();
        // Retry hides the box at once, before the new login answers.
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(HomeActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        // Only one Home start may follow a retry.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}

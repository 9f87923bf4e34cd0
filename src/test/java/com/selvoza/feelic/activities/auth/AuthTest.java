package com.selvoza.feelic.activities.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the sign-in tests: a clean device, and the moves a user makes on a screen. */
public abstract class AuthTest extends AppTest {

    @Before
    public void cleanDevice() {
        Preferences.getInstance().setConnectedUser(null);
        FacebookStandIn.reset();
    }

    /** An account made on the stand-in server with password "secret". */
    static User register(String pseudo) {
        Answer<User> a = new Answer<>();
        LoginServiceImpl.registerWithEmail(pseudo + "@example.org", "Ann Lee", "", pseudo, "secret", "en", "female", a);
        return a.await().result;
    }

    static Intent awaitStarted(Activity from) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Starts, as Android would, the screen the activity just asked for. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertStarted(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean spinnerShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

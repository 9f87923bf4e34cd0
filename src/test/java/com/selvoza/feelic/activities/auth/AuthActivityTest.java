/*
 * Drives the sign-in screens end to end under Robolectric, with Facebook answers from
 * FacebookStandIn and the server run by StandInBackend. The tests check outcomes on both sides:
 * the screen that opens, the toast, the spinner, and the user records that StandInBackend.users()
 * returns. Navigation is followed with open, which rebuilds each started intent as a real
 * activity, starting from the clean device that AuthTest prepares.
 */
package com.selvoza.feelic.activities.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.FacebookStandIn;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.home.activities.about.AboutActivity;
import com.selvoza.feelic.activities.home.activities.about.PrivacyActivity;
import com.selvoza.feelic.activities.home.activities.about.TermsActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.impl.LoginServiceImpl;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;

import java.util.Arrays;
import java.util.Map;

import standin.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest extends AuthTest {

    /**
     * The Facebook profile picture; the registration test expects this exact URL to end up as the
     * account's picture.
     */
    private static final String FB_PICTURE = StandInBackend.PUBLIC_BASE + "/smiley/happy7.png";

    /**
     * Sets the Facebook account and the friends fb7 and fb8 before the screen is built, then taps
     * the Facebook button. The caller checks which screen follows.
     */
    private static AuthActivity signInWithFacebook(String fbId) {
        FacebookStandIn.setAccount(fbId, "Bob Ray", "male", null, FB_PICTURE);
        FacebookStandIn.setFriends("fb7", "fb8");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.register_fb_btn);
        return auth;
    }

    /**
     * Returns null when no pseudo matches, so a failed registration shows up as a
     * NullPointerException at the next get.
     */
    private static Map<String, Object> account(String pseudo) {
        for (Map<String, Object> u : StandInBackend.users()) if (pseudo.equals(u.get("pseudo"))) return u;
        return null;
    }

    @Test
    public void aKnownFacebookUserLogsInWithFacebookHisFriendsReachTheServerAndHomeOpens() {
        // The double-brace subclass lets the call pass the Answer itself as the callback.
        // Registration sends null friends, so the fb7 and fb8 list checked below can only come
        // from the login.
        User bob = new Answer<User>() {{
            LoginServiceImpl.registerWithFacebook("fb1", "Bob Ray", null, "bob", "secret", "en", null, this);
        }}.await().result;

        AuthActivity auth = signInWithFacebook("fb1");

        assertStarted(HomeActivity.class, awaitStarted(auth));
        assertEquals(bob.userId, Preferences.getDefaultUser(auth).userId);
        assertEquals(Arrays.asList("fb7", "fb8"), account("bob").get("fbFriends"));
    }

    @Test
    public void anUnknownFacebookUserRegistersWithFacebookWithHisPictureAndFriendsAndHomeOpens() {
        RegisterFbActivity register = open(signInWithFacebook("fb2"), RegisterFbActivity.class);
        // Waits for both the picture file and a closed spinner, so the tap below does not race the
        // picture handling.
        awaitTicking(() -> register.mFileTemp != null && !spinnerShowing());
        type(register, R.id.userField, "bob");
        type(register, R.id.passField, "secret");
        click(register, R.id.signin_button);

        assertStarted(HomeActivity.class, awaitStarted(register));
        Map<String, Object> bob = account("bob");
        assertEquals("fb2", bob.get("facebookId"));
        assertEquals("Bob Ray", bob.get("name"));
        assertEquals(FB_PICTURE, bob.get("picture"));
        assertEquals(Arrays.asList("fb7", "fb8"), bob.get("fbFriends"));
        assertEquals(bob.get("id"), Preferences.getDefaultUser(register).userId);
        // Gender is expected from the Facebook account, because registerWithFacebook takes no
        // gender argument.
        assertEquals("male", Preferences.getDefaultUser(register).gender);
    }

    @Test
    public void aCancelledOrFailedFacebookLoginClosesTheSpinner() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.register_fb_btn);
        // This first tap runs with no Facebook account set by the test, which is the cancelled
        // case; only a closed spinner is required.
        await(() -> !spinnerShowing());

        FacebookStandIn.setLoginError("offline");
        click(auth, R.id.register_fb_btn);
        await(() -> auth.getString(R.string.please_check_internet).equals(toast()));
        assertFalse(spinnerShowing());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void facebookRegistrationChecksThePseudoRefusesATakenOneAndClosesItsSpinnerAfterACropWithNoImage() throws Exception {
        register("ann");
        RegisterFbActivity register = open(signInWithFacebook("fb2"), RegisterFbActivity.class);
        awaitTicking(() -> !spinnerShowing());
        // A one-letter pseudo is refused before any server call, which is why the toast is checked
        // at once without await.
        type(register, R.id.userField, "a");
        type(register, R.id.passField, "secret");
        click(register, R.id.signin_button);
        assertEquals(register.getString(R.string.username_not_correct), toast());

        type(register, R.id.userField, "ann");
        click(register, R.id.signin_button);
        // The pseudo already taken by register("ann") must give this toast and open no next
        // screen.
        await(() -> register.getString(R.string.username_already_exist).equals(toast()));
        assertNull(shadowOf(register).getNextStartedActivity());

        // The crop step returns an empty intent, the case where no image comes back; the spinner
        // opened for it must still close.
        pickFromGallery(register);
        answer(register, new Intent()); // the crop screen answers without an image
        assertFalse(spinnerShowing());
    }

    private static <T extends Activity> WebView page(Activity from, Class<T> screen) {
        return (WebView) open(from, screen).findViewById(R.id.text_container);
    }

    @Test
    public void privacyAndTermsOpenFromTheAuthScreenAndAboutFromTheHomeMenu() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.policy_terms_btn);
        // Item 0 of the policy dialog is privacy and item 1 is terms; the English pages are the
        // ones expected.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("file:///android_asset/html/privacy_en.html", shadowOf(page(auth, PrivacyActivity.class)).getLastLoadedUrl());
        click(auth, R.id.policy_terms_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("file:///android_asset/html/terms_en.html", shadowOf(page(auth, TermsActivity.class)).getLastLoadedUrl());

        User ann = register("ann");
        // Home needs a signed-in user, so both the stored default user and the in-memory connected
        // user are set before it is built.
        Preferences.getInstance().setDefaultUser(auth, ann.userId, ann.password, "female");
        Preferences.getInstance().setConnectedUser(ann);
        // Home is only created and started: its onResume needs socket.io classes the build lacks (see report)
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().start().get();
        ListView menu = (ListView) home.getWindow().getDecorView().findViewById(R.id.menu_list_view);
        // populateItems lays out the adapter's rows so that getChildAt can reach them.
        shadowOf(menu).populateItems();
        // row 0 is the header, the about row is the fifth of the menu
        menu.getChildAt(5).findViewById(R.id.menu_home_layout).performClick();
        AboutActivity about = open(home, AboutActivity.class);
        click(about, R.id.about_terms_btn);
        open(about, TermsActivity.class);
    }
}

/*
 * Robolectric tests walk through the two-step email registration. RegisterMailActivity validates
 * email, pseudo and password and asks the server whether the pseudo is free.
 * RegisterMailSuiteActivity then takes names, gender and an optional cropped photo, and sends the
 * account. The first step passes its data to the second through the intent extras email, username
 * and password, which the third test supplies itself to start the second step alone. Each rejected
 * field gives a toast and a changed text colour, and the checks run in a fixed order, so a fill
 * that fails an early check never reaches a later one.
 */
package com.selvoza.feelic.activities.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.RadioButton;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.preferences.Preferences;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import standin.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterMailActivityTest extends AuthTest {

    /**
     * Starts from AuthActivity and its email-register button, so the first step receives the same
     * intent as in the app.
     */
    private static RegisterMailActivity firstStep() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.register_mail_btn);
        return open(auth, RegisterMailActivity.class);
    }

    /**
     * Types all three fields and submits, so the validation test can try each case on the same
     * screen.
     */
    private static void fill(Activity a, String mail, String user, String pass) {
        type(a, R.id.mailField, mail);
        type(a, R.id.userField, user);
        type(a, R.id.passField, pass);
        click(a, R.id.signin_button);
    }

    /**
     * Reads an EditText's current text colour, which the screen changes to 0xFFFF0000 on a field
     * it rejects.
     */
    private static int color(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void aNewUserRegistersByEmailWithAGalleryPhotoCroppedAndUploadedAndHomeOpens() throws Exception {
        RegisterMailActivity first = firstStep();
        fill(first, "zoe@example.org", "zoe", "secret");
        RegisterMailSuiteActivity second = open(first, RegisterMailSuiteActivity.class);
        // nothing is sent yet: the check only asked whether the pseudo is free
        assertTrue(StandInBackend.users().isEmpty());
        type(second, R.id.firstNameField, "Zoe");
        type(second, R.id.lastNameField, "Ray");
        ((RadioButton) second.findViewById(R.id.auth_gender_female)).setChecked(true);

        // Picking from the gallery leads to a CropImage screen, whose result is handed back with
        // receiveResult; the test then waits until the upload has set pictureUrl and the spinner
        // has closed.
        pickFromGallery(second);
        CropImage crop = open(second, CropImage.class);
        shadowOf(second).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        awaitTicking(() -> second.pictureUrl.length() > 0 && !spinnerShowing());

        click(second, R.id.signin_button);
        // Only the final submit creates the account; the backend record has first and last name
        // joined by a space, and its picture is the uploaded URL.
        assertStarted(HomeActivity.class, awaitStarted(second));
        Map<String, Object> zoe = StandInBackend.users().get(0);
        assertEquals("zoe", zoe.get("pseudo"));
        assertEquals("zoe@example.org", zoe.get("email"));
        assertEquals("Zoe Ray", zoe.get("name"));
        assertEquals("female", zoe.get("gender"));
        assertEquals(second.pictureUrl, zoe.get("picture"));
        // The stored picture is fetched from its URL and must decode to a bitmap of 40 by 40
        // pixels.
        try (InputStream in = new URL(second.pictureUrl).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            assertEquals(40, photo.getWidth());
            assertEquals(40, photo.getHeight());
        }
        // The new account is also saved as the default user, gender included.
        assertEquals(zoe.get("id"), Preferences.getDefaultUser(second).userId);
        assertEquals("female", Preferences.getDefaultUser(second).gender);
    }

    @Test
    public void theFirstStepChecksEmailThenPseudoThenPasswordThenWhetherThePseudoIsTaken() {
        register("ann");
        RegisterMailActivity first = firstStep();
        // Every field is wrong here, yet only the email error appears, which shows that email is
        // checked first and the later checks are skipped.
        fill(first, "zoe@", "z", "p");
        assertEquals(first.getString(R.string.email_not_correct), toast());
        assertEquals(0xFFFF0000, color(first, R.id.mailField));

        // The fixed email now passes, so the one-letter pseudo is the next to be refused.
        fill(first, "zoe@example.org", "z", "p");
        assertEquals(first.getString(R.string.username_not_correct), toast());
        assertEquals(0xFFFF0000, color(first, R.id.userField));

        fill(first, "zoe@example.org", "zoe", "p");
        assertEquals(first.getString(R.string.password_not_correct), toast());
        assertEquals(0xFFFF0000, color(first, R.id.passField));

        // With all fields valid, "Ann" matches the existing "ann" account; the taken-pseudo toast
        // comes from a server reply, is awaited, and no second step starts.
        fill(first, "zoe@example.org", "Ann", "secret");
        await(() -> first.getString(R.string.username_already_exist).equals(toast()));
        assertEquals(0xFFFF0000, color(first, R.id.userField));
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void theSecondStepChecksTheNamesNeedsAGenderAndClosesItsSpinnerAfterACropWithNoImage() throws Exception {
        // The extras the first step would pass are given directly, so the second step runs without
        // the first.
        Intent step = new Intent().putExtra("email", "zoe@example.org").putExtra("username", "zoe").putExtra("password", "secret");
        RegisterMailSuiteActivity second = Robolectric.buildActivity(RegisterMailSuiteActivity.class, step).setup().get();
        // A one-letter first name is refused, and so is a last name containing a digit.
        type(second, R.id.firstNameField, "Z");
        type(second, R.id.lastNameField, "Ray");
        click(second, R.id.signin_button);
        assertEquals(second.getString(R.string.firstname_not_correct), toast());

        type(second, R.id.firstNameField, "Zoe");
        type(second, R.id.lastNameField, "R4y");
        click(second, R.id.signin_button);
        assertEquals(second.getString(R.string.lastname_not_correct), toast());

        // With valid names but no gender chosen, submit must not show the spinner, so nothing is
        // sent.
        type(second, R.id.lastNameField, "Ray");
        click(second, R.id.signin_button);
        assertFalse(spinnerShowing());

        // The test expects a crop result with no image to leave the spinner hidden and to create
        // no account.
        pickFromGallery(second);
        // the crop screen answers without an image
        answer(second, new Intent());
        assertFalse(spinnerShowing());
        assertTrue(StandInBackend.users().isEmpty());
    }
}

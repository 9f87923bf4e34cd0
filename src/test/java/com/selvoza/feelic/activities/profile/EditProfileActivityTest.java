/*
 * Robolectric tests for the profile editor. The screen is reached from the profile's menu and from
 * Home's gender prompt, or opened directly. Each test starts with "ann" (named "Ann Smith") signed
 * in. Saves are checked on the backend's stored user, found with stored(), and on Preferences.
 * pickPhoto runs the gallery pick and the crop activity for real, so a photo upload happens before
 * the save.
 */
package com.selvoza.feelic.activities.profile;

import static com.selvoza.feelic.activities.profile.Accounts.register;
import static com.selvoza.feelic.activities.profile.Accounts.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;

import eu.janmuller.android.simplecropimage.CropImage;
import standin.backend.StandInBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest extends AppTest {

    User ann;

    @Before
    public void account() {
        ann = signIn(register("ann", "Ann Smith"));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static Map<String, Object> stored(String pseudo) {
        // Returns null when no stored user has that pseudo.
        for (Map<String, Object> u : StandInBackend.users()) if (pseudo.equals(u.get("pseudo"))) return u;
        return null;
    }

    /** Picks a photo from the gallery; it is cropped and uploaded. */
    static void pickPhoto(EditProfileActivity e) throws Exception {
        // Item 1 of the photo dialog is the gallery choice.
        e.findViewById(R.id.photo_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(e).getNextStartedActivity();
        // A real 40 x 20 PNG is written to a temp file so the crop screen has an image to decode.
        File png = File.createTempFile("photo", ".png");
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the picked file as the gallery result is what makes the editor start the crop
        // activity.
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadowOf(e).getNextStartedActivity();
        // The crop activity is run for real and its result handed back, which starts the upload;
        // callers then wait for pictureUrl.
        CropImage c = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadowOf(e).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    @Test
    public void editingFromTheProfileSavesEverythingAndTheProfileReloads() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().start().get();
        ListView side = home.findViewById(R.id.menu_list_view);
        side.getAdapter().getView(0, null, side).performClick(); // the user at the top of the menu
        // The profile is built from the intent Home started, just as the menu tap would launch it.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The my_profile label marks ann's own profile, so the common-friends count stays hidden.
        await(() -> ProfileActivityTest.text(p, R.id.profile_action_btn).equals(p.getString(R.string.my_profile)));
        assertEquals(View.GONE, p.findViewById(R.id.profile_incommon_count_layout).getVisibility());
        p.findViewById(R.id.profile_more_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is passed to onMenuItemClick directly rather than tapped in the popup.
        p.onMenuItemClick(menu.getMenu().findItem(R.id.edit_profile));
        Intent edit = shadowOf(p).getNextStartedActivity();

        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        assertEquals("Ann Smith", ((EditText) e.findViewById(R.id.nameField)).getText().toString());
        pickPhoto(e);
        await(() -> e.pictureUrl != null);
        type(e, R.id.nameField, "Ann Lee");
        type(e, R.id.mailField, "ann.lee@example.org");
        type(e, R.id.passField, "newpass");
        type(e, R.id.passConfirmField, "newpass");
        e.findViewById(R.id.edit_gender_male).performClick();
        e.findViewById(R.id.save_button).performClick();
        // The editor finishing is the sign that the save succeeded.
        await(e::isFinishing);

        Map<String, Object> u = stored("ann");
        assertEquals("Ann Lee", u.get("name"));
        assertEquals("ann.lee@example.org", u.get("email"));
        assertEquals("newpass", u.get("password"));
        assertEquals("male", u.get("gender"));
        assertTrue(((String) u.get("picture")).startsWith(StandInBackend.PUBLIC_BASE));

        // Handing the editor's result back to the profile makes it reload, which shows up as the
        // new name.
        shadowOf(p).receiveResult(edit, shadowOf(e).getResultCode(), null);
        await(() -> ProfileActivityTest.text(p, R.id.profile_user_name).equals("Ann Lee"));
    }

    @Test
    public void homesGenderPromptOpensItAndTheGenderIsSaved() {
        // With the gender set to the text "null", Home opens the update-gender prompt on start.
        ann.gender = "null"; // no gender known
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).create().start().get();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.getString(R.string.update_gender_msg), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the start the positive button posted, so the edit intent can be read.
        shadowOf(h.getMainLooper()).idle();
        Intent edit = shadowOf(h).getNextStartedActivity();

        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        e.findViewById(R.id.edit_gender_male).performClick();
        e.findViewById(R.id.save_button).performClick();
        await(e::isFinishing);
        assertEquals("male", stored("ann").get("gender"));
        // The gender reaches both the server and the stored default user, while the connected
        // user's name is left unchanged.
        assertEquals("male", Preferences.getDefaultUser(e).gender);
        assertEquals("Ann Smith", Preferences.getInstance().getConnectedUser().name);
    }

    @Test
    public void afterARestartTheFieldsComeFromTheServer() {
        Preferences.getInstance().setConnectedUser(null); // only the stored id, password and gender
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // With no connected user, the fields are filled only after the server replies, hence the
        // wait.
        await(() -> ((EditText) e.findViewById(R.id.nameField)).getText().toString().equals("Ann Smith"));
        assertEquals("ann@example.org", ((EditText) e.findViewById(R.id.mailField)).getText().toString());
        assertTrue(((android.widget.RadioButton) e.findViewById(R.id.edit_gender_female)).isChecked());
    }

    @Test
    public void wrongFieldsAreRefusedBeforeAnythingIsSent() {
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Each row holds name, mail, password, confirmation and the expected string resource name.
        // Each row makes one field wrong in turn.
        String[][] cases = {
                {"Al", "ann@example.org", "", "", "edit_profile_name_not_correct"},
                {"Ann Smith", "ann@nowhere", "", "", "email_not_correct"},
                {"Ann Smith", "ann@example.org", "a b", "a b", "password_not_correct"},
                {"Ann Smith", "ann@example.org", "newpass", "other", "edit_profile_passwords_differ"}};
        for (String[] c : cases) {
            type(e, R.id.nameField, c[0]);
            type(e, R.id.mailField, c[1]);
            type(e, R.id.passField, c[2]);
            type(e, R.id.passConfirmField, c[3]);
            e.findViewById(R.id.save_button).performClick();
            // Turns the resource name in the row into its id at run time.
            int id = e.getResources().getIdentifier(c[4], "string", e.getPackageName());
            assertEquals(e.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // The editor stays open and the server name is untouched, so every refusal happened before
        // anything was sent.
        assertTrue(!e.isFinishing());
        assertEquals("Ann Smith", stored("ann").get("name"));
    }

    @Test
    public void anEmailOfAnotherAccountIsRefusedByTheServer() {
        // Bob's account is created only so that his mail is already taken.
        register("bob", "Bob Brown");
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(e, R.id.mailField, "bob@example.org");
        e.findViewById(R.id.save_button).performClick();
        await(() -> e.getString(R.string.edit_profile_not_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!e.isFinishing());
        // After the server refuses, the local connected user keeps the old mail.
        assertEquals("ann@example.org", Preferences.getInstance().getConnectedUser().email);
    }
}

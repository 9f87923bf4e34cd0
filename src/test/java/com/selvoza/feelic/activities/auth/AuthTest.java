/*
 * Collects the moves the sign-in tests share, on top of AppTest: typing, tapping, reading the
 * latest toast or dialog, and following started intents. Robolectric records started activities
 * without launching them, so open and answer replay them by hand from the shadow's queue. Each
 * test begins with no connected user and FacebookStandIn reset.
 */
package com.selvoza.feelic.activities.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the sign-in tests: a clean device, and the moves a user makes on a screen. */
public abstract class AuthTest extends AppTest {

    @Before
    public void cleanDevice() {
        // The Preferences singleton outlives a single test, so any connected user left by an
        // earlier test is cleared here.
        Preferences.getInstance().setConnectedUser(null);
        FacebookStandIn.reset();
    }

    /** An account made on the stand-in server with password "secret". */
    static User register(String pseudo) {
        return newAccount(pseudo, "Ann Lee", "female");
    }

    static Intent awaitStarted(Activity from) {
        // peek leaves the intent queued, so the get below returns and removes that same one. A
        // second awaitStarted then waits for the next start.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits letting the clock run too, for Picasso, whose dispatcher batches its answers with a delay. */
    static void awaitTicking(Callable<Boolean> done) {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.call();
        });
    }

    static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Starts, as Android would, the screen the activity asks for. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = awaitStarted(from);
        assertStarted(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * This looks only at the latest dialog of any kind, so an alert dialog opened after the
     * progress dialog hides the progress dialog's state.
     */
    static boolean spinnerShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** Hands a started activity's result back, as Android does when it finishes. */
    static void answer(Activity to, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(to).getNextStartedActivityForResult();
        // A start for result is also queued as a plain start. It is removed here too, or a later
        // awaitStarted would return it again.
        shadowOf(to).getNextStartedActivity();
        // The result is always RESULT_OK; the no-image case is signalled only by the data.
        shadowOf(to).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** Picks a 60x40 photo from the gallery through the photo button; the crop screen is asked next. */
    static void pickFromGallery(Activity a) throws IOException {
        File picked = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(a, R.id.photo_btn);
        // Item 1 of the photo dialog is the gallery choice, confirmed by the ACTION_PICK check
        // below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_PICK, shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
        answer(a, new Intent().setData(Uri.fromFile(picked)));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

/*
 * Robolectric tests drive the sign-in screen and the password recovery screen it opens, reaching
 * both from AuthActivity by a click and open, so each activity gets the intent the app itself
 * builds. Each test first registers an account on StandInBackend, then types into fields and
 * clicks, and reads toasts, started activities and stored preferences to see the outcome. Local
 * refusals are asserted at once, while server replies are awaited. The recovery result is handed
 * back to the login screen with receiveResult.
 */
package com.selvoza.feelic.activities.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;

import standin.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest extends AuthTest {

    /**
     * Builds AuthActivity through its full lifecycle, clicks its connect button and opens the
     * activity it started, so LogInActivity receives the intent AuthActivity gave it.
     */
    private static LogInActivity loginScreen() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.conect);
        return open(auth, LogInActivity.class);
    }

    @Test
    public void aUserLogsInWithPseudoAndPasswordIsStoredAndHomeOpens() {
        User ann = register("ann");
        LogInActivity login = loginScreen();
        // The pseudo is typed as "Ann" though the account was registered as "ann", and sign-in is
        // still expected to succeed.
        type(login, R.id.userField, "Ann");
        type(login, R.id.passField, "secret");
        click(login, R.id.signin_button);

        assertStarted(HomeActivity.class, awaitStarted(login));
        // Both the in-memory connected user and the user persisted as default must carry the
        // registered id; Scene.home shows that a later start reads the default.
        assertEquals(ann.userId, Preferences.getInstance().getConnectedUser().userId);
        assertEquals(ann.userId, Preferences.getDefaultUser(RuntimeEnvironment.getApplication()).userId);
    }

    @Test
    public void emptyFieldsAWrongPasswordAndNoServerAreToldAndTheScreenStays() {
        register("ann");
        LogInActivity login = loginScreen();
        type(login, R.id.userField, "ann");
        click(login, R.id.signin_button);
        // With the password still empty, the refusal comes before any request, so the toast is
        // asserted at once; the next two outcomes depend on a server reply and are awaited.
        assertEquals(login.getString(R.string.empty_fields), toast());

        type(login, R.id.passField, "nope");
        click(login, R.id.signin_button);
        await(() -> login.getString(R.string.access_denied).equals(toast()));

        // With the backend stopped, even the right password fails, this time with the connectivity
        // message; no activity starts and no default user is stored.
        StandInBackend.stop();
        type(login, R.id.passField, "secret");
        click(login, R.id.signin_button);
        await(() -> login.getString(R.string.please_check_internet).equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Preferences.getDefaultUser(login));
    }

    private static RecoverPasswordActivity recoverScreen(LogInActivity login) {
        click(login, R.id.forget_password_text);
        // The recovery screen is started for a result with request code 1; peek leaves the intent
        // queued for open.
        ShadowActivity.IntentForResult asked = shadowOf(login).peekNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        return open(login, RecoverPasswordActivity.class);
    }

    @Test
    public void aPasswordIsRecoveredByPseudoAndThePseudoIsHandedBackToLogin() {
        register("ann");
        LogInActivity login = loginScreen();
        RecoverPasswordActivity recover = recoverScreen(login);
        type(recover, R.id.userField, "ann");
        click(recover, R.id.signin_button);

        await(recover::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recover).getResultCode());
        // The finished screen's result code and intent are passed to the login screen by hand, and
        // the login screen puts the returned pseudo into its user field.
        shadowOf(login).receiveResult(new Intent(login, RecoverPasswordActivity.class), Activity.RESULT_OK,
                shadowOf(recover).getResultIntent());
        assertEquals("ann", ((TextView) login.findViewById(R.id.userField)).getText().toString());
        // The backend records each recovery as kind and value; a plain pseudo is recorded as
        // pseudo:ann.
        assertEquals("[pseudo:ann]", StandInBackend.passwordRecoveries().toString());
    }

    @Test
    public void anEmailIsRecoveredAsEmailWhileAnEmptyOrUnknownInputStays() {
        register("ann");
        RecoverPasswordActivity recover = recoverScreen(loginScreen());
        // With the field empty, the screen refuses locally with the empty-fields toast.
        click(recover, R.id.signin_button);
        assertEquals(recover.getString(R.string.empty_fields), toast());

        type(recover, R.id.userField, "bob");
        click(recover, R.id.signin_button);
        // An unknown pseudo goes to the server; once the spinner closes, the screen must still be
        // open.
        await(() -> !spinnerShowing());
        assertFalse(recover.isFinishing());

        type(recover, R.id.userField, "ann@example.org");
        click(recover, R.id.signin_button);
        await(recover::isFinishing);
        // For an email the screen finishes, but returns no pseudo under recoverusername, and the
        // backend records the recovery as an email.
        assertNull(shadowOf(recover).getResultIntent().getStringExtra("recoverusername"));
        assertEquals("[email:ann@example.org]", StandInBackend.passwordRecoveries().toString());
    }
}

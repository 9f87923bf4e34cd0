package com.selvoza.feelic.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.home.activities.SettingsActivity;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.common.fragments.feelmeter.Accounts;
import com.selvoza.feelic.core.notifications.DailyNotificationReceiver;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;

import java.util.Calendar;
import java.util.Map;

import standin.backend.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTest {

    /**
     * The signed-in account; served() matches the backend record against its userId.
     */
    private User me;
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        // Signing in first means the activity is set up with ann already connected.
        me = Accounts.signIn("ann");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Opens a visibility row and picks an item of its dialog, as a tap would. */
    private void choose(int row, int item) {
        settings.findViewById(row).performClick();
        // getLatestAlertDialog returns the dialog the row click just opened, and item indices are
        // zero-based, so 1 and 2 pick the second and third entries.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private Map<String, Object> served() {
        // Scans every stored user for the one whose "id" equals ann's. It fails with an
        // AssertionError rather than returning null, so callers can read fields directly.
        for (Map<String, Object> u : StandInBackend.users()) if (u.get("id").equals(me.userId)) return u;
        throw new AssertionError("no user");
    }

    @Test
    public void settingsAreSavedAndLogoutGoesBackToTheStart() {
        // Item 1 of the feel-meter dialog is stored as "friends" on the server and shown as
        // "Friends". The await is needed because the save is asynchronous.
        choose(R.id.settings_feelmeter_layout, 1);
        await(() -> "friends".equals(served().get("feelMeterVisibility")));
        assertEquals("Friends", text(R.id.settings_feelmeter_visibility));
        choose(R.id.settings_feelmap_layout, 2);
        // Waits on the local connected user, then checks the server holds the same value. The
        // field name mapVisibililty is used as the entity declares it.
        await(() -> "me".equals(Preferences.getInstance().getConnectedUser().mapVisibililty));
        assertEquals("me", served().get("mapVisibility"));
        assertEquals(settings.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());

        // The friends-request row toggles synchronously, so its label and preference are checked
        // without waiting.
        settings.findViewById(R.id.settings_friends_notif_layout).performClick();
        assertEquals(settings.getString(R.string.settings_disabled), text(R.id.settings_friends_notif_visibility));
        assertEquals(false, Preferences.getInstance().isFriendsRequestAlertEnabled(settings));

        // Enabling the daily check shows the default time 20:00 before the picker is ever used.
        settings.findViewById(R.id.settings_daily_check).performClick();
        assertEquals("20:00", text(R.id.settings_daily_notif_time));
        settings.findViewById(R.id.settings_daily_time_notif_layout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime followed by the positive button stands in for choosing 07:05; the label comes
        // back zero-padded as "07:05".
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", text(R.id.settings_daily_notif_time));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(DailyNotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger time is read in local time and compared as minutes of the day (7 * 60 + 5 =
        // 425), so the alarm's date does not matter.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        settings.findViewById(R.id.settings_logout_layout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the logout confirmation posted, so the splash intent
        // and the cleared users exist before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertNull(Preferences.getDefaultUser(settings));
        assertNull(Preferences.getInstance().getConnectedUser());
    }

    @Test
    public void loggingOutWhileTheFriendsLoadIsNoCrash() {
        Accounts.befriend(Accounts.register("bob"), me);
        settings.findViewById(R.id.settings_logout_layout).performClick();
        // The friends load starts between the logout tap and its confirmation, so it finishes
        // after the connected user is cleared. The test passes if nothing crashes and ann's own
        // User object still receives its one friend.
        Preferences.getInstance().loadUserFriends(); // as Home does 10 s after it opens
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> me.friends.size() == 1);
        assertNull(Preferences.getInstance().getConnectedUser());
    }

    @Test
    public void choosingArabicRestartsHomeInArabic() {
        // Picking Arabic synchronously stores the language, restarts Home with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        settings.findViewById(R.id.settings_radioButton_arabic).performClick();
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(Preferences.isAppLanguageArabic(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aVisibilityTheServerRefusesIsReported() {
        StandInBackend.stop();
        choose(R.id.settings_feelmeter_layout, 2);
        await(() -> settings.getString(R.string.settings_not_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("public", Preferences.getInstance().getConnectedUser().feelmeterVisibility);
    }
}

/*
 * Checks the quote notification settings panel. It opens the quotes tab on a fresh database
 * through QuoteFragmentTest.openQuotes(), then reads the scheduled alarms from AlarmManager's
 * shadow. Each radio button click is checked against both the stored preference and the remaining
 * alarms, and closing the panel must remove QuoteSettingsFragment from the fragment manager.
 */
package com.selvoza.feelic.common.fragments.quotes_settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.RadioButton;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.common.fragments.feelmeter.Accounts;
import com.selvoza.feelic.common.fragments.quotes.QuoteFragmentTest;
import com.selvoza.feelic.common.fragments.quotes_settings.classes.QuoteSettingsFragment;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.database.db.DBHelper;

import java.util.Calendar;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class QuoteSettingsFragmentTest extends AppTest {

    /** Quote notification alarms (request codes 999 to 1008) by request code, with their hour. */
    private static TreeMap<Integer, Integer> quoteAlarms(HomeActivity home) {
        TreeMap<Integer, Integer> m = new TreeMap<>();
        AlarmManager am = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // The request code comes from each alarm's PendingIntent, and the hour from its
            // trigger time in the default time zone.
            int code = shadowOf(a.operation).getRequestCode();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.triggerAtTime);
            // Alarms outside the range are ignored. Keying by code sorts toString, as in
            // "{1000=9}", and two alarms with the same code keep the last hour.
            if (code >= 999 && code <= 1008) m.put(code, c.get(Calendar.HOUR_OF_DAY));
        }
        return m;
    }

    @Test
    public void quoteNotificationsCanBeSetToOneADayOrNoneAndThePanelCloses() {
        DBHelper.closeHelper();
        DBHelper.dbHelper = null;
        Accounts.signIn("ann");
        HomeActivity home = QuoteFragmentTest.openQuotes();
        // Opening Home leaves five quote alarms, matching the five-a-day option checked by
        // default.
        assertEquals(5, quoteAlarms(home).size());

        home.findViewById(R.id.quotes_settings_button).performClick();
        QuoteFragmentTest.idle();
        assertTrue(((RadioButton) home.findViewById(R.id.quotes_notification_five)).isChecked());

        home.findViewById(R.id.quotes_notification_one).performClick();
        assertEquals("one", Preferences.getTypeOfAlarmService(home));
        // "one" leaves a single alarm, code 1000 at hour 9.
        assertEquals("{1000=9}", quoteAlarms(home).toString());

        home.findViewById(R.id.quotes_notification_none).performClick();
        assertEquals("none", Preferences.getTypeOfAlarmService(home));
        // "none" cancels every alarm in the range.
        assertEquals(0, quoteAlarms(home).size());

        home.findViewById(R.id.quotes_settings_close_button).performClick();
        QuoteFragmentTest.idle();
        assertEquals(null, findSettings(home));
    }

    private static QuoteSettingsFragment findSettings(HomeActivity home) {
        // Walks all fragments and returns null when no QuoteSettingsFragment remains.
        for (Object f : home.getSupportFragmentManager().getFragments())
            if (f instanceof QuoteSettingsFragment) return (QuoteSettingsFragment) f;
        return null;
    }
}

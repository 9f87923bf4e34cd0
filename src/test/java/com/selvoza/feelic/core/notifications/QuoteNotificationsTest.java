/*
 * Tests the alarm-driven quote notifications. Alarm schedules broadcasts to AlarmeReciever, told
 * apart by request code or by the idNotification extra. deliver fires or sends such a broadcast,
 * idles the main looper so the receiver runs, and then runs the QuotesNotificationsService it
 * started. The download alarm must fill QuoteManager before a daily alarm can show a quote.
 * openedPage follows a notification's tap into HomeActivity and reads which quote page it shows.
 */
package com.selvoza.feelic.core.notifications;

import static com.selvoza.feelic.core.notifications.Feelers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.splash.SplashActivity;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.database.managers.NewDayManager;
import com.selvoza.feelic.database.managers.QuoteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class QuoteNotificationsTest extends AppTest {

    /** Delivers a quote alarm's broadcast and runs the service AlarmeReciever starts. */
    static void deliver(Runnable broadcast) {
        // Earlier starts are drained so the next started service is the one this broadcast caused.
        clearStarted();
        broadcast.run();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        // The test fails here, with a clear cause, if the receiver started some other service.
        assertEquals(QuotesNotificationsService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(QuotesNotificationsService.class, service).create().startCommand(0, 1);
    }

    static void fire(ScheduledAlarm alarm) {
        deliver(() -> alarms().fireAlarm(alarm));
    }

    @Test
    public void theMorningQuoteAlarmShowsAStoredQuoteThatOpensInHomesQuotesTab() {
        store(register("Ann"), true);
        // Each Alarm reuses one Intent; Robolectric keeps it by reference (Android copies it), so one Alarm per schedule.
        new Alarm(app()).setDownloadQuotesAlarm(app());
        // 8888 is the request code the download alarm is found by; the quotes arrive after fire
        // returns, so the test polls until more than five are stored.
        fire(alarm(AlarmeReciever.class, 8888));
        await(() -> QuoteManager.getInstance(app()).getQuotes().size() > 5);

        new Alarm(app()).setOneAlarm(app());
        fire(alarm(AlarmeReciever.class, 1000));
        // The alarm with code 1000 is expected to post notification 1005 showing the sixth stored
        // quote (index 5), and its tap must carry idQuote 5 to Home.
        Quote quote = QuoteManager.getInstance(app()).getQuotes().get(5);
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1005);
        assertEquals(quote.getContent(), shadowOf(shown).getContentText());
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        Intent home = opens[opens.length - 1];
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(5, home.getIntExtra("idQuote", 0));

        assertEquals(5, openedPage(home));

        // a second notification opens its own quote, and a plain start after that opens on feelings
        deliver(() -> app().sendBroadcast(new Intent(app(), AlarmeReciever.class).putExtra("idNotification", 2)));
        opens = shadowOf(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1006).contentIntent).getSavedIntents();
        assertEquals(6, openedPage(opens[opens.length - 1]));
        // A Home started without extras shows the feelings fragment and never creates the quotes
        // one.
        HomeActivity plain = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(plain.getSupportFragmentManager().findFragmentByTag("feelings").isVisible());
        assertEquals(null, plain.getSupportFragmentManager().findFragmentByTag("quotes"));
    }

    @Test
    public void aQuoteTapWithNoUserInMemoryOpensThatQuoteAfterTheSplash() {
        store(register("Ann"), true);
        Robolectric.buildActivity(HomeActivity.class).setup(); // downloads the quotes
        await(() -> QuoteManager.getInstance(app()).getQuotes().size() > 9);
        // Bob is stored but not in memory, so a Home opened from a notification has no user and
        // must hand over to Splash.
        store(register("Bob"), false);
        clearStarted();
        // isFromNotif and idQuote are the extras a quote notification's tap carries.
        Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)
                .putExtra("isFromNotif", true).putExtra("idQuote", 6)).setup();
        Intent splash = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null); // after Bob's login
        // The Home that Splash starts after the login must still open on quote page 6.
        assertEquals(6, openedPage(shadowOf(app()).getNextStartedActivity()));
    }

    /** Opens Home as the notification's tap does, and closes it; returns the quote page it showed. */
    static int openedPage(Intent tap) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        // setup runs the activity up to resume; idling lets work it posted on the main looper
        // finish before the pager's current item is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("quotes").isVisible());
        int page = ((ViewPager) activity.findViewById(R.id.quotes_pager)).getCurrentItem();
        activity.finish();
        return page;
    }

    @Test
    public void theNewDayAlarmOnlyMarksANewDay() {
        store(register("Ann"), true);
        Robolectric.buildActivity(HomeActivity.class).setup(); // its first run makes the new-day table
        // Status 8 is set first, so a result of 6 can only come from the 8889 broadcast; that
        // broadcast must post no notification.
        NewDayManager.getInstance(app()).setStatus(8);
        deliver(() -> app().sendBroadcast(new Intent(app(), AlarmeReciever.class).putExtra("idNotification", 8889)));
        assertEquals(6, NewDayManager.getInstance(app()).getStatus());
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}

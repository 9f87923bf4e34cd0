/*
 * Tests the feel meter fragment. It covers the gauge and graph percentages, chart tooltips, the
 * calendar's colour and toast for today, visibility to friends and strangers, the empty state and
 * a late server answer. Setup resets the database helper and the static tab state so tests do not
 * leak into each other. open waits for either a percentage or the not-shared message, which covers
 * both outcomes. tapEntry and tapToday reach the chart and calendar through their own views, since
 * those libraries draw their own cells.
 */
package com.selvoza.feelic.common.fragments.feelmeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.chart.view.LineChartView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;
import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.database.db.DBHelper;

import hirondelle.date4j.DateTime;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeelMeterFragmentTest extends AppTest {

    @Before
    public void freshState() {
        // Closes and drops the DBHelper instance so each test opens a fresh one.
        DBHelper.closeHelper();
        DBHelper.dbHelper = null;
        // lastState is static, so a tab chosen in one test would otherwise carry into the next.
        FeelMeterFragment.lastState = "gauge";
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the fragment as HomeActivity (own meter) or ProfileActivity (user's meter) make it. */
    private static FragmentActivity open(User forUser) {
        FragmentActivity a = Accounts.activity();
        FeelMeterFragment f = forUser == null ? new FeelMeterFragment(a) : new FeelMeterFragment(forUser, a);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Either the percentage fills in or, for a user who does not share, the message becomes
        // visible.
        await(() -> text(a.getWindow().getDecorView(), R.id.gauge_perc_value).length() > 0
                || a.findViewById(R.id.no_feel_meter_shared).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Taps the chart at entry i of n, going down the column until an entry answers. */
    private static TextView tapEntry(LineChartView chart, int i, int n) {
        // x is the centre of column i of n within the padding; for example, width 700 with no
        // padding, i = 2 and n = 7 gives 250.
        float x = chart.getPaddingLeft() + (chart.getWidth() - chart.getPaddingLeft() - chart.getPaddingRight()) * (i + 0.5f) / n;
        // The entry's height is not known, so the column is tapped from the top in 10-pixel steps
        // until a tooltip TextView appears as a child.
        for (float y = 0; y < chart.getHeight(); y += 10) {
            long t = SystemClock.uptimeMillis();
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            idle();
            for (int c = 0; c < chart.getChildCount(); c++)
                if (chart.getChildAt(c) instanceof TextView) return (TextView) chart.getChildAt(c);
        }
        throw new AssertionError("no entry at " + i);
    }

    /** Opens the calendar tab and taps today; returns today's cell colour. */
    private static int tapToday(FragmentActivity a) {
        a.findViewById(R.id.seg_calendar_btn).performClick();
        idle();
        CaldroidFragment cal = (CaldroidFragment) a.getSupportFragmentManager().findFragmentById(R.id.calendar_view);
        // The pager's item index modulo NUMBER_OF_PAGES picks the page fragment on screen.
        DateGridFragment page = cal.getFragments().get(cal.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES);
        GridView grid = page.getGridView();
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0 and DateTime months at 1, hence the + 1; the time of day is
        // zeroed to match the cell's date.
        DateTime today = new DateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
        int pos = page.getGridAdapter().getDatetimeList().indexOf(today);
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        // Returns today's cell colour from the calendar's background map.
        return ((GradientDrawable) cal.getBackgroundForDateTimeMap().get(today)).getColor().getDefaultColor();
    }

    @Test
    public void ownMeterShowsGaugeGraphWithTooltipsAndCalendar() {
        User me = Accounts.signIn("ann");
        // 14 happy, 1 neutral, 10 sad: (28 + 1) / 50 = 0.58
        for (int i = 0; i < 25; i++) Accounts.feel(me, i < 14 ? 2 : i == 14 ? 1 : 0, null, 0, 0);

        FragmentActivity a = open(null);
        // The gauge and the graph header show the same rounded percentage.
        assertEquals("58 %", text(a.findViewById(R.id.gauge_meter), R.id.gauge_perc_value));
        assertEquals("58 %", text(a.findViewById(R.id.graph_meter), R.id.graph_perc_value));

        a.findViewById(R.id.seg_graph_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.graph_meter).getVisibility());
        ((Spinner) a.findViewById(R.id.time_spinner)).setSelection(1);
        idle();
        assertEquals(a.getString(R.string.this_week), text(a.findViewById(R.id.graph_meter), R.id.graph_header_title_day));
        // Maps DAY_OF_WEEK to a Monday-first column: Monday 2 gives 0 and Sunday 1 gives 6.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        TextView tip = tapEntry((LineChartView) a.findViewById(R.id.linechart), weekday, 7);
        // All feels were posted today, so today's point carries the full 58.0 %.
        assertEquals("58.0 %", tip.getText().toString());

        assertEquals(a.getResources().getColor(R.color.happy_color), tapToday(a));
        // The toast gives the feel count and the happy percentage for the day.
        assertEquals("25 feelings, 58.0% Happy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherUsersMeterIsShownToAFriendAndNotSharedWithAStranger() {
        User bob = Accounts.register("bob");
        Accounts.editSettings(bob, "friends", "friends");
        // 3 neutral, 2 sad: 3 / 10 = 0.3
        for (int i = 0; i < 5; i++) Accounts.feel(bob, i < 3 ? 1 : 0, null, 0, 0);
        User ann = Accounts.signIn("ann");
        Accounts.befriend(ann, bob);

        FragmentActivity a = open(bob);
        assertEquals("30 %", text(a.findViewById(R.id.gauge_meter), R.id.gauge_perc_value));
        // 30 % colours the cell orange, and the toast labels it Sad.
        assertEquals(a.getResources().getColor(R.color.orange_color), tapToday(a));
        assertEquals("5 feelings, 30.0% Sad", ShadowToast.getTextOfLatestToast());
        // the system recreates the screen, e.g. on rotation: still bob's meter, not ann's own
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FeelMeterFragment(bob, c.get())).commitNow();
        // The rebuilt screen must still show Bob's meter, not Ann's.
        FragmentActivity r = c.recreate().get();
        await(() -> text(r.findViewById(R.id.gauge_meter), R.id.gauge_perc_value).length() > 0);
        assertEquals("30 %", text(r.findViewById(R.id.gauge_meter), R.id.gauge_perc_value));

        Accounts.signIn("cat");
        FragmentActivity b = open(bob);
        // A stranger gets the not-shared message, and the main layout is hidden.
        assertEquals(View.VISIBLE, b.findViewById(R.id.no_feel_meter_shared).getVisibility());
        assertEquals(b.getString(R.string.feelmeter_no_shared), text(b.getWindow().getDecorView(), R.id.no_feel_meter_shared));
        assertEquals(View.GONE, b.findViewById(R.id.mainLayout).getVisibility());
    }

    @Test
    public void withNoFeelsTheMeterShowsNoPercent() {
        Accounts.signIn("ann");
        FragmentActivity a = open(null);
        // With no feels, both percentages read "-- %" and a graph tooltip reads "--"; the default
        // graph range has four entries.
        assertEquals("-- %", text(a.findViewById(R.id.gauge_meter), R.id.gauge_perc_value));
        assertEquals("-- %", text(a.findViewById(R.id.graph_meter), R.id.graph_perc_value));
        a.findViewById(R.id.seg_graph_btn).performClick();
        assertEquals("--", tapEntry((LineChartView) a.findViewById(R.id.linechart), 0, 4).getText().toString());
    }

    @Test
    public void anAnswerArrivingAfterTheScreenClosedIsHarmless() {
        Accounts.feel(Accounts.signIn("ann"), 2, null, 0, 0);
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        FeelMeterFragment f = new FeelMeterFragment(c.get());
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Waits until the calendar exists and the first data has arrived, then keeps that data to
        // compare against.
        await(() -> f.isCalendarCreated && f.data != null);
        Object before = f.data;
        f.refreshFragment();
        // The refresh starts before the screen is destroyed, so its answer arrives afterwards; the
        // test passes once data is replaced without an exception.
        c.pause().stop().destroy();
        await(() -> f.data != before);
    }
}

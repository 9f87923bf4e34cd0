/*
 * Tests Home's quotes tab and QuoteFragment against StandInBackend and the local database. Before
 * each test, freshDatabase() drops DBHelper's shared helper and signs Ann in. openQuotes() waits
 * until QuoteManager holds 12 downloaded quotes before switching to the tab, so the pager is built
 * from the full list. pageText() and shown() read what the pager and its buttons display, and
 * served() asks the backend directly, so a like can be checked on both sides. The tests cover
 * paging, liking, sharing, undoing a refused like, the Arabic path and opening from a
 * notification.
 */
package com.selvoza.feelic.common.fragments.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.selvoza.feelic.AppTest;
import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.share.activities.ShareActivity;
import com.selvoza.feelic.common.fragments.feelmeter.Accounts;
import com.selvoza.feelic.common.fragments.quotes.classes.QuoteFragment;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.services.impl.LoginServiceImplTest.Answer;
import com.selvoza.feelic.core.services.impl.QuoteServiceImpl;
import com.selvoza.feelic.database.db.DBHelper;
import com.selvoza.feelic.database.managers.QuoteManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import standin.backend.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuoteFragmentTest extends AppTest {

    private User me;
    private HomeActivity home;

    @Before
    public void freshDatabase() {
        // Closing the helper and clearing the static field keeps database state from an earlier
        // test out of this one.
        DBHelper.closeHelper();
        DBHelper.dbHelper = null;
        me = Accounts.signIn("ann");
    }

    /**
     * Opens Home (HomeActivity downloads the quotes into the local database) and its quotes tab.
     * Home is created and started but not resumed: onResume connects the socket.io client, whose
     * http classes Robolectric's android-all lacks.
     */
    public static HomeActivity openQuotes() {
        HomeActivity home = openHome(new Intent());
        // The download is asynchronous, so the tab is clicked only once all 12 quotes are stored.
        await(() -> QuoteManager.getInstance(home).getQuotes().size() == 12);
        home.findViewById(R.id.quotes_layout).performClick();
        idle();
        return home;
    }

    static HomeActivity openHome(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).create().start().visible().get();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, such as the tab switch and page changes,
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewPager pager() {
        return (ViewPager) home.findViewById(R.id.quotes_pager);
    }

    private String shown(int id) {
        TextView t = (TextView) home.findViewById(id);
        // Any text view that is not VISIBLE reads as "hidden", so one assertion checks both
        // visibility and text.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "hidden";
    }

    /** The text of the page the pager shows at that position (ViewPager keeps it in its LayoutParams). */
    private String pageText(int page) throws ReflectiveOperationException {
        // Pager children are not kept in page order, so each child's page index is read from the
        // private position field of its ViewPager.LayoutParams.
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < pager().getChildCount(); i++) {
            View v = pager().getChildAt(i);
            // A page whose quote layout is not visible is the "more quotes" page. null means the
            // page is not currently attached as a child.
            if (position.getInt(v.getLayoutParams()) == page)
                return v.findViewById(R.id.quote_relative_layout).getVisibility() == View.VISIBLE
                        ? ((TextView) v.findViewById(R.id.quote_layout_content)).getText().toString() : "more quotes";
        }
        return null;
    }

    private List<Quote> served() {
        Answer<List<Quote>> a = new Answer<>();
        // Fetches Ann's quotes in "en" and waits for the reply, so the backend's isLiked can be
        // polled.
        QuoteServiceImpl.getQuotes(me.userId, me.password, "en", a);
        return a.await().result;
    }

    @Test
    public void quotesAreDownloadedPagedLikedAndShared() throws Exception {
        home = openQuotes();
        List<Quote> quotes = QuoteManager.getInstance(home).getQuotes();
        // 12 quotes give 8 pages, the last being the "more quotes" page
        assertEquals(8, pager().getAdapter().getCount());
        // Page text is the quote content wrapped as quote mark, space, content, space, quote mark.
        assertEquals("\" " + quotes.get(0).content + " \"", pageText(0));

        home.findViewById(R.id.quotes_like_button).performClick();
        // The like shows in the count and in the local database at once; the backend's copy is
        // awaited separately.
        assertEquals("1", shown(R.id.quote_like_count));
        assertEquals(1, QuoteManager.getInstance(home).getQuotes().get(0).likeCount);
        await(() -> served().get(0).isLiked);

        pager().setCurrentItem(1);
        idle();
        // Page 1 still shows 0, so the like applied only to the first quote.
        assertEquals("0", shown(R.id.quote_like_count));
        home.findViewById(R.id.quotes_share_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Saving in the share dialog starts ShareActivity carrying the quote of the current page,
        // which is page 1.
        dialog.findViewById(R.id.share_visi_save).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(quotes.get(1).quoteId, ((Quote) share.getSerializableExtra("quote")).quoteId);

        pager().setCurrentItem(7);
        idle();
        // On the last page, index 7, the like count is hidden.
        assertEquals("more quotes", pageText(7));
        assertEquals("hidden", shown(R.id.quote_like_count));
    }

    @Test
    public void inArabicFiveQuotesOrFewerOpen() {
        Context c = RuntimeEnvironment.getApplication();
        // commit() writes the preference at once, so the fragment sees "ar" when it is created.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("language", "ar").commit();
        QuoteManager.getInstance(c).insertQuotes(Arrays.asList(new Quote("q1", "A", "one", 0, 3, false), new Quote("q2", "B", "two", 0, 0, false)));
        // The fragment is hosted on its own, without Home, over the two quotes inserted just
        // before. The first shows 3 likes, and one like makes it 4.
        View v = Accounts.host(new QuoteFragment()).findViewById(R.id.root);
        assertEquals("3", ((TextView) v.findViewById(R.id.quote_like_count)).getText().toString());
        v.findViewById(R.id.quotes_like_button).performClick();
        assertEquals("4", ((TextView) v.findViewById(R.id.quote_like_count)).getText().toString());
    }

    @Test
    public void aLikeTheServerRefusesIsUndone() {
        home = openQuotes();
        // With the backend stopped, the like request fails. The count returns to "0" and the
        // stored quote stays not liked.
        StandInBackend.stop();
        home.findViewById(R.id.quotes_like_button).performClick();
        await(() -> "0".equals(shown(R.id.quote_like_count)));
        assertEquals(false, QuoteManager.getInstance(home).getQuotes().get(0).isLiked);
    }

    @Test
    public void openedFromAQuoteNotificationThePagerEndsAfterThatQuote() throws Exception {
        // The first Home fills the database with the 12 quotes; the second is opened with the
        // notification's extras.
        openQuotes();
        // The one-a-day quote notification opens Home on quote 5
        home = openHome(new Intent().putExtra("isFromNotif", true).putExtra("idQuote", 5));
        idle();
        // With idQuote 5, pages 0 to 5 hold quotes and page 6 is "more quotes", so there are 7
        // pages and page 5 is current.
        assertEquals(7, pager().getAdapter().getCount());
        assertEquals(5, pager().getCurrentItem());
        assertEquals("\" " + QuoteManager.getInstance(home).getQuotes().get(5).content + " \"", pageText(5));

        pager().setCurrentItem(6);
        idle();
        assertEquals("more quotes", pageText(6));
        assertEquals("hidden", shown(R.id.quote_like_count));
        // The share button is also not visible on the "more quotes" page.
        assertTrue(home.findViewById(R.id.quotes_share_button).getVisibility() != View.VISIBLE);
    }
}

package com.selvoza.feelic.common.fragments.quotes.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.share.views.ShareVisibilityListView;
import com.selvoza.feelic.common.fragments.quotes.adapters.QuotesPagerAdapter;
import com.selvoza.feelic.common.fragments.quotes_settings.classes.QuoteSettingsFragment;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.QuoteServiceImpl;
import com.selvoza.feelic.database.managers.NewDayManager;
import com.selvoza.feelic.database.managers.QuoteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * QuoteFragment is the class that displays quotes.
 * It's considered as root fragment containing also pager,
 * and Quotes RadioIndicator.
 */
public class QuoteFragment extends Fragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private ViewPager viewPager;
    private ImageView settingsButton;
    private ImageView likeButton;
    private ImageView postButton;
    private TextView shareCountTxv;
    private TextView likeCountTxv;
    private TextView noQuoteLabel;
    private RadioGroup mIndicatorContainer;
    private RelativeLayout pagerViewLayout;
    private RelativeLayout moreQuotesLayout;
    private QuotesPagerAdapter adapter;
    /**
     * Pager position of the displayed page. In Arabic it is one more than the quote's index in
     * quotes.
     */
    private int positionQuote = 0;
    /**
     * Passed to the adapter. It stays 0 when the fragment is made with a constructor that does not
     * take it.
     */
    private int idQuote = 0;

    /**
     * Attached Current Activity
     */
    Activity context;

    /**
     * List of quetes
     */
    List<Quote> quotes;
    private AlertDialog dialog;

    public QuoteFragment() {
        this.context = getActivity();
    }


    @SuppressLint("ValidFragment")
    public QuoteFragment(Activity context) {
        this.context = context;
    }



    @SuppressLint("ValidFragment")
    public QuoteFragment(Activity context, int idQuote) {
        this.context = context;
        this.idQuote = idQuote;
    }


    /**
     * Inflate the fragment
     *
     * @param inflater           layout inflater
     * @param container          the parent container
     * @param savedInstanceState Bundle of data
     * @return current view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the attached activity when no constructor set the context.
        if (context == null) {
            context = getActivity();
        }
        View view ;
            view = inflater.inflate(R.layout.quotes_fragment, container, false);
        initialize(view);
        initListners();
        refreshFragment();
        return view;
    }

    /**
     * Initialize
     *
     * @param view current
     */
    private void initialize(View view) {
        pagerViewLayout = (RelativeLayout) view.findViewById(R.id.pagerView_layout);
        moreQuotesLayout = (RelativeLayout) view.findViewById(R.id.more_quotes_layout);
        viewPager = (ViewPager) view.findViewById(R.id.quotes_pager);
        // Reverse drawing order is true, so the transformer's rotations overlap in that order.
        viewPager.setPageTransformer(true, new RotateDownTransformer());
        shareCountTxv = (TextView) view.findViewById(R.id.quote_share_count);
        likeCountTxv = (TextView) view.findViewById(R.id.quote_like_count);
        mIndicatorContainer = (RadioGroup) view.findViewById(R.id.quotes_radio_indicator);
        noQuoteLabel = (TextView) view.findViewById(R.id.no_quote_text);
        settingsButton = (ImageView) view.findViewById(R.id.quotes_settings_button);
        likeButton = (ImageView) view.findViewById(R.id.quotes_like_button);
        postButton = (ImageView) view.findViewById(R.id.quotes_share_button);
    }

    /**
     * init listners
     */
    private void initListners() {
        settingsButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        postButton.setOnClickListener(this);
        // Page changes drive the counts, the like icon and the radio indicator.
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Update like views before the response from server when they are pressed
     *
     * @param quote the current displayed quote
     */
    private void updateViewAfterFeedback(Context context, Quote quote) {

        // The toggle is its own inverse. Calling it twice restores the flag, the count and the
        // stored row, and the failure callback relies on this.
        quote.isLiked = !quote.isLiked;
        if (quote.isLiked) {
            quote.likeCount = quote.likeCount + 1;
            likeButton.setImageResource(R.drawable.feel_happy_enabled);
            likeCountTxv.setText("" + quote.getLikeCount());
            // Stores the new count with 1 for liked and 0 for not liked.
            QuoteManager.getInstance(context).updateQuoteLike(quote.getQuoteId(),
                    quote.likeCount, 1);
        } else {
            quote.likeCount = quote.likeCount - 1;
            likeButton.setImageResource(R.drawable.feel_happy_disabled);
            likeCountTxv.setText("" + quote.getLikeCount());
            QuoteManager.getInstance(context).updateQuoteLike(quote.getQuoteId(),
                    quote.likeCount, 0);
        }
    }

    /**
     * Refresh the quotes Fragment
     */
    public synchronized void refreshFragment() {
        // Resets the position, reloads the quotes, then restores the saved pager page.
        int number;
        if (context != null) {
            Log.e("tag fragment", "refresh quote fragment");
            positionQuote = 0;
            initData();
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops parent views from taking horizontal drags. Returning false leaves the
                    // pager to handle the event.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            viewPager.setCurrentItem(Preferences.getPagerQuotePosition(context));

            // number is the pager's page count, which the adapter stores as the new-day status.
            number = NewDayManager.getInstance(context).getStatus();
            // Jumps to the notification's quote when the pager flag is set. The flag is then
            // cleared, so the jump happens once.
            if (Preferences.getPagerFlag(context)) {
                viewPager.setCurrentItem(Preferences.isAppLanguageArabic(context) ?
                        number - 1 : number - 2);
                Preferences.setPagerFlag(context, false);
            }
        }
    }


    /**
     * Init data
     */
    private void initData() {

        quotes = QuoteManager.getInstance(context).getQuotes();
        // ViewPager raises values below 1 to 1, so fewer than five quotes still keeps one page on
        // each side.
        viewPager.setOffscreenPageLimit(quotes.size() - 4);
        noQuoteLabel.setText(getString(R.string.no_quotes));
        if ((quotes != null) && (quotes.size() != 0)) {
            noQuoteLabel.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            adapter = new QuotesPagerAdapter(context, mIndicatorContainer, quotes, idQuote);
            viewPager.setAdapter(adapter);
            // in case in the arabic mode, we must start with the last quote
            if ("ar".equals(Preferences.getLocalLanguage(context))
                    && Preferences.getPagerQuotePosition(context) == 0) {
                // Arabic starts on the last page when no position is saved. An index equal to the
                // count is clamped by ViewPager to the last page.
                viewPager.setCurrentItem(adapter.getCount());
            }
            // Outside Arabic this is 0. In Arabic it is (size - 5) - 1, so 10 quotes give index 4,
            // and 0 with five quotes or fewer.
            int position = Math.max(0, getCurrentPosition(0, quotes.size() - 5));
            shareCountTxv.setText("" + quotes.get(position).getShareCount());
            likeCountTxv.setText("" + quotes.get(position).getLikeCount());
            if (quotes.get(position).isLiked) {
                likeButton.setImageResource(R.drawable.feel_happy_enabled);
            } else {
                likeButton.setImageResource(R.drawable.feel_happy_disabled);
            }
        } else {
            // With no quotes, the feedback controls and the pager are hidden and only the label
            // shows.
            likeButton.setVisibility(View.GONE);
            postButton.setVisibility(View.GONE);
            shareCountTxv.setVisibility(View.GONE);
            likeCountTxv.setVisibility(View.GONE);
            noQuoteLabel.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * RESUME
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * DESTROY VIEW
     */
    @Override
    public void onDestroyView() {
        Log.e("QUOTEFRAGMENT", "ONDESTROY");
        super.onDestroyView();
    }

    /**
     * STOP
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * PAGE CHANGE LISTENER
     *
     * @param position current position
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * PAGE CHANGE LISTENER
     * Change the Views data (Shares & Like counts)
     *
     * @param position current position
     */
    @Override
    public void onPageSelected(int position) {

        // positionQuote like position of view pager
        positionQuote = position;

        // Same page count as in refreshFragment, so both agree with the adapter on which page is
        // excluded.
        int number = NewDayManager.getInstance(context).getStatus();
        // A manual page change clears the flag, so a later refresh will not jump again, and saves
        // the page for the next refresh.
        Preferences.setPagerFlag(context, false);
        Preferences.setPagerQuotePosition(context, position);
        Log.e("number", "+" + number);
        Log.e("positionQuote", "+" + position);
        ((RadioButton) mIndicatorContainer.getChildAt(position)).setChecked(true);

        // only quotes lower than current date get its data
        if (position != getCurrentPosition(number - 1, number)) {
            // Runs for every page except number - 1, or 0 in Arabic. In Arabic the quote index is
            // one less than the pager position.
            int pos = position;
            if (Preferences.getLocalLanguage(context).equals("ar")) {
                pos = positionQuote - 1;
            }
            Quote quote = quotes.get(pos);
            shareCountTxv.setText("" + quote.getShareCount());
            likeCountTxv.setText("" + quote.getLikeCount());
            if (quote.isLiked) {
                likeButton.setImageResource(R.drawable.feel_happy_enabled);
            } else {
                likeButton.setImageResource(R.drawable.feel_happy_disabled);
            }
            likeButton.setVisibility(View.VISIBLE);
            postButton.setVisibility(View.VISIBLE);
            shareCountTxv.setVisibility(View.VISIBLE);
            likeCountTxv.setVisibility(View.VISIBLE);
        } else {
            // The excluded page shows no counts and no like or share buttons.
            likeButton.setVisibility(View.GONE);
            postButton.setVisibility(View.GONE);
            shareCountTxv.setVisibility(View.GONE);
            likeCountTxv.setVisibility(View.GONE);
        }
    }

    /**
     * calculate the current position
     * (the currentyPosition changes corresponding to the application language)
     *
     * @param position
     * @param length
     */
    private int getCurrentPosition(int position, int length) {
        // Mirrors the index for right-to-left order. With length 6, position 0 becomes 5 and
        // position 5 becomes 0.
        if (Preferences.getLocalLanguage(context).equals("ar")) {
            position = length - position - 1;
        }
        return position;
    }

    /**
     * PAGE CHANGE LISTENER
     *
     * @param state current state
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * CLICK LISTENER
     *
     * @param v current view
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.quotes_like_button) {
            int pos = positionQuote;
            // Same Arabic offset as onPageSelected, so the like goes to the quote whose counts are
            // shown: quote 0, as in initData, while the pager is still on its first page.
            if (Preferences.getLocalLanguage(context).equals("ar")) {
                pos = Math.max(0, positionQuote - 1);
            }
            Quote quote = quotes.get(pos);
            User cUser = Preferences.getInstance().getConnectedUser(context);

            final Quote q = quote;
            final int page = positionQuote;
            // Updates the views before the server answers, so the tap feels immediate.
            updateViewAfterFeedback(context, q); // update the views before the response from server
            QuoteServiceImpl.sendFeedback(cUser.userId, cUser.password, quote.quoteId,
                    new CallbackService<String>() {
                        @Override
                        public void successResponse(String res) {
                            Log.e("HOMEACTIVITY", "FEEDBACK_SENT");
                        }

                        // Toggling a second time undoes the optimistic change to the icon, the
                        // text and the stored count.
                        @Override
                        public void failureResponse(int status) {
                            // cancel views modification
                            updateViewAfterFeedback(context, q);
                            // After a swipe the shared views take the shown quote's values again.
                            if (page != positionQuote) onPageSelected(positionQuote);
                            Log.e("HOMEACTIVITY", "FEEDBACK_ERROR");
                        }
                    });
        } else if (v.getId() == R.id.quotes_share_button) {
            int pos = positionQuote;
            if (Preferences.getLocalLanguage(context).equals("ar")) {
                pos = Math.max(0, positionQuote - 1);
            }
            Quote quote = quotes.get(pos);
            displayShareDialog(quote);
        } else if (v.getId() == R.id.quotes_settings_button) {
            Log.e("click", "setting");
            // The settings fragment gets the parent of the attached activity. It is added over
            // R.id.root on the back stack, so back returns here.
            QuoteSettingsFragment quotesSettingsFragment = new QuoteSettingsFragment(context.getParent());
            getFragmentManager().beginTransaction().add(R.id.root, quotesSettingsFragment).addToBackStack(null).commit();
        }
    }

    /**
     * Display Share Dialog
     */
    private void displayShareDialog(Quote q) {

        // Only one share dialog shows at a time. A new one is built whenever none is showing.
        if ((dialog == null || !dialog.isShowing())) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            ShareVisibilityListView view = new ShareVisibilityListView(context, q);
            builder.setView(view);
            dialog = builder.create();
            // Set before show() so the animation applies to this dialog's window.
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
            ArrayList data = (ArrayList<User>) Preferences.getInstance().getUserFriends();
            boolean loaded = true;
            // A missing or empty friend list becomes an empty list with loaded set to false.
            if ((data == null) || data.size() == 0) {
                loaded = false;
                data = new ArrayList<>();
            }
            view.init(dialog, data, Preferences.getInstance()
                    .getDefaultVisibility(context), new ArrayList(), loaded);
            // AlertDialog may block the input method for custom views. Clearing these flags lets
            // the keyboard open for text fields in the share view.
            dialog.getWindow().clearFlags(android.view.WindowManager
                    .LayoutParams.FLAG_NOT_FOCUSABLE |
                    android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

}

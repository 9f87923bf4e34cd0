/*
 * Builds the pages and indicator dots for a quote pager: one page per quote plus one page built
 * from a null quote. The constructor sets the page count either from the given quote id or from a
 * count stored in NewDayManager, and writes that count back there. It then adds one non-clickable
 * radio button per page. instantiateItem puts the null-quote page first when the local language is
 * "ar" and last otherwise, shifting the quote index to match.
 */
package com.selvoza.feelic.common.fragments.quotes.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvoza.feelic.R;
import com.selvoza.feelic.common.fragments.quotes.views.QuoteView;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.database.managers.NewDayManager;

import java.util.List;

/**
 * Pages quotes plus one extra page built from a null quote. The page count is mPageCount.
 */
public class QuotesPagerAdapter extends PagerAdapter {

    Context mContext;

    List<Quote> mQuotes;

    RadioGroup mIndicatorContainer;

    int mPageCount;

    public QuotesPagerAdapter(Context context, RadioGroup indicatorContainer, List<Quote> quotes, int idQuote) {
        mContext = context;

        mQuotes = quotes;

        mIndicatorContainer = indicatorContainer;

        // A non-zero idQuote gives idQuote+2 pages (5 gives 7) and sets the pager flag. With 0,
        // the stored status is reused, or, if that is also 0, the count is the quote count minus
        // four (10 quotes give 6).
        mPageCount = idQuote;
        if(mPageCount !=0){
            Preferences.setPagerFlag(mContext,true);
        }
        // Old dots are cleared so a new adapter does not add to the previous adapter's indicators.
        indicatorContainer.removeAllViewsInLayout();
        int number_of_page = ((NewDayManager.getInstance(context).getStatus()) ==0)? mQuotes.size() - 4 : NewDayManager.getInstance(context).getStatus();
        mPageCount = (mPageCount!=0)?mPageCount+2:number_of_page;

        Log.e("numberofpage",""+mPageCount);
        // Storing the count makes later adapters built with idQuote 0 reuse it.
        NewDayManager.getInstance(mContext).setStatus(mPageCount);

        for (int i = 0; i < mPageCount; i++) {

            RadioButton indicator = new RadioButton(context);

            indicator.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

            indicator.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.indicator_pager_dark), null);

            indicator.setCompoundDrawablePadding(0);

            indicator.setPadding(2, 0 , 2, 0);

            indicator.setBackgroundColor(Color.TRANSPARENT);

            indicator.setClickable(false);

            indicatorContainer.addView(indicator);

            // Only the first dot starts checked.
            if (i == 0)
                indicator.setChecked(true);

        }
    }

    public Object instantiateItem(View collection, int position) {

        View v;
        // In "ar" the null page is at position 0 and quotes shift by one, so position 3 shows
        // mQuotes.get(2).
        if(Preferences.getLocalLanguage(mContext).equals("ar")){
            if(position == 0) {
                v = new QuoteView(mContext, null).getView();

                ((ViewPager) collection).addView(v);
            }else{
                v = new QuoteView(mContext, mQuotes.get(position-1)).getView();

                ((ViewPager) collection).addView(v);
            }
        }else{
            // Otherwise the last position holds the null page and each other position maps
            // straight to its quote.
            if(position == (mPageCount-1)) {
                v = new QuoteView(mContext, null).getView();

                ((ViewPager) collection).addView(v);
            } else {
                v = new QuoteView(mContext, mQuotes.get(position)).getView();

                ((ViewPager) collection).addView(v);
            }
        }

        return v;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison matches a page
        // to its key.
        return view == ((View) object);
    }

}

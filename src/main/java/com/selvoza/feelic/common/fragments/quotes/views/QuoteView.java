/*
 * Builds the view for one quote card from the view_quote layout, or a "more quotes" panel when the
 * quote is null. The constructor inflates the layout, fills the text for a real quote, and then
 * shows exactly one of the two panels. Callers take the inflated root from getView and attach it
 * themselves.
 */
package com.selvoza.feelic.common.fragments.quotes.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.core.autoResizeTextView.AutoResizeTextView;
import com.selvoza.feelic.core.entities.Quote;

public class QuoteView {
	
	private Context mContext;
	private LinearLayout quoteRelativeLayout;
	private RelativeLayout moreQuoteRelativeLayout;
	private Quote mQuote;
	private LayoutInflater mInflater;
	private View mQuoteView;
	private TextView mQuoteContent;
	private TextView mQuoteAuthor;
	
	public QuoteView(Context context, Quote quote){
		mContext = context;
		mQuote = quote;
		// A null quote still needs initializeViews so that both panels exist before their
		// visibility is set. fillViewsData is skipped here because it reads from mQuote.
		if(mQuote == null){
			initializeViews();
			quoteRelativeLayout.setVisibility(View.GONE);
			moreQuoteRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			initialize();
			quoteRelativeLayout.setVisibility(View.VISIBLE);
			moreQuoteRelativeLayout.setVisibility(View.GONE);
		}
	}

	private void initialize() {
		initializeViews();
		fillViewsData();
	}

	@SuppressWarnings("deprecation")
	private void initializeViews() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent, so the root's layout params only take effect
        // once a caller adds it to a container.
        this.mQuoteView = mInflater.inflate(R.layout.view_quote, null);
        quoteRelativeLayout = (LinearLayout) mQuoteView.findViewById(R.id.quote_relative_layout);
        moreQuoteRelativeLayout = (RelativeLayout) mQuoteView.findViewById(R.id.more_quote_relative_layout);
        // The cast requires the widget at this id to be an AutoResizeTextView in the layout. It is
        // stored as a plain TextView because only setText and setTypeface are used.
        mQuoteContent = (AutoResizeTextView) mQuoteView.findViewById(R.id.quote_layout_content);
        // The font is loaded from the assets again every time a QuoteView is built.
        Typeface font = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "fonts/new_fonts/Philosopher.ttf");
	    mQuoteContent.setTypeface(font);
        
        
        mQuoteAuthor = (TextView) mQuoteView.findViewById(R.id.quote_layout_author);
	}

	private void fillViewsData() {
		// The content is wrapped in spaced quote marks, so content Be kind is shown as " Be kind
		// ".
		mQuoteContent.setText("\" " + mQuote.getContent()+" \"");
		mQuoteAuthor.setText( mQuote.getQuoteAuthor());
	}

	public View getView(){
		return mQuoteView;
	}
	

}

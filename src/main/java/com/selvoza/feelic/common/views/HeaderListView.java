/*
 * Stacks a ListView and, above it, a FrameLayout aligned to the top; the frame holds the current
 * section's header view, built by the SectionAdapter, over the scrolling rows. The inner list's
 * scroll listener calls updatePinnedHeader on every scroll event and then forwards the event to
 * any outer listener. setAdapter moves the data observer to the new adapter. Any data change
 * clears the pinned view and rebuilds it after the next layout pass. Clicks are handed to the
 * adapter itself.
 */
package com.selvoza.feelic.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A ListView for a SectionAdapter, with the header of the section at the top of the screen pinned
 * above the list while its rows scroll under it; the next section's header pushes it up.
 *
 * Clicks and long clicks go to the adapter (onRowItemClick / onRowItemLongClick). A scroll
 * listener set with setOnScrollListener gets every scroll event of the inner list.
 */
public class HeaderListView extends RelativeLayout {

	private ListView mListView;
	private FrameLayout mPinnedHeader;
	private SectionAdapter mAdapter;
	/**
	 * Kept here because the inner list's single scroll listener slot is taken by the pinning
	 * listener.
	 */
	private AbsListView.OnScrollListener mExternalOnScrollListener;

	// section whose header is shown pinned, -1 for none
	private int mPinnedSection = -1;
	/**
	 * The view in the frame for mPinnedSection; null makes updatePinnedHeader ask the adapter for
	 * a new one.
	 */
	private View mPinnedView;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// counts in the headers may have changed
			resetPinnedHeader();
		}

		@Override
		public void onInvalidated() {
			resetPinnedHeader();
		}
	};

	public HeaderListView(Context context) {
		super(context);
		init(context);
	}

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mListView = new ListView(context);
		mListView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mExternalOnScrollListener != null) {
					mExternalOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// firstVisibleItem counts the list's own header views; updatePinnedHeader
				// subtracts them.
				updatePinnedHeader(firstVisibleItem);
				if (mExternalOnScrollListener != null) {
					mExternalOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
		// Added first, so the pinned frame added after it is drawn above the list.
		addView(mListView);

		mPinnedHeader = new FrameLayout(context);
		LayoutParams headerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(ALIGN_PARENT_TOP);
		mPinnedHeader.setLayoutParams(headerParams);
		// Hidden until a section's header cell has scrolled off.
		mPinnedHeader.setVisibility(View.GONE);
		addView(mPinnedHeader);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Adds a header view to the inner list, before the sections. Call it before setAdapter.
	 */
	public void addHeaderView(View view) {
		mListView.addHeaderView(view);
	}

	public void setAdapter(SectionAdapter adapter) {
		// Unregisters from the old adapter so that its changes no longer reset this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		// Clears the old adapter's pinned header before the list shows the new data.
		resetPinnedHeader();
		mListView.setAdapter(adapter);
		// The adapter is its own click listener and turns list positions into section and row.
		mListView.setOnItemClickListener(adapter);
		mListView.setOnItemLongClickListener(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	public SectionAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mExternalOnScrollListener = listener;
	}

	private void resetPinnedHeader() {
		mPinnedSection = -1;
		mPinnedView = null;
		mPinnedHeader.removeAllViews();
		mPinnedHeader.setVisibility(View.GONE);
		if (mListView.getChildCount() > 0) {
			// Posted so that the header is recomputed after the list has laid out its children for
			// the new data; computing it now would read the old children.
			post(new Runnable() {
				@Override
				public void run() {
					updatePinnedHeader(mListView.getFirstVisiblePosition());
				}
			});
		}
	}

	/**
	 * Shows the header of the section of the first visible cell above the list, once that
	 * section's own header cell has scrolled off, and pushes it up when the next section's header
	 * cell reaches it.
	 */
	private void updatePinnedHeader(int firstVisibleItem) {
		if (mAdapter == null) {
			return;
		}
		int listHeaders = mListView.getHeaderViewsCount();
		// Example: with one list header view and firstVisibleItem 4, the adapter position is 3.
		// Position -1 means a list header is at the top, and nothing is pinned.
		int position = firstVisibleItem - listHeaders;
		if (position < 0 || position >= mAdapter.getCount() || mListView.getChildCount() == 0) {
			hidePinnedHeader();
			return;
		}

		int section = mAdapter.getSection(position);
		View firstChild = mListView.getChildAt(0);
		// the section's own header cell is at the top and fully visible: nothing to pin
		if (section < 0 || !mAdapter.hasSectionHeaderView(section)
				|| (mAdapter.isSectionHeader(position) && firstChild.getTop() >= 0)) {
			hidePinnedHeader();
			return;
		}

		if (section != mPinnedSection || mPinnedView == null) {
			// convertView is null, so a fresh header view is made whenever the pinned section
			// changes, and it is kept while the section stays the same.
			mPinnedView = mAdapter.getSectionHeaderView(section, null, mPinnedHeader);
			mPinnedHeader.removeAllViews();
			if (mPinnedView == null) {
				hidePinnedHeader();
				return;
			}
			// addView throws if the view already has a parent, so it is detached from any previous
			// one first.
			if (mPinnedView.getParent() instanceof ViewGroup) {
				((ViewGroup) mPinnedView.getParent()).removeView(mPinnedView);
			}
			mPinnedHeader.addView(mPinnedView);
			mPinnedSection = section;
		}
		mPinnedHeader.setVisibility(View.VISIBLE);

		// push the pinned header up when the next section header cell comes under it
		float translation = 0;
		// For the last section this is the total cell count; the section + 1 check below keeps it
		// from being used.
		int nextSectionStart = mAdapter.getSectionStart(section + 1);
		// Index of the next section's header cell among the visible children; outside
		// 0..childCount-1 that cell is not on screen.
		int nextIndex = nextSectionStart + listHeaders - firstVisibleItem;
		if (section + 1 < mAdapter.numberOfSections() && mAdapter.hasSectionHeaderView(section + 1)
				&& nextIndex >= 0 && nextIndex < mListView.getChildCount()) {
			View next = mListView.getChildAt(nextIndex);
			int headerHeight = mPinnedHeader.getHeight();
			if (headerHeight > 0 && next.getTop() < headerHeight) {
				// Example: a 40px header with the next header cell at top 25 gives a translation
				// of -15, so the pinned header slides up by the overlap.
				translation = next.getTop() - headerHeight;
			}
		}
		// Set to 0 whenever no push applies, so a header that was pushed comes back down.
		mPinnedHeader.setTranslationY(translation);
	}

	private void hidePinnedHeader() {
		if (mPinnedHeader.getVisibility() != View.GONE) {
			mPinnedHeader.setVisibility(View.GONE);
		}
	}
}

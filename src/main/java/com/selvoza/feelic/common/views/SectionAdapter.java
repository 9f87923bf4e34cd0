/*
 * Maps a list of sections onto the flat positions a ListView asks for: each section takes one cell
 * for its header when hasSectionHeaderView is true, then one cell per row. getSection,
 * getRowInSection and isSectionHeader walk the sections from the start to find where a position
 * falls. getView, getItem, getItemViewType and the click handlers route through them to the
 * subclass methods keyed by section and row. getCount caches its total until notifyDataSetChanged
 * or notifyDataSetInvalidated clears it, so subclasses must call one of those after their sections
 * change.
 */
package com.selvoza.feelic.common.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

/**
 * Adapter of a list made of sections, for HeaderListView. A subclass describes its sections and
 * rows; this class flattens them into list positions: for each section, its header cell (when
 * hasSectionHeaderView says so) followed by its rows. Clicks and long clicks on rows come back as
 * (section, row); clicks on section headers are ignored.
 *
 * When the ListView also holds header views of its own (addHeaderView), the subclass sets
 * isHeaderViewExist, and click positions are shifted by the number of those headers first.
 */
public abstract class SectionAdapter extends BaseAdapter implements OnItemClickListener, OnItemLongClickListener {

	private static final int UNKNOWN = -1;

	/**
	 * True when the ListView showing this adapter has header views before the sections.
	 */
	protected boolean isHeaderViewExist = false;

	// cached number of cells, recomputed after notifyDataSetChanged
	private int mCount = UNKNOWN;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	public boolean hasSectionHeaderView(int section) {
		return false;
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return null;
	}

	public Object getSectionHeaderItem(int section) {
		return null;
	}

	/**
	 * Number of different row layouts; rows use view types 0 .. getRowViewTypeCount() - 1.
	 */
	public int getRowViewTypeCount() {
		return 1;
	}

	/**
	 * Number of different section header layouts.
	 */
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	public int getRowItemViewType(int section, int row) {
		return 0;
	}

	public int getSectionHeaderItemViewType(int section) {
		// Must stay below getSectionHeaderViewTypeCount, because it is offset after the row types.
		return 0;
	}

	/**
	 * A tap on a row.
	 */
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
	}

	/**
	 * A long press on a row.
	 */
	public void onRowItemLongClick(AdapterView<?> parent, View view, int section, int row, long id) {
	}

	@Override
	public int getCount() {
		// Example: section 0 with a header and 2 rows, plus section 1 with no header and 3 rows,
		// gives 3 + 3 = 6 cells.
		if (mCount == UNKNOWN) {
			int count = 0;
			int sections = numberOfSections();
			for (int i = 0; i < sections; i++) {
				count += numberOfRows(i);
				if (hasSectionHeaderView(i)) {
					count++;
				}
			}
			mCount = count;
		}
		return mCount;
	}

	@Override
	public void notifyDataSetChanged() {
		// Cleared before the observers run, since they call getCount to read the new total.
		mCount = UNKNOWN;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mCount = UNKNOWN;
		super.notifyDataSetInvalidated();
	}

	@Override
	public Object getItem(int position) {
		int section = getSection(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderItem(section);
		}
		return getRowItem(section, getRowInSection(position));
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when cells move, and hasStableIds returns false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSection(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getRowView(section, getRowInSection(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Rows take types 0 to rowTypes - 1 and headers follow them, so a row and a header never
		// share a recycled view.
		return getRowViewTypeCount() + getSectionHeaderViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		int section = getSection(position);
		if (isSectionHeader(position)) {
			// Example with the default counts: rows get type 0 and headers get 1 + 0 = 1, out of 2
			// types.
			return getRowViewTypeCount() + getSectionHeaderItemViewType(section);
		}
		return getRowItemViewType(section, getRowInSection(position));
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Section headers are not clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the ListView consult isEnabled for each position.
		return false;
	}

	/**
	 * The section of the cell at position, or -1 outside the cells.
	 */
	public final int getSection(int position) {
		if (position < 0) {
			return UNKNOWN;
		}
		int sections = numberOfSections();
		int start = 0;
		for (int i = 0; i < sections; i++) {
			// With the getCount example, position 4 passes section 0 (cells 0 to 2) and falls in
			// section 1, which spans cells 3 to 5.
			int size = numberOfRows(i) + (hasSectionHeaderView(i) ? 1 : 0);
			if (position < start + size) {
				return i;
			}
			start += size;
		}
		return UNKNOWN;
	}

	/**
	 * The row inside its section of the cell at position; -1 for a section header or outside the
	 * cells.
	 */
	public final int getRowInSection(int position) {
		if (position < 0) {
			return UNKNOWN;
		}
		int sections = numberOfSections();
		int start = 0;
		for (int i = 0; i < sections; i++) {
			boolean header = hasSectionHeaderView(i);
			int size = numberOfRows(i) + (header ? 1 : 0);
			if (position < start + size) {
				// Subtracts the header cell: position 4 in section 1 (start 3, no header) is row
				// 1, and the first cell of a section with a header gives -1.
				return position - start - (header ? 1 : 0);
			}
			start += size;
		}
		return UNKNOWN;
	}

	/**
	 * Whether the cell at position is the header of its section.
	 */
	public final boolean isSectionHeader(int position) {
		if (position < 0) {
			return false;
		}
		int sections = numberOfSections();
		int start = 0;
		for (int i = 0; i < sections; i++) {
			boolean header = hasSectionHeaderView(i);
			// A header is always its section's first cell, so only position == start can be one.
			if (header && position == start) {
				return true;
			}
			int size = numberOfRows(i) + (header ? 1 : 0);
			if (position < start + size) {
				return false;
			}
			start += size;
		}
		return false;
	}

	/**
	 * Position of the first cell (header or first row) of a section.
	 */
	public final int getSectionStart(int section) {
		int start = 0;
		// Stops at numberOfSections, so a section past the end gives the total number of cells.
		for (int i = 0; i < section && i < numberOfSections(); i++) {
			start += numberOfRows(i) + (hasSectionHeaderView(i) ? 1 : 0);
		}
		return start;
	}

	/**
	 * Turns a ListView position into a position of this adapter, skipping the ListView's own header
	 * views when there are some.
	 */
	private int toAdapterPosition(AdapterView<?> parent, int position) {
		if (!isHeaderViewExist) {
			return position;
		}
		// Assumes one header when the parent's header count can't be read.
		int headers = 1;
		if (parent instanceof ListView) {
			// Example: a ListView with one header view turns click position 1 into adapter
			// position 0.
			headers = ((ListView) parent).getHeaderViewsCount();
		} else if (parent != null && parent.getAdapter() instanceof HeaderViewListAdapter) {
			headers = ((HeaderViewListAdapter) parent.getAdapter()).getHeadersCount();
		}
		return position - headers;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int p = toAdapterPosition(parent, position);
		// Drops clicks that land on the ListView's own headers or footers (outside 0 to count - 1)
		// and clicks on section headers.
		if (p < 0 || p >= getCount() || isSectionHeader(p)) {
			return;
		}
		onRowItemClick(parent, view, getSection(p), getRowInSection(p), id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int p = toAdapterPosition(parent, position);
		if (p < 0 || p >= getCount() || isSectionHeader(p)) {
			return false;
		}
		onRowItemLongClick(parent, view, getSection(p), getRowInSection(p), id);
		// true marks the long press as handled; returning false for headers leaves it unhandled
		// for the ListView.
		return true;
	}
}

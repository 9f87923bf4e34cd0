/*
 * Fills one page of the smiley picker grid with pictures and names from one of three shared Feels
 * lists, chosen by page number. The static currentSmiley holds the single ImageView shown at full
 * opacity across all three pages, and every other picture is dimmed. A tap stores the tapped
 * picture, redraws the three grids that SmileyPagerAdapter holds so the old choice dims, and
 * reports the item's key with a score to the listener.
 */
package com.selvoza.feelic.activities.share.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.share.utils.Feels;
import com.selvoza.feelic.activities.share.utils.Item;
import com.selvoza.feelic.activities.share.utils.OnSelectFeelListener;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Item> items = new ArrayList<Item>();
	/**
	 * Static, so one selection spans the adapters of all pages; getView and onClick compare it by
	 * view identity.
	 */
	private static ImageView currentSmiley = null;
	/**
	 * Per adapter, so building another page's adapter does not give page 0 its default again.
	 */
	private boolean firstload = true;
	private int page;
	private OnSelectFeelListener listener;

	public GridAdapter(Context context, int page, OnSelectFeelListener listener) {
		super();
		firstload = true;
		inflater = LayoutInflater.from(context);
		this.page = page;
		this.listener = listener;
		// The list is assigned by reference; a page outside 0 to 2 keeps the empty list, so
		// getCount returns 0.
		if (page == 0)
			items = Feels.items_up;
		else if (page == 1)
			items = Feels.items_neutral;
		else if (page == 2)
			items = Feels.items_down;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The drawable resource id doubles as the row id.
		return items.get(i).smileyId;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {

		View v = view;
		if (v == null) {
			v = inflater.inflate(R.layout.share_smiley_cell, viewGroup, false);
			// Child views are cached as tags keyed by their own ids, so recycled cells skip
			// findViewById.
			v.setTag(R.id.picture, v.findViewById(R.id.picture));
			v.setTag(R.id.text, v.findViewById(R.id.text));
		}

		final ImageView picture = (ImageView) v.getTag(R.id.picture);
		final TextView name = (TextView) v.getTag(R.id.text);

		final Item item = (Item) getItem(i);

		picture.setImageResource(item.smileyId);
		name.setText(item.name);

		// Only the first cell of page 0, on this adapter's first bind, becomes the default choice.
		if (firstload && i == 0 && page == 0) {
			currentSmiley = picture;
			firstload = false;
		}

		// Alpha is set both ways on every bind because a recycled cell may carry the previous
		// cell's alpha.
		if (picture == currentSmiley) {
			selectItem(picture);
		} else {
			deSelectItem(picture);
		}

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Tapping the picture that is already selected does nothing.
				if (currentSmiley != picture) {
					currentSmiley = picture;
					
					// Each grid is null-checked because a page's view may not have been created
					// yet.
					if (SmileyPagerAdapter.grid_up != null && SmileyPagerAdapter.grid_up.gridView != null) {
						SmileyPagerAdapter.grid_up.gridView.invalidateViews();
					}
					if (SmileyPagerAdapter.grid_neutral != null
							&& SmileyPagerAdapter.grid_neutral.gridView != null) {
						SmileyPagerAdapter.grid_neutral.gridView
								.invalidateViews();
					}
					if (SmileyPagerAdapter.grid_down != null && SmileyPagerAdapter.grid_down.gridView != null) {
						SmileyPagerAdapter.grid_down.gridView.invalidateViews();
					}

					// Pages map inversely to the score: page 0 reports 2, page 1 reports 1, page 2
					// reports 0.
					if (page == 0)
						listener.onSelectFeel(item.keyName, 2);
					if (page == 1)
						listener.onSelectFeel(item.keyName, 1);
					if (page == 2)
						listener.onSelectFeel(item.keyName, 0);
				}
			}
		});

		return v;

	}

	private void deSelectAnimatedItem(ImageView img) {
		Animation anim = new ScaleAnimation(1.2f, 1.2f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		anim.setFillAfter(true);
		img.startAnimation(anim);
	}

	private void selectAnimatedItem(ImageView img) {
		Animation anim = new ScaleAnimation(1f, 1f, 1.2f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		anim.setFillAfter(true);
		img.startAnimation(anim);
	}

	private void deSelectItem(ImageView img) {
		img.setAlpha(0.3f);
	}

	private void selectItem(ImageView img) {
		img.setAlpha(1f);
	}

}

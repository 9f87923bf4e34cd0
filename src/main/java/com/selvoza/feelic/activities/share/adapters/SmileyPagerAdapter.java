package com.selvoza.feelic.activities.share.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selvoza.feelic.activities.share.utils.Feels;
import com.selvoza.feelic.activities.share.utils.OnSelectFeelListener;

/**
 * Supplies the three smiley picker pages, up, neutral and down, as fragments built once in the
 * constructor. The fragments are static so GridAdapter can reach every page's grid and redraw it
 * after a selection. Feels.initItems fills the lists the grids read, and positions outside 0 to 2
 * return null.
 */
public class SmileyPagerAdapter extends FragmentPagerAdapter {
	static GridFragment grid_up;
	static GridFragment grid_neutral;
	static GridFragment grid_down;
	Context context;
	
	public SmileyPagerAdapter(FragmentManager fm, Context c, OnSelectFeelListener listener) {
		super(fm);
		context = c;
		grid_up = new GridFragment(0, context, listener);
		grid_neutral = new GridFragment(1, context, listener);
		grid_down = new GridFragment(2, context, listener);
		Feels.initItems(context);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		if(position == 0)
			fragment = grid_up;
		else if(position == 1)
			fragment = grid_neutral;
		else if(position == 2)
			fragment = grid_down;
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

}

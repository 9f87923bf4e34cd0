package com.selvoza.feelic.activities.share.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.share.utils.OnSelectFeelListener;

/**
 * The page, context and listener come in through the constructor instead of arguments, hence the
 * lint suppression.
 */
@SuppressLint("ValidFragment")
public class GridFragment extends Fragment {
	int page;
	/**
	 * Package-visible so the selection handler can invalidate it; it stays null until onCreateView
	 * runs.
	 */
	GridView gridView;
	Context context;
	OnSelectFeelListener listener;
	
	public GridFragment(int p,Context c, OnSelectFeelListener listener2) {
		page = p;
		context = c;
		listener = listener2;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_smiley_grid, container, false);
        
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        // A new adapter is made each time the view is created; page picks the item list.
        gridView.setAdapter(new GridAdapter(context,page, listener));
        
        return rootView;
    }
}

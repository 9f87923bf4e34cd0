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
 * The page, context and listener come in through the constructor, hence the lint suppression; the
 * page is also kept in the arguments for a page that Android rebuilds.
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
	
	/**
	 * Android rebuilds a page with this constructor, after a rotation or a restore.
	 */
	public GridFragment() {
	}

	public GridFragment(int page,Context c, OnSelectFeelListener listener) {
		this.page = page;
		context = c;
		this.listener = listener;
		Bundle args = new Bundle();
		args.putInt("page", page);
		setArguments(args);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_smiley_grid, container, false);
        if (context == null) {
            // A rebuilt page takes its page back, and its context and listener from the share screen.
            page = getArguments().getInt("page");
            context = getActivity();
            listener = (OnSelectFeelListener) getActivity();
        }
        
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        // A new adapter is made each time the view is created; page picks the item list.
        gridView.setAdapter(new GridAdapter(context,page, listener));
        
        return rootView;
    }
}

/*
 * Turns a list of User into rows inflated from user_list_row, each with a picture loaded by
 * Picasso and cut round by CircleTransform, plus the user's name. The list is held as given and is
 * never null. reloadData swaps the list and tells the list view to redraw.
 */
package com.selvoza.feelic.common.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of UserListView: the round picture and the name of each user, in the order of the list
 * given (UserListView opens the profile of users.get(position)). A null list shows no row.
 */
public class UserListAdapter extends BaseAdapter {

	private Context context;
	private List<User> users;

	public UserListAdapter(Context context, int resourceId, List<User> users) {
		this.context = context;
		// A null list becomes an empty one so that getCount and getView never meet null.
		this.users = users != null ? users : new ArrayList<User>();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views are looked up once; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.user_list_row, parent, false);
			holder = new ViewHolder();
			holder.picture = (ImageView) convertView.findViewById(R.id.user_list_picture);
			holder.name = (TextView) convertView.findViewById(R.id.user_list_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User u = users.get(position);
		if (u.picture != null && !TextUtils.isEmpty(u.picture)) {
			// Picasso ties the request to the ImageView, so a recycled row's earlier load is
			// replaced by this one; the placeholder shows until the picture arrives.
			Picasso.with(context)
					.load(u.picture)
					.placeholder(R.drawable.default_picture_rounded)
					.transform(new CircleTransform())
					.into(holder.picture);
		} else {
			// With no picture address, the default drawable is set directly.
			holder.picture.setImageResource(R.drawable.default_picture_rounded);
		}
		holder.name.setText(u.name);
		return convertView;
	}

	/**
	 * Shows a new list; null shows no row.
	 */
	public void reloadData(List<User> users) {
		this.users = users != null ? users : new ArrayList<User>();
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		ImageView picture;
		TextView name;
	}
}

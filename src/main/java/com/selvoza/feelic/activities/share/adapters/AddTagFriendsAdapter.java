/*
 * Backs a list of selectable friends with two list references: friends is what the rows show, and
 * allFriends is what searches scan. Both start as the same list. A filter swaps friends for a new
 * result list while allFriends stays, and clearSearch points friends back. Because both lists hold
 * the same User objects, a friend toggled inside a search result is still selected after
 * clearSearch.
 */
package com.selvoza.feelic.activities.share.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.core.entities.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Friend list of the tag screen. A tap toggles the friend's isSelected flag and its checkbox; the
 * flags live on the User objects, so AddTagFriendsActivity reads the selection from its own full
 * list. Searches match a name substring against the full list; clearSearch shows it again.
 */
public class AddTagFriendsAdapter extends ArrayAdapter<User> {

	private Activity context;
	// displayed list (the full list or a search result)
	private ArrayList<User> friends;
	// full list, the source of searches
	private ArrayList<User> allFriends;

	public AddTagFriendsAdapter(Activity context, int ressouceId, ArrayList<User> users) {
		super(context, ressouceId, users);
		this.context = context;
		// The passed list is used as given, the same list ArrayAdapter received. getCount and
		// getItem are overridden so they read friends instead of the superclass list.
		friends = users != null ? users : new ArrayList<User>();
		allFriends = friends;
	}

	@Override
	public int getCount() {
		// Reading friends here means that swapping friends in publishResults changes what the
		// ListView shows.
		return friends.size();
	}

	@Override
	public User getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// The user is read before the row is recycled, so the click listener below binds to this
		// position's user and not to the one the recycled row last showed.
		final User u = friends.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.add_tagfriends_row, parent, false);
			holder = new ViewHolder();
			holder.picture = (ImageView) convertView.findViewById(R.id.picture);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Null and empty pictures both get the default image, which also clears a recycled row's
		// old picture.
		if (u.picture != null && !TextUtils.isEmpty(u.picture)) {
			Picasso.with(context)
					.load(u.picture)
					.placeholder(R.drawable.default_picture_rounded)
					.transform(new CircleTransform())
					.into(holder.picture);
		} else {
			holder.picture.setImageResource(R.drawable.default_picture_rounded);
		}
		holder.name.setText(u.name);
		updateCheckbox(holder.checkbox, u.isSelected);

		// A new listener on every bind replaces the recycled row's old one, so a tap toggles the
		// user that is shown now.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the flag and this row's icon change, so no notifyDataSetChanged is needed.
				u.isSelected = !u.isSelected;
				updateCheckbox(holder.checkbox, u.isSelected);
			}
		});

		return convertView;
	}

	private void updateCheckbox(ImageView checkbox, boolean selected) {
		if (selected)
			checkbox.setImageResource(R.drawable.check_enabled);
		else
			checkbox.setImageResource(R.drawable.check_disabled);
	}

	private class ViewHolder {
		ImageView picture;
		TextView name;
		ImageView checkbox;
	}

	/**
	 * Replaces both the displayed list and the search source.
	 */
	public void reloadData(ArrayList<User> liste) {
		// As in the constructor, null becomes an empty list and both references are made equal
		// again, which also ends any search result being shown.
		friends = liste != null ? liste : new ArrayList<User>();
		allFriends = friends;
		notifyDataSetChanged();
	}

	/**
	 * Shows the full list again.
	 */
	public void clearSearch() {
		friends = allFriends;
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A null value keeps the current list but still refreshes the view.
				if (results.values != null) {
					friends = (ArrayList<User>) results.values;
				}
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();
				ArrayList<User> results = new ArrayList<User>();
				// Always filters the full list, so a narrower search never starts from the
				// previous result.
				ArrayList<User> source = allFriends;
				if (constraint != null) {
					// Case-insensitive substring match. An empty constraint keeps every user with
					// a name but drops users whose name is null, while a null constraint keeps
					// everyone. Example: the key "an" keeps every name containing "an" in any
					// case.
					String key = constraint.toString().toLowerCase();
					for (User g : source) {
						if (g.name != null && g.name.toLowerCase().contains(key))
							results.add(g);
					}
				} else {
					results.addAll(source);
				}
				oReturn.values = results;
				oReturn.count = results.size();
				return oReturn;
			}
		};
	}
}

/*
 * Backs the friend list in a visibility dialog: each row shows a friend's picture and name, plus a
 * checkbox image that is visible only in private mode. Selection is kept on each User's
 * isPrivateSelected flag, not in the adapter. Two list references exist: friends is what the rows
 * show and is swapped by search, and filterFriends is the full list. Every dismissal of the dialog
 * runs notifyActivityForResult, which hands the visibility and the selected friends to the
 * activity's selectVisibility.
 */
package com.selvoza.feelic.activities.notification.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.notification.activities.DailyNotificationActivity;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DailyNotificationFriendsListAdapter extends ArrayAdapter<User> {
	private DailyNotificationActivity context;
	/**
	 * privateFriends is one reused output list, refilled on each report to the activity.
	 */
	private ArrayList<User> friends, filterFriends, privateFriends;
	private AlertDialog dialog;
	/**
	 * isPrivate caches a case-insensitive match of visibility against "private"; setVisibility
	 * keeps the two in step.
	 */
	private String visibility;
	private boolean isPrivate;

	private Button cancelBtn;
	private Button saveBtn;

	public DailyNotificationFriendsListAdapter(DailyNotificationActivity context, int ressouceId, ArrayList<User> friends, AlertDialog dialog, Button saveBtn, Button cancelBtn, String defaultVisibility, ArrayList<User>  previousPrivateSelection) {
		super(context, ressouceId, friends);
		this.context   = context;
		this.cancelBtn = cancelBtn;
		this.saveBtn = saveBtn;
		this.dialog = dialog;
		this.friends = friends;
		// filterFriends keeps the full list (this one, or the one reloadData gives). Filtering
		// always searches it, and clearSearch restores it, whatever friends currently points to.
		this.filterFriends = friends;
		this.visibility = defaultVisibility;
		this.privateFriends = new ArrayList<User>();
		// Flags are reset here from previousPrivateSelection, matched by userId, so ticks left
		// over from an earlier dialog do not carry over.
		for(User u : this.friends) {
			if(Utils.containsUserId(previousPrivateSelection, u.userId)) {
				u.isPrivateSelected = true;
			} else {
				u.isPrivateSelected = false;
			}
		}
		// defaultVisibility must not be null, since a method is called on it.
		if(visibility.equalsIgnoreCase("private")) {
			isPrivate = true;
		} else {
			isPrivate = false;
		}
		// Cancel only dismisses, so the dismiss listener still reports the current state.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				dialog.dismiss();
			}
		});
		// Cancel, a row tap in non-private mode and notifyActivityForResult all dismiss the
		// dialog, so each one reports through this listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				notifyActivityForResult();
			}
		});
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public User getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the list currently shown, which may be a search result.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final User u = friends.get(position);
		final ViewHolder holder;
		// Row views are recycled, and the holder saves repeated findViewById lookups.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.add_tagfriends_row, parent, false);
			holder = new ViewHolder();
			holder.picture = (ImageView)convertView.findViewById(R.id.picture);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		final ViewHolder holderView = holder;
		// In the else branch, cancelling a pending Picasso load stops a recycled row from later
		// getting the previous friend's picture.
		if(u.picture != null && !TextUtils.isEmpty(u.picture)) {
			Picasso.with(context).load(u.picture).placeholder(R.drawable.default_picture_rounded).transform(new CircleTransform()).into(holder.picture);
		} else {
			Picasso.with(context).cancelRequest(holder.picture);
			holder.picture.setImageResource(R.drawable.default_picture_rounded);
		}
		holder.name.setText(u.name);
		if(u.isPrivateSelected) {
			holder.checkbox.setImageResource(R.drawable.check_enabled);
		} else {
			holder.checkbox.setImageResource(R.drawable.check_disabled);
		}
		if(isPrivate) {
			holder.checkbox.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, keeps the checkbox space so rows line up in every mode.
			holder.checkbox.setVisibility(View.INVISIBLE);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user is read at click time, from the list shown at that moment.
				User u = friends.get(position);
				if(isPrivate) {
					// Only this row's image is updated; there is no full refresh.
					u.isPrivateSelected = u.isPrivateSelected ? false : true;
					if(u.isPrivateSelected) {
						holderView.checkbox.setImageResource(R.drawable.check_enabled);
					} else {
						holderView.checkbox.setImageResource(R.drawable.check_disabled);
					}
				} else {
					// Outside private mode, tapping a friend switches to private with that friend alone selected
					privateFriends.clear();
					// Ticks are cleared across the full list, not just the rows a search shows.
					for(User f : filterFriends) {
						f.isPrivateSelected = false;
					}
					u.isPrivateSelected = true;
					visibility = "private";
					// Dismissing sends "private" with this one friend through the dismiss
					// listener.
					dialog.dismiss();
				}
			}
		});
		return convertView;
	}

	/**
	 * Both references now point to the new list, so any search in progress is dropped.
	 */
	public void reloadData(ArrayList<User> newFriends) {
		this.friends = newFriends;
		this.filterFriends = newFriends;
		notifyDataSetChanged();
	}

	private class ViewHolder {
		ImageView picture;
		TextView name;
		ImageView checkbox;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				friends = (ArrayList<User>) results.values;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults oReturn = new FilterResults();
				// The match is a case-insensitive substring of the name: "an" matches "Dan" and
				// "Anna". Results hold the same User objects, so toggling a row during a search
				// changes the flags in the full list.
				ArrayList<User> results = new ArrayList<User>();
				if (constraint != null) {
					if (filterFriends != null && filterFriends.size() > 0) {
						for (final User g : filterFriends) {
							if (g.name.toLowerCase().contains(constraint.toString().toLowerCase()))
								results.add(g);
						}
					}
					oReturn.values = results;
				} 
				return oReturn;
			}
		};
		return filter;
	}

	public void clearSearch() {
		this.friends = filterFriends;
		notifyDataSetChanged();
	}

	/**
	 * Reports the visibility to the activity. Selected friends are collected from the full list,
	 * whatever search is shown; any mode other than private reports an empty list.
	 */
	public void notifyActivityForResult() {
		if(!visibility.equalsIgnoreCase("private")) {
			privateFriends.clear();
		} else {
			privateFriends.clear();
			for(User u : filterFriends) {
				if(u.isPrivateSelected) {
					privateFriends.add(u);
				}
			}
		}
		// The same list object is passed on every call and is cleared at the start of the next
		// one.
		context.selectVisibility(visibility, privateFriends);
		dialog.dismiss();
	}

	/**
	 * Rows are not refreshed here; callers follow with notifyDataSetChanged so checkboxes appear
	 * or hide.
	 */
	public void setVisibility(String newVisibility) {
		this.visibility = newVisibility;
		if(visibility.equalsIgnoreCase("private")) {
			isPrivate = true;
		} else {
			isPrivate = false;
		}
	}
}

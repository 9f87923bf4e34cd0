/*
 * Shows friends in a dialog for choosing who sees a shared quote, with name search and a private
 * mode of checkboxes. friends is the list on screen and filterFriends the full list that searches
 * read; filtering replaces friends, and clearSearch restores it. In private mode a tap toggles
 * User.isPrivateSelected; otherwise a tap picks that one friend and launches the share at once.
 * startShareActivity collects flagged users into privateFriends, sends them with the visibility,
 * the shown list and the quote to ShareActivity for a result, then dismisses the dialog.
 */
package com.selvoza.feelic.activities.share.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.selvoza.feelic.activities.share.activities.ShareActivity;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ShareFriendsListAdapter extends ArrayAdapter<User> {

	private Activity context;
	private ArrayList<User> friends;
	private ArrayList<User> filterFriends;
	private ArrayList<User> privateFriends;
	private boolean isPrivate;
	private String visibility;
	private AlertDialog dialog;
	private Button saveBtn;
	private Quote mQuote;
	private Button cancelBtn;

	public ShareFriendsListAdapter(Activity context, int ressouceId,
			ArrayList<User> users, final AlertDialog dialog, Button saveBtn,
			Button cancelBtn, String visibility,
			ArrayList<User> previousPrivateSelection,
			final Quote quote) {
		super(context, ressouceId, users);
		this.context = context;
		this.cancelBtn = cancelBtn;
		this.saveBtn = saveBtn;
		this.dialog = dialog;
		this.mQuote = quote;
		friends = users;
		filterFriends = users;
		this.visibility = visibility;
		privateFriends = new ArrayList<User>();

		// Selection flags are stored on the User objects passed in, not in the adapter, marked by
		// matching userId against the earlier selection.
		for (User u : users) {
			if (Utils.containsUserId(previousPrivateSelection, u.userId)) {
				u.isPrivateSelected = true;
			} else {
				u.isPrivateSelected = false;
			}
		}

		// The comparison ignores case, so "Private" also turns on checkbox mode.
		if (this.visibility.equalsIgnoreCase("private")) {
			isPrivate = true;
		} else {
			isPrivate = false;
		}

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startShareActivity(mQuote);
			}
		});
		// Every dismissal empties privateFriends, including the one at the end of
		// startShareActivity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				privateFriends.clear();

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
		// Ids are positions, so they shift when a search changes the shown list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		final User u = friends.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.add_tagfriends_row, parent,
					false);
			holder = new ViewHolder();
			holder.picture = (ImageView) convertView
					.findViewById(R.id.picture);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing or empty URL shows the default picture directly; otherwise Picasso shows it as
		// a placeholder while loading and crops the result to a circle.
		if (u.picture != null && !TextUtils.isEmpty(u.picture)) {
			Picasso
					.with(context)
					.load(u.picture)
					.placeholder(R.drawable.default_picture_rounded)
					.transform(new CircleTransform())
					.into(holder.picture);
		} else {
			holder.picture.setImageResource(R.drawable.default_picture_rounded);
		}
		holder.name.setText(u.name);

		if (u.isPrivateSelected)
			holder.checkbox.setImageResource(R.drawable.check_enabled);
		else
			holder.checkbox.setImageResource(R.drawable.check_disabled);

		// INVISIBLE rather than GONE keeps each row's layout the same in both modes.
		if (isPrivate)
			holder.checkbox.setVisibility(View.VISIBLE);
		else
			holder.checkbox.setVisibility(View.INVISIBLE);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Reads by position at tap time, from whichever list friends refers to then.
				final User u = friends.get(position);

				if (isPrivate) {
					u.isPrivateSelected = !u.isPrivateSelected;
					if (u.isPrivateSelected)
						holder.checkbox
								.setImageResource(R.drawable.check_enabled);
					else
						holder.checkbox
								.setImageResource(R.drawable.check_disabled);
				} else {
					// Outside private mode a tap shares straight to this friend: visibility
					// becomes "private" and the quote sent is null.
					privateFriends.clear();
					u.isPrivateSelected = true;
					visibility = "private";
					startShareActivity(null);
				}

			}
		});

		return convertView;

	}

	private class ViewHolder {
		ImageView picture;
		TextView name;
		ImageView checkbox;
	}

	/**
	 * Both the shown and the full list become the new list, so any search in effect is dropped.
	 */
	public void reloadData(ArrayList<User> liste) {
		friends = liste;
		filterFriends = liste;
		ShareFriendsListAdapter.this.notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				friends = (ArrayList<User>) results.values;

				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Case-insensitive substring match on names over the full list; "an" matches both
				// "Anna" and "Joan". A null constraint leaves values unset.
				FilterResults oReturn = new FilterResults();
				ArrayList<User> results = new ArrayList<User>();
				if (constraint != null) {
					if (filterFriends != null && filterFriends.size() > 0) {
						for (User g : filterFriends) {
							if (g.name.toLowerCase().contains(
									constraint.toString().toLowerCase()))
								results.add(g);
						}
					}
					oReturn.values = results;
				}
				return oReturn;
			}

		};
	}

	public void clearSearch() {
		// Shows the whole list, the source of searches, again.
		friends = filterFriends;
		notifyDataSetChanged();
	}

	public void startShareActivity(Quote quote) {
		// Flagged users are collected only for "private" in any case, and only from the shown
		// list, so flagged friends hidden by a search are left out.
		if (!visibility.equalsIgnoreCase("private")) {
			privateFriends.clear();
		} else {
			privateFriends.clear();
			for (User u : friends) {
				if (u.isPrivateSelected) {
					privateFriends.add(u);
				}
			}
		}
		Intent i = new Intent(context, ShareActivity.class);
		i.putExtra("visibility", visibility);
		i.putExtra("privateUsers", privateFriends);
		i.putExtra("friendsUsers", friends);
		i.putExtra("quote", quote);
		// The share screen is started for a result with request code 1.
		context.startActivityForResult(i, 1);
		dialog.dismiss();
	}

	public String getVisibility() {
		return visibility;
	}

	public ArrayList<User> getPrivateFriends() {
		return privateFriends;
	}

	/**
	 * Keeps isPrivate in step with the visibility, which decides checkbox visibility on the next
	 * bind.
	 */
	public void setVisibility(String vis) {
		visibility = vis;
		if (visibility.equalsIgnoreCase("private")) {
			isPrivate = true;
		} else {
			isPrivate = false;
		}
	}

}

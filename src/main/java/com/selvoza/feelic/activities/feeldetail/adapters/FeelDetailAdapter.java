/*
 * Shows the comments of a feel as list rows, putting the connected user's own comments in a
 * right-aligned layout and everyone else's in the default one. getView inflates a row only when
 * none is recycled and caches its views in a ViewHolder kept as the row's tag. It binds the author
 * picture, name, text, time and send status, then attaches two handlers. A long press opens a copy
 * or resend dialog, and tapping the picture opens the author's profile. The comments field is the
 * data source for every override and is swapped by reloadData.
 */
package com.selvoza.feelic.activities.feeldetail.adapters;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.core.entities.Comment;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FeelDetailAdapter extends ArrayAdapter<Comment> {

	/**
	 * Kept apart from ArrayAdapter's own list, so getCount and getItem read this field and
	 * reloadData can swap it without touching the superclass list.
	 */
	ArrayList<Comment> comments;
	Context context;

	public FeelDetailAdapter(final Context context, int textViewResourceId,
			ArrayList<Comment> comments) {
		super(context, textViewResourceId, comments);
		this.comments = comments;
		this.context= context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// the convertview is null so we will create it
		if (convertView == null) {

			// Because getViewTypeCount declares two types, a recycled convertView always comes
			// from the same layout type, so it never needs re-inflating.
			if (getItemViewType(position) == 1)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.feeldetail_comment_row_right, parent, false);
			else
				convertView = LayoutInflater.from(context).inflate(
						R.layout.feeldetail_comment_row, parent, false);

			holder = new ViewHolder();
			holder.commentLayout = (LinearLayout) convertView
					.findViewById(R.id.comment_main_layout);
			holder.userPicture = (ImageView) convertView
					.findViewById(R.id.user_picture);
			holder.commentText = (TextView) convertView
					.findViewById(R.id.comment_text);
			holder.commentNameUser = (TextView) convertView
					.findViewById(R.id.comment_user_name);
			holder.commentDate = (TextView) convertView
					.findViewById(R.id.comment_date);
			holder.commentStatus = (ImageView) convertView
					.findViewById(R.id.comment_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		// Populates the row with the comment and its author
			final Comment comment = comments.get(position);
			String tag = "<font color='#818181'>"+comment.user.name+"</font> ";
			// A null or empty picture sets the default drawable directly, so a recycled row never
			// keeps the previous author's image.
			if(!TextUtils.isEmpty(comment.user.picture)){
				Picasso.with(context).load(comment.user.picture).placeholder(R.drawable.default_picture).into(holder.userPicture);
			}else{
				holder.userPicture.setImageResource(R.drawable.default_picture);
			}
			// The name is wrapped in a grey font tag and rendered through Html.fromHtml.
			holder.commentNameUser.setText(Html.fromHtml(tag));
			holder.commentText.setText(Html.fromHtml(comment.comment));
			holder.commentDate.setText(comment.displayedTime);
			// isSent is checked first, so it wins if both flags are set; with neither flag the
			// icon is GONE.
			if(comment.isSent){
				holder.commentStatus.setVisibility(View.VISIBLE);
				holder.commentStatus.setImageResource(R.drawable.feeldetail_comment_status_ok);
			}else if (comment.notSent){
				holder.commentStatus.setVisibility(View.VISIBLE);
				holder.commentStatus.setImageResource(R.drawable.feeldetail_comment_status_error);
			}else{
				holder.commentStatus.setVisibility(View.GONE);	
			}
			
			// Set again on every bind so the listener captures this position's comment, not the
			// one a recycled row last showed.
			holder.commentLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {

					final User cUser = Preferences.getInstance().getConnectedUser(context);
					String [] items = context.getResources().getStringArray(
							R.array.select_comment_withoutresend);
					// The resend list is offered only when the comment failed to send and its
					// author id matches the connected user, compared case-insensitively.
					if(comment.notSent && comment.user.userId.equalsIgnoreCase(cUser.userId)){
						items = context.getResources().getStringArray(
							R.array.select_comment_withresend);
					}
					ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
							context,
							android.R.layout.simple_spinner_dropdown_item,
							items);
					AlertDialog.Builder visiBuilder = new AlertDialog.Builder(
							context)
							.setTitle(R.string.select_action_comment);
					visiBuilder.setSingleChoiceItems(adapter1, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Choice indexes must follow the string array order: 0 copies
									// the raw comment text, 1 resends, but only when the host
									// context is a FeelDetailActivity.
									if (which == 0) {
										ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
										ClipData clip = ClipData.newPlainText("label", comment.comment);
										clipboard.setPrimaryClip(clip);
									} else if (which == 1) {
										if(context instanceof FeelDetailActivity)									
											((FeelDetailActivity) context).resendComment(comment);
										
									}
									// Any choice closes the dialog.
									dialog.cancel();
								}
							});
					AlertDialog alert = visiBuilder.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
					
					// Returning true consumes the long press.
					return true;
				}
			});
		
			
			holder.userPicture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, ProfileActivity.class);
					// The author object travels as an intent extra for ProfileActivity to read
					// under the key "user".
					i.putExtra("user", comment.user);
					context.startActivity(i);															

					
				}
			});
		return convertView;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Comment getItem(int position) {
		return comments.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		User cUser = Preferences.getInstance().getConnectedUser(context);
		// For example, if the connected user has id "AB12" and the comment author has "ab12", this
		// returns 1. A null item, no connected user or a different id returns 0.
		return comments.get(position) != null && cUser!= null
				&& cUser.userId.equalsIgnoreCase(comments.get(position).user.userId) ? 1
				: 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, 0 and 1.
		return 2; // we have two types
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay tied to a comment across reloads.
		return position;
	}

	public void reloadData(ArrayList<Comment> comments) {
		// The caller's list becomes the adapter's data by reference, and notifyDataSetChanged
		// makes the list rebind every visible row.
		this.comments = comments;
		notifyDataSetChanged();
	}

	class ViewHolder {

		ImageView userPicture;
		ImageView commentStatus;
		TextView commentDate;
		TextView commentText;
		TextView commentNameUser;
		LinearLayout commentLayout;

	}

}

/*
 * Fills a list of found users, each row with a picture, a name and either an invite button or a
 * status text. Rows reuse inflated views through a holder kept in the view tag. Tapping invite
 * marks the user invited, redraws the list so the row switches to its sent text, then tells the
 * listener set by setOnInviteListener. getCount and getItem read the users field, so reloadData
 * swapping the list is enough for the list to follow.
 */
package com.selvoza.feelic.common.fragments.myfriends.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.core.entities.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DiscoverAdapter extends ArrayAdapter<User> {
	 
    private ArrayList<User> users;
    private final Context context;
    private OnInviteListener onInviteListener;
    
    /**
     * The row layout comes from my_friends_add_row_item, not from textViewResourceId.
     */
    public DiscoverAdapter(Context context, int textViewResourceId, ArrayList<User> usersList) {
        super(context, textViewResourceId, usersList);
        this.users = usersList;
        this.context = context; 
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
    	ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.my_friends_add_row_item, parent, false);
            holder = new ViewHolder();
            holder.picture = (ImageView) view.findViewById(R.id.picture);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.inviteButton = (ImageView) view.findViewById(R.id.invite_button);
            holder.inviteText = (TextView) view.findViewById(R.id.invite_text);
            
            view.setTag(holder);
        }else {
        	holder = (ViewHolder) view.getTag();
        }
        final User u = users.get(position);
        // Invited is checked before blocked, so a user with both flags shows the invitation-sent
        // text.
        if(u.isInvited){
        	holder.inviteText.setText(context.getString(R.string.invitation_sent));        	
        	holder.inviteButton.setVisibility(View.GONE);
        	holder.inviteText.setVisibility(View.VISIBLE);
        	// Recycled rows may carry a listener from another user, so rows without a button clear
        	// it.
        	holder.inviteButton.setOnClickListener(null);
        }else if(u.isBlocked){
        	holder.inviteText.setText(context.getString(R.string.blocked_text_expanded));        	
        	holder.inviteButton.setVisibility(View.GONE);
        	holder.inviteText.setVisibility(View.VISIBLE);
        	holder.inviteButton.setOnClickListener(null);
        }else {
        	holder.inviteButton.setVisibility(View.VISIBLE);
        	holder.inviteText.setVisibility(View.GONE);
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set on the shared User object, so the row keeps showing the sent
					// state on later redraws.
					u.isInvited = true;
					notifyDataSetChanged();
					onInviteListener.onInvite(u);
				}
			});
		}
        
        // An empty or null picture URL falls back to the default image; otherwise the default
        // image shows while the picture loads and is then cut to a circle.
        if (!TextUtils.isEmpty(u.picture)) {
			Picasso.with(context).load(u.picture).placeholder(R.drawable.default_picture_rounded).transform(new CircleTransform()).into(holder.picture);

		}else {
			holder.picture.setImageResource(R.drawable.default_picture_rounded);
		}
        holder.name.setText(u.name);
        
        return view;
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
    
    /**
     * Only the adapter's own list reference changes, which is what getCount and getItem read.
     */
    public void reloadData(ArrayList<User> users){
    	this.users = users;
    	notifyDataSetChanged();
    }
	public void setOnInviteListener(OnInviteListener listener) {
		this.onInviteListener = listener;
	}
    private class ViewHolder{
    	ImageView picture;
    	TextView name;
    	ImageView inviteButton;
    	TextView inviteText;
    }
}

/*
 * Shows a two-section list, pending invitations first and friends second, with accept and reject
 * buttons on invitation rows. friends and invitations are the shown lists, while orgFriends and
 * orgInvitations keep the unfiltered ones; they are the same objects until getFilter publishes
 * filtered copies, and clearSearch or reloadData makes them the same again. Accept, reject and
 * remove change the lists first, redraw, then call the server, and on failure undo the change
 * through change so both shown and unfiltered lists stay in step.
 */
package com.selvoza.feelic.common.fragments.myfriends.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.common.views.SectionAdapter;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class MyFriendsAdapter extends SectionAdapter {
    private ArrayList<User> friends;
    /**
     * Unfiltered friends; filtering reads from here, never from the shown list.
     */
    private ArrayList<User> orgFriends;

    private ArrayList<User> invitations;
    private ArrayList<User> orgInvitations;
    private Activity context;

   
    public MyFriendsAdapter(Activity context, ArrayList<User> friends,ArrayList<User> invitations) {
        this.context = context;
        this.friends = friends;
        this.orgFriends =  friends;
        this.invitations = invitations;
        this.orgInvitations = invitations;
        this.isHeaderViewExist = true;
    }
    
    @Override
    public int numberOfSections() {
        // Invitations and friends
        return 2;
    }
 
    @Override
    public int numberOfRows(int section) {
        // Section 0 counts invitations and section 1 friends; any other section has no rows.
        return (section == 0 ? invitations.size() : (section == 1 ? friends.size() : 0 ));
    }
    
    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // A section gets a header only when it has rows. For example, no invitations and three
        // friends show just the friends header, reading the friends title with (3).
        return ( ((invitations.size() == 0 && section == 0) || (friends.size() == 0 && section == 1))  == false);
    }

    @Override
    public View getRowView(int section, int row, View convertView, final ViewGroup parent) {
    	View view = convertView;
    	ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.my_friends_row_item, parent, false);
            holder = new ViewHolder();
            holder.picture = (ImageView) view.findViewById(R.id.picture);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.invitationsButtons = (LinearLayout) view.findViewById(R.id.invitations_actions_btn);
            holder.acceptInviteBtn = (ImageView) view.findViewById(R.id.invitation_accept_btn);
            holder.rejectInviteBtn = (ImageView) view.findViewById(R.id.invitation_reject_btn);
            
            view.setTag(holder);
        }else {
        	holder = (ViewHolder) view.getTag();
        }
        // The connected user's credentials are read once per row and captured by both button
        // handlers.
        final User cUser=Preferences.getInstance().getConnectedUser(context);
        final User u;
        if(section==0){ 
        	u = invitations.get(row);
        	 holder.invitationsButtons.setVisibility(View.VISIBLE);
        	 final User user=u;
        	 
        	 holder.acceptInviteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // Accepting moves the user from invitations to friends right away; if the
					 // server call fails, the failure handler moves them back.
					 change(friends, orgFriends, user, true);
					 change(invitations, orgInvitations, user, false);
					 notifyDataSetChanged();
					 UserServiceImpl.acceptInvitation(cUser.userId, cUser.password, user.userId, new CallbackService<String>() {

					@Override
					public void successResponse(String res) {
						 Preferences.getInstance().setSpecialEvent(true);
						 Log.e("MYFRIENDS", "ACCEPT INVITATION");

					}

					@Override
					public void failureResponse(int statusCode) {
						change(invitations, orgInvitations, user, true);
						change(friends, orgFriends, user, false);
						notifyDataSetChanged();
					}
				});
				}
			});
        	 
        	 holder.rejectInviteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The user leaves the invitations at once, before the server answers.
						change(invitations, orgInvitations, user, false);
						notifyDataSetChanged();
						UserServiceImpl.rejectInvitation(cUser.userId, cUser.password, user.userId, new CallbackService<String>() {

							@Override
							public void successResponse(String res) {
								Preferences.getInstance().setSpecialEventForMyFriends(true);
								Log.e("MYFRIENDS", "REJECT INVITATION");
							}

							@Override
							public void failureResponse(int statusCode) {
								change(invitations, orgInvitations, user, true);
								change(friends, orgFriends, user, false);
								notifyDataSetChanged();
							}
						});
					}
				});
        }else {
        	u = friends.get(row);
        	// INVISIBLE rather than GONE keeps the buttons' space, so friend rows line up with
        	// invitation rows.
        	holder.invitationsButtons.setVisibility(View.INVISIBLE);
		}
        // An empty or null picture URL shows the default image; otherwise it loads over that
        // placeholder and is cut to a circle.
        if (!TextUtils.isEmpty(u.picture)) {
			Picasso.with(context).load(u.picture).placeholder(R.drawable.default_picture_rounded).transform(new CircleTransform()).into(holder.picture);

		}else {
			holder.picture.setImageResource(R.drawable.default_picture_rounded);
		}
        
        holder.name.setText(u.name);
        return view;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Headers are inflated new each time, and the count in brackets is the size of the shown,
        // possibly filtered, list.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.myfriends_header_item,parent,false);
        TextView sectionText = (TextView) view.findViewById(R.id.title_header_section);
    	if(section == 0){
            sectionText.setText(context.getString(R.string.invitations)+" ("+invitations.size()+")");
    	} else {
            sectionText.setText(context.getString(R.string.your_friends)+" ("+friends.size()+")");
    	} 
        return view;
    }
    
    /**
     * Both shown and unfiltered lists point at the new data, so any search in progress is dropped.
     */
    public void reloadData(ArrayList<User> friends, ArrayList<User> invitations){
    	this.friends = friends;
        this.orgFriends =  friends;
        this.invitations = invitations;
        this.orgInvitations = invitations;
    	notifyDataSetChanged();
    }

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
		final User u;
		if(section == 0){
			u = invitations.get(row);
		} else {
			u = friends.get(row);
		}
		// Any row opens the profile of its user, with request code 4 for the returned result.
		Intent i = new Intent(context, ProfileActivity.class);
		i.putExtra("user", u);
		context.startActivityForResult(i,4);
	}
	@Override
	public void onRowItemLongClick(AdapterView<?> parent,final View view, int section,final int row, long id) {
		// Only friend rows react to a long press; invitation rows ignore it.
		if(section == 1){
			// The friend is looked up by row when the dialog opens, so a list that changes
			// meanwhile does not change who is removed.
			final User toUser=friends.get(row);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.confirmation_remove_friend)
			.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The optimistic removal is undone in the failure handler by adding the friend
					// back.
					User cUser=Preferences.getInstance().getConnectedUser(context);
					change(friends, orgFriends, toUser, false);// put back into friends if the request fails
					notifyDataSetChanged();
					UserServiceImpl.removeFriend(cUser.userId, cUser.password, toUser.userId, new CallbackService<String>() {

						@Override
						public void successResponse(String res) {
							Preferences.getInstance().setSpecialEvent(true);
							Log.e("MYFRIENDS", "FRIEND REMOVED");
						}

						@Override
						public void failureResponse(int statusCode) {
							change(friends, orgFriends, toUser, true);
							notifyDataSetChanged();
						}
					});
					
					
				}
			}).setNegativeButton(R.string.NO, null).show();
		}
	}
	
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching is a case-insensitive substring test on names, run against the
				// unfiltered lists. For example, the text "AN" keeps a friend whose name contains
				// "an" anywhere; an empty text keeps everyone.
				FilterResults oReturn = new FilterResults();
				ArrayList<User> friendsResults = new ArrayList<User>();
				ArrayList<User> invitationResults = new ArrayList<User>();
				if (constraint != null) {
					if (orgFriends != null && orgFriends.size() > 0) {
						for (final User friend : orgFriends) {
							if (friend.name.toLowerCase().contains(constraint.toString().toLowerCase()))
								friendsResults.add(friend);
						}
					}
					if (orgInvitations != null && orgInvitations.size() > 0) {
						for (final User invitation : orgInvitations) {
							if (invitation.name.toLowerCase().contains(constraint.toString().toLowerCase()))
								invitationResults.add(invitation);
						}
					}
					// Slot 0 holds invitations and slot 1 friends, the order publishResults reads
					// them in.
					ArrayList<User>[] resultsArray = new ArrayList[2];
					resultsArray[0] = invitationResults;
					resultsArray[1] = friendsResults;
					oReturn.values = resultsArray;
				}
				return oReturn;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The shown lists become new filtered lists, which is what makes them differ from
				// the unfiltered ones until clearSearch or reloadData.
				invitations = ((ArrayList<User>[]) results.values)[0];
				friends = ((ArrayList<User>[]) results.values)[1];
				notifyDataSetChanged();
			}
		};

		return filter;
	}
	/**
	 * Adds u to, or removes it from, a shown list and, while a filter is on, its unfiltered list.
	 */
	private static void change(ArrayList<User> shown, ArrayList<User> org, User u, boolean add) {
		// When no filter is on, both arguments are the same list, so it is touched once; otherwise
		// an accepted user would be added twice. remove takes out only the first equal element.
		for (ArrayList<User> l : shown == org ? Arrays.asList(shown) : Arrays.asList(shown, org)) {
			if (add) l.add(u); else l.remove(u);
		}
	}

	/**
	 * Going back to the unfiltered lists keeps any accept or removal made during the search,
	 * because change applied it to them too.
	 */
	public void clearSearch() {
		friends = orgFriends;
		invitations = orgInvitations;
		notifyDataSetChanged();
	}
	
	private class ViewHolder{
		LinearLayout invitationsButtons;
		ImageView  acceptInviteBtn;
		ImageView  rejectInviteBtn;
		ImageView picture;
		TextView name;
	}
}

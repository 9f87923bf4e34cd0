/*
 * Feeds a three-section friend list: section 0 holds suggested users, section 1 nearby users and
 * section 2 all other users, each from its own list that reloadData swaps out as a whole. When
 * suggestions have loaded but are empty, section 0 shows one placeholder row whose button opens a
 * share chooser in place of a user row. Drawing the last row of a section and clicking a user row
 * are both reported through the OnLastRowListener. Tapping a row's invite icon marks the user
 * invited and hands it to the OnInviteListener. The loaded flag set by setSuggestFriendsFlag
 * decides both the placeholder and the section 0 header.
 */
package com.selvoza.feelic.common.fragments.myfriends.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.common.fragments.myfriends.classes.AddFriendsActivity;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.common.views.SectionAdapter;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SuggestAdapter extends SectionAdapter {


    /**
     * Must be the AddFriendsActivity itself, since the placeholder's invite button casts it to
     * that type to send its event.
     */
    private Context context;
    private ArrayList<User> suggestFriends;
    private ArrayList<User> nearbyFriends;
    private ArrayList<User> allFriends;
    private OnLastRowListener onLastRowListener;
    private OnInviteListener onInviteListener;
    /**
     * Set only through setSuggestFriendsFlag; while false, section 0 has neither a header nor a
     * placeholder row, even when its list is empty.
     */
    private boolean suggestFriendsisLoaded;

    public SuggestAdapter(Context context, ArrayList<User> suggestFriends, ArrayList<User> nearbyFriends, ArrayList<User> allFriends) {
        this.context = context;
        this.suggestFriends = suggestFriends;
        this.nearbyFriends = nearbyFriends;
        this.allFriends = allFriends;
    }

    @Override
    public int numberOfSections() {
        // Sections 0, 1 and 2 map to the suggest, nearby and all lists in every method below. Any
        // other section number falls through to the all list.
        return 3;
    }

    @Override
    public int numberOfRows(int section) {
        if (section == 0) {
            // A single placeholder row is shown once suggestions are loaded but empty
            if(suggestFriends.size()==0 && suggestFriendsisLoaded) {
                return 1;
            } else {
                // Example: an empty suggestions list with the flag still false gives 0 rows, so
                // nothing shows until the flag is set.
                return suggestFriends.size();
            }
        } else if(section==1) {
            return nearbyFriends.size();
        } else {
            return allFriends.size();
        }
    }

    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // Section 0's header depends only on the loaded flag, so it shows a count of 0 above the
        // placeholder; sections 1 and 2 lose their header when their list is empty.
        if(section==0 && suggestFriendsisLoaded) {
            return true;
        } else if (section==0 && !suggestFriendsisLoaded) {
            return false;
        } else if (nearbyFriends.size()==0 && section==1){
            return false;
        } else if (allFriends.size()==0 && section==2){
            return false;
        }
        return true;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Fires when the last real row of a section is built, passing that section's current size.
        // With an empty suggestions list the row to match is -1, so the placeholder never triggers
        // it. The listener is called again each time that row is redrawn.
        if (section == 0 && row == suggestFriends.size() - 1) {
            if (onLastRowListener != null) {
                onLastRowListener.onLastRow(section, suggestFriends.size());
            }
        } else if (section == 1 && row == nearbyFriends.size() - 1) {
            if (onLastRowListener != null) {
                onLastRowListener.onLastRow(section, nearbyFriends.size());
            }
        } else if (section == 2 && row == allFriends.size() - 1) {
            if (onLastRowListener != null) {
                onLastRowListener.onLastRow(section, allFriends.size());
            }
        }

        // The loaded flag is not checked here because numberOfRows only yields row 0 for an empty
        // list once the flag is set.
        if(section == 0 && suggestFriends.size()==0 && row==0) {
            convertView = LayoutInflater.from(context).inflate(R.layout.add_friends_discover_empty_mayknow, parent, false);

            Button inviteBtn = (Button)convertView.findViewById(R.id.invite);
            inviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_default_msg));
                    // The chooser offers any app that handles plain text; the event is sent as
                    // soon as the chooser starts, not after a share completes.
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.myfriends_share_feelic)));
                    Utils.sendEvent((AddFriendsActivity) context, Utils.INVITE_FROM_SUGGEST, null, null);
                }
            });

        } else {
            // == I N I T I A L I Z E    V I E W    H O L D E R    S T A R T
            if (convertView == null || convertView.getTag() == null) {

                // The placeholder layout is never tagged, so a recycled placeholder fails the tag
                // check and a new row layout is inflated in its place.
                convertView = LayoutInflater.from(context).inflate(R.layout.my_friends_add_row_item, parent, false);

                holder = new ViewHolder();
                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.inviteButton = (ImageView) convertView.findViewById(R.id.invite_button);
                holder.inviteText = (TextView) convertView.findViewById(R.id.invite_text);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            // == I N I T I A L I Z E    V I E W    H O L D E R    E N D


            User cUser = Preferences.getInstance().getConnectedUser();


            final User u;
            if (section == 0) {
                u = suggestFriends.get(row);
            } else if (section == 1) {
                u = nearbyFriends.get(row);
            } else {
                u = allFriends.get(row);
            }


            // Invited takes precedence over blocked. In both cases the click listener is cleared
            // so a recycled view cannot keep a previous user's invite action.
            if (u.isInvited) {
                holder.inviteText.setText(context.getString(R.string.invitation_sent));
                holder.inviteButton.setVisibility(View.GONE);
                holder.inviteText.setVisibility(View.VISIBLE);
                holder.inviteButton.setOnClickListener(null);
            } else if (u.isBlocked) {
                holder.inviteText.setText(context.getString(R.string.blocked_text_expanded));
                holder.inviteButton.setVisibility(View.GONE);
                holder.inviteText.setVisibility(View.VISIBLE);
                holder.inviteButton.setOnClickListener(null);
            } else {
                holder.inviteButton.setVisibility(View.VISIBLE);
                holder.inviteText.setVisibility(View.GONE);
                holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set and the list redrawn before the listener runs, so the
                        // row shows the sent text at once; onInviteListener must already be set or
                        // this click throws a NullPointerException.
                        u.isInvited = true;
                        notifyDataSetChanged();
                        onInviteListener.onInvite(u);
                    }
                });
            }

            if (!TextUtils.isEmpty(u.picture)) {
                // Picasso shows the rounded default picture until the download finishes, then
                // crops the image through CircleTransform.
                Picasso.with(context).load(u.picture).placeholder(R.drawable.default_picture_rounded).transform(new CircleTransform()).into(holder.picture);
            } else {
                // Without a URL the default image is set directly, so a recycled view does not
                // keep the previous user's picture.
                holder.picture.setImageResource(R.drawable.default_picture_rounded);
            }

            holder.name.setText(u.name);
        }
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // A new header view is inflated on every call; convertView is not reused.
        View headerView = LayoutInflater.from(context).inflate(R.layout.myfriends_header_item, parent, false);
        TextView sectionText = (TextView)headerView.findViewById(R.id.title_header_section);

        if (section == 0) {
            // The title is the string resource followed by the list size in parentheses, e.g. five
            // suggestions give the title plus " (5)"; section 2 shows no count.
            sectionText.setText(context.getString(R.string.people_you_know)+" ("+suggestFriends.size()+")");
        } else if (section == 1) {
            sectionText.setText(context.getString(R.string.nearby_friends)+" ("+nearbyFriends.size()+")");
        } else {
            sectionText.setText(context.getString(R.string.suggestion_friends));
        }

        return headerView;
    }

    /**
     * Keeps the given list objects themselves, so the caller's later edits to them appear after
     * the next notify.
     */
    public void reloadData(ArrayList<User> suggestFriends, ArrayList<User> nearbyFriends, ArrayList<User> allFriends) {
        this.suggestFriends = suggestFriends;
        this.nearbyFriends = nearbyFriends;
        this.allFriends = allFriends;
        notifyDataSetChanged();
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        User u;

        if (section == 0) {
            // The placeholder row shown when there are no suggestions is no user.
            if (suggestFriends.size() == 0) return;
            u = suggestFriends.get(row);
        } else if (section == 1) {
            u = nearbyFriends.get(row);
        } else {
            u = allFriends.get(row);
        }

        if (onLastRowListener != null) {
            // Clicks go through the same listener as the last-row callback, so with no listener
            // set, row clicks do nothing.
            onLastRowListener.onUserItemClick(u);
        }
    }

    /**
     * Cached child views of a user row, stored as the row's tag so recycled rows skip the view
     * lookups.
     */
    private class ViewHolder {
        ImageView picture;
        TextView name;
        ImageView inviteButton;
        TextView inviteText;
    }

    public void setOnInviteListener(OnInviteListener onInviteListener) {
        this.onInviteListener = onInviteListener;
    }

    public void setOnLastRowListener(OnLastRowListener onLastRowListener) {
        this.onLastRowListener = onLastRowListener;
    }

    /**
     * Does not refresh the list itself; a later notifyDataSetChanged or reloadData is needed for
     * the placeholder and header to change.
     */
    public void setSuggestFriendsFlag(boolean suggestFriendsisLoaded) {
        this.suggestFriendsisLoaded = suggestFriendsisLoaded;
    }
}

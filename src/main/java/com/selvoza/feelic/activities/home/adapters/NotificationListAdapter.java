/*
 * Renders notification rows with a recycled view holder. Each row gets an icon chosen from the
 * notification type, and for feedback from the post's feelState. It also gets the picture of the
 * last user in fromUsers, loaded and cropped round through Picasso, plus the notification text and
 * its preformatted time. Counting, lookup and rendering all read the adapter's own notifications
 * field, which reloadData replaces before calling notifyDataSetChanged so the list redraws from
 * the new data.
 */
package com.selvoza.feelic.activities.home.adapters;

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
import com.selvoza.feelic.core.entities.Notification;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The Notification ListView Adapter.
 */
public class NotificationListAdapter extends ArrayAdapter<Notification> {
    /**
     * Drives getCount, getItem and getView; reloadData swaps this reference without changing the
     * list passed to the superclass.
     */
    ArrayList<Notification> notifications;
    Context context;


    /**
     * The adapter reads rows from its own notifications field, not from the list held by
     * ArrayAdapter. textViewResourceId is only passed to the superclass.
     */
    public NotificationListAdapter(Context context, int textViewResourceId, ArrayList<Notification> notifications) {
        super(context, textViewResourceId, notifications);
        this.notifications = notifications;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Subviews are looked up once per inflated row and cached in the tag; recycled rows reuse
        // that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.home_notification_row_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.userPicture = (ImageView) convertView.findViewById(R.id.user_picture);
            viewHolder.notificationText = (TextView) convertView.findViewById(R.id.notification_text);
            viewHolder.notificationDate = (TextView) convertView.findViewById(R.id.notification_date);
            viewHolder.notificationIcon = (ImageView) convertView.findViewById(R.id.notification_icon);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The position indexes straight into the current list, so it must stay below getCount.
        Notification notification = notifications.get(position);

        // set the notification icon
        if (notification.type.equalsIgnoreCase("invitationAccepted")) {
            // Only the listed types set an icon; any other type, or feedback with a feelState
            // outside 0 to 2, leaves the image view as it was.
            viewHolder.notificationIcon.setImageResource(R.drawable.home_notification_friends);

        } else if (notification.type.equalsIgnoreCase("feedback")) {
            // feelState 0, 1 and 2 map to the sorry, neutral and happy icons respectively.
            if (notification.post.feelState == 0)
                viewHolder.notificationIcon.setImageResource(R.drawable.home_notication_sorry_icon);
            else if (notification.post.feelState == 1)
                viewHolder.notificationIcon.setImageResource(R.drawable.home_notification_neutral);
            else if (notification.post.feelState == 2)
                viewHolder.notificationIcon.setImageResource(R.drawable.home_notification_happy);

        } else if (notification.type.equalsIgnoreCase("comment") || notification.type.equalsIgnoreCase("commentRespond")) {
            // Comments and replies to comments share one icon.
            viewHolder.notificationIcon.setImageResource(R.drawable.home_notification_comment);

        } else if (notification.type.equalsIgnoreCase("tag")) {
            viewHolder.notificationIcon.setImageResource(R.drawable.home_notification_tag);
        }

        // set the user picture and notification text. A recycled row may still be loading the
        // previous notification's picture, which must not land on this one.
        Picasso.with(context).cancelRequest(viewHolder.userPicture);
        // The picture comes from the last entry in fromUsers; with three users, index 2 is used.
        // An empty list or a blank picture URL falls back to the default rounded image.
        if (notification.fromUsers.size() > 0) {
            if (!TextUtils.isEmpty(notification.fromUsers.get(notification.fromUsers.size() - 1).picture)) {
                // The placeholder shows until the download finishes, and CircleTransform crops the
                // result to a circle.
                Picasso.with(context)
                        .load(notification.fromUsers.get(notification.fromUsers.size() - 1).picture)
                        .placeholder(R.drawable.default_picture_rounded)
                        .transform(new CircleTransform())
                        .into(viewHolder.userPicture);
            } else {
                viewHolder.userPicture.setImageResource(R.drawable.default_picture_rounded);
            }
        } else {
            viewHolder.userPicture.setImageResource(R.drawable.default_picture_rounded);
        }

        viewHolder.notificationText.setText(notification.notification);
        viewHolder.notificationDate.setText(notification.displayedTime);

        return convertView;
    }

    @Override
    public int getCount() {
        // Counts the field's list, so the row count follows reloadData.
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    /**
     * Replaces the list reference rather than copying it, so later changes to the passed list show
     * on the next redraw.
     */
    public void reloadData(ArrayList<Notification> notifications) {
        this.notifications = notifications;

        notifyDataSetChanged();
    }

    /**
     * Holds one row's four subviews so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        ImageView userPicture;
        TextView notificationText;
        TextView notificationDate;
        ImageView notificationIcon;
    }
}

/*
 * Adapts a list of posts into list rows, using one of two row layouts chosen once by inProfile.
 * The feed layout adds an author header, whose tap opens that user's profile; the profile layout
 * has none. getView inflates a row or reuses a recycled one through a ViewHolder kept in its tag,
 * then binds the post through initViewHolder. Tapping a row's feedback area first toggles the
 * feedback flag and count on the Post and the row, then sends the feedback. A failed request
 * toggles them back, using the same method.
 */
package com.selvoza.feelic.common.fragments.feeline.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.activities.share.utils.Item;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FeelineAdapter extends ArrayAdapter<Post> {

    private class ViewHolder {
        ImageView userPicture, feelSmiley , feelFeedbackIcon , feelCommentCountIcon, feelFeedbackCountIcon , privateRibbon ;
        TextView userName , feelHeader, feelDateText , feelStatus , feelCommentCount, feelFeedbackCount, feelFeedbackText;
        RelativeLayout feelFeedbackLayout, rowHeader ;
    }

    /**
     * Backs getCount, getItem and getView, all overridden to read this field rather than the base
     * adapter's list, so a replacement set by reloadData is what the rows show.
     */
    ArrayList<Post> posts ;

    final Context context;

    /**
     * Fixed for the adapter's lifetime, so every recycled view has the layout this flag selects.
     */
    boolean inProfile ;

    /**
     * Starts at -1 so that the first row, at position 0, counts as new and animates.
     */
    int lastPosition=-1 ;

    public FeelineAdapter(Context context, int textViewResourceId, ArrayList<Post> postsList , boolean inProfile) {
        super(context, textViewResourceId, postsList);
        this.posts = postsList;
        this.context = context;
        this.inProfile = inProfile ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;
        if (convertView == null) {
            if(!inProfile) {
                convertView = LayoutInflater.from(context).inflate(R.layout.feeline_fragment_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.rowHeader = (RelativeLayout) convertView.findViewById(R.id.feel_row_header);
                viewHolder.userPicture = (ImageView) convertView.findViewById(R.id.feel_user_picture);
                viewHolder.userName = (TextView) convertView.findViewById(R.id.feel_user_name);
                viewHolder.privateRibbon = (ImageView) convertView.findViewById(R.id.private_ribbon);
                viewHolder.feelSmiley = (ImageView) convertView.findViewById(R.id.feel_smiley);
                viewHolder.feelHeader = (TextView) convertView.findViewById(R.id.feel_header);
                viewHolder.feelStatus = (TextView) convertView.findViewById(R.id.feel_status);
                viewHolder.feelCommentCount = (TextView) convertView.findViewById(R.id.feel_comment_count);
                viewHolder.feelFeedbackCount = (TextView) convertView.findViewById(R.id.feel_feedback_count);
                viewHolder.feelDateText = (TextView) convertView.findViewById(R.id.feel_date);
                viewHolder.feelFeedbackLayout = (RelativeLayout) convertView.findViewById(R.id.feel_feedback_layout);
                viewHolder.feelFeedbackIcon = (ImageView) convertView.findViewById(R.id.feel_feedback_icon);
                viewHolder.feelFeedbackText = (TextView) convertView.findViewById(R.id.feel_feedback_text);
                viewHolder.feelCommentCountIcon = (ImageView) convertView.findViewById(R.id.feel_comment_count_icon);
                viewHolder.feelFeedbackCountIcon = (ImageView) convertView.findViewById(R.id.feel_feedback_count_icon);
            }else{
                convertView = LayoutInflater.from(context).inflate(R.layout.feeline_profile_fragment_row, parent, false);
                viewHolder = new ViewHolder();
                // The profile layout has no header, picture or name views, so those holder fields
                // stay null here; initViewHolder touches them only when inProfile is false.
                viewHolder.privateRibbon = (ImageView) convertView.findViewById(R.id.private_ribbon);
                viewHolder.feelSmiley = (ImageView) convertView.findViewById(R.id.feel_smiley);
                viewHolder.feelHeader = (TextView) convertView.findViewById(R.id.feel_header);
                viewHolder.feelCommentCount = (TextView) convertView.findViewById(R.id.feel_comment_count);
                viewHolder.feelFeedbackCount = (TextView) convertView.findViewById(R.id.feel_feedback_count);
                viewHolder.feelDateText = (TextView) convertView.findViewById(R.id.feel_date);
                viewHolder.feelStatus = (TextView) convertView.findViewById(R.id.feel_status);
                viewHolder.feelFeedbackLayout = (RelativeLayout) convertView.findViewById(R.id.feel_feedback_layout);
                viewHolder.feelFeedbackIcon = (ImageView) convertView.findViewById(R.id.feel_feedback_icon);
                viewHolder.feelFeedbackText = (TextView) convertView.findViewById(R.id.feel_feedback_text);
                viewHolder.feelCommentCountIcon = (ImageView) convertView.findViewById(R.id.feel_comment_count_icon);
                viewHolder.feelFeedbackCountIcon = (ImageView) convertView.findViewById(R.id.feel_feedback_count_icon);
            }
            // The holder is stored on the view so a recycled row skips the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Post p = posts.get(position);
        initViewHolder(viewHolder, p);

        // Only rows at a higher position than the last one bound animate. After row 5, row 6
        // slides up; scrolling back to row 4 binds it with no animation, and lastPosition then
        // becomes 4.
        if(position>lastPosition){
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.up_from_bottom);
            convertView.startAnimation(animation);
        }
        lastPosition = position;
        return convertView;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a post identifier, so it changes whenever the list is
        // reordered or replaced.
        return position;
    }

    /**
     * Only this adapter's reference is replaced; the list first handed to the base ArrayAdapter is
     * left as it was.
     */
    public void reloadData(ArrayList<Post> posts){
        this.posts =  posts ;
        notifyDataSetChanged();
    }

    private void initViewHolder( final ViewHolder holder , final Post p){
        // The item resolved from the post's feel key and state supplies the feel name, smiley,
        // feedback icons and feedback message used below.
        final Item feelItem = Utils.getItem(context, p.feelKey, p.feelState) ;
        if(!inProfile) {
            // TextUtils.isEmpty covers both null and "", and either shows the default drawable
            // without the circle transform.
            if (!TextUtils.isEmpty(p.user.picture)) {
                Picasso.with(context).load(p.user.picture).placeholder(
                        R.drawable.default_picture_rounded).transform(new CircleTransform()).into(holder.userPicture);
            } else
                Picasso.with(context).load(R.drawable.default_picture_rounded).into(holder.userPicture);
            holder.userName.setText(p.user.name);

            // The listener is set again on every bind, so a recycled row opens the profile of the
            // post it now shows.
            holder.rowHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context , ProfileActivity.class);
                    i.putExtra("user" , p.user) ;
                    context.startActivity(i);
                }
            });
        }
        // Builds HTML with the feel name in bold, then the completion text small and gray;
        // Html.fromHtml renders it further down.
        String feelHeader = "<strong>" + feelItem.name + "  </strong><small><font color='gray'>" +
                Utils.getFeelHeaderCompletion(context , p) + "</font></small>";

        // The visibility values "private" and "me" match in any letter case. Any other value hides
        // the ribbon with INVISIBLE, which keeps its space in the layout. The visibility must not
        // be null.
        if(p.visibility.equalsIgnoreCase("private")){
            holder.privateRibbon.setImageResource(R.drawable.private_ribbon);
            holder.privateRibbon.setVisibility(View.VISIBLE);
        }else
            if(p.visibility.equalsIgnoreCase("me")){
                holder.privateRibbon.setImageResource(R.drawable.onlyme_ribbon);
                holder.privateRibbon.setVisibility(View.VISIBLE);
            }else
                holder.privateRibbon.setVisibility(View.INVISIBLE);

        holder.feelSmiley.setImageResource(feelItem.smileyId);
        holder.feelHeader.setText(Html.fromHtml(feelHeader));
        holder.feelStatus.setText(p.status);
        holder.feelCommentCount.setText(Utils.getSpannableText(context, "" + p.commentCount, p.isCommentNotified, p, false));
        holder.feelFeedbackCount.setText(Utils.getSpannableText(context, "" + p.feedbackCount, p.isFeedbackNotified, p, true));
        holder.feelDateText.setText(p.displayedTime);
        if (p.isFeedback)
            holder.feelFeedbackIcon.setImageResource(feelItem.feedbackIconEnabled);
        else
            holder.feelFeedbackIcon.setImageResource(feelItem.feedbackIconDisabled);

        // feelState values 0, 1 and 2 map to the sad, neutral and happy colors. Any other value
        // leaves the color as it was, so a recycled row keeps the color from its earlier post.
        if( p.feelState== 0)
            holder.feelFeedbackText.setTextColor(context.getResources().getColor(R.color.sad_color));
        else
            if(p.feelState == 1)
                holder.feelFeedbackText.setTextColor(context.getResources().getColor(R.color.neutral_color));
            else
                if(p.feelState == 2)
                    holder.feelFeedbackText.setTextColor(context.getResources().getColor(R.color.happy_color));

        // The comment icon is enabled only when the post has at least one comment.
        if(p.commentCount > 0)
            holder.feelCommentCountIcon.setImageResource(R.drawable.feeline_comment_icon_enabled);
        else
            holder.feelCommentCountIcon.setImageResource(R.drawable.feeline_comment_icon);
        updateFeedbackCount(p , holder) ;
        holder.feelFeedbackText.setText(feelItem.feedbackMsg);
        // The row is updated before the request is sent, so the tap shows at once. A failure
        // reverses it, because updateViewAfterFeedback is its own inverse.
        holder.feelFeedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a stored connected user, whose credentials sign the feedback request.
                User cUser = Preferences.getInstance().getConnectedUser(context) ;
                updateViewAfterFeedback(context , holder , p , feelItem);
                PostServiceImpl.sendFeedback(cUser.userId, cUser.password, p.postId, new CallbackService<String>() {
                    @Override
                    public void successResponse(String res) {
                        Log.e("HOMEACTIVITY", "FEEDBACK_SENT");
                        // A successful send records the first feedback in preferences.
                        Preferences.getInstance().setFirstFeedback(context);
                    }

                    @Override
                    public void failureResponse(int status) {
                        // Toggle back to undo the optimistic update
                        updateViewAfterFeedback(context , holder , p , feelItem);
                        // The row may show another post by now: every row is bound again.
                        notifyDataSetChanged();
                        Log.e("HOMEACTIVITY", "FEEDBACK_ERROR");
                    }
                });
            }
        });

    }

    /**
     * Picks the feedback-count icon from the count and the feel state. For example, feelState 2
     * with a count of 3 gives feedback_happy_enabled, while a count of 0 gives
     * feedback_happy_disabled. A feelState other than 0, 1 or 2 leaves the icon unchanged.
     */
    private void updateFeedbackCount(Post p , ViewHolder holder){
        if(p.feedbackCount >0){
            if(p.feelState == 0)
                holder.feelFeedbackCountIcon.setImageResource(R.drawable.feedback_sorry_enabled);
            else
                if(p.feelState == 1)
                    holder.feelFeedbackCountIcon.setImageResource(R.drawable.feedback_same_enabled);
                else
                    if(p.feelState == 2)
                        holder.feelFeedbackCountIcon.setImageResource(R.drawable.feedback_happy_enabled);
        }else{
            if(p.feelState == 0)
                holder.feelFeedbackCountIcon.setImageResource(R.drawable.feedback_sorry_disabled);
            else
                if(p.feelState == 1)
                    holder.feelFeedbackCountIcon.setImageResource(R.drawable.feedback_same_disabled);
                else
                    if(p.feelState == 2)
                        holder.feelFeedbackCountIcon.setImageResource(R.drawable.feedback_happy_disabled);
        }
    }

    /**
     * Toggles the feedback flag and moves the count one step to match, so two calls restore the
     * start: false with 4 becomes true with 5, then false with 4 again. It changes the shared Post
     * itself, so the new values stay when the row is bound again.
     */
    private void updateViewAfterFeedback(Context context , ViewHolder holder , Post p, Item feelItem){
        p.isFeedback = !p.isFeedback;
        if (p.isFeedback) {
            p.feedbackCount++;
            holder.feelFeedbackIcon.setImageResource(feelItem.feedbackIconEnabled);
            holder.feelFeedbackCount.setText(Utils.getSpannableText(context, "" + p.feedbackCount, p.isFeedbackNotified, p, true));
            updateFeedbackCount(p , holder);
        } else {
            p.feedbackCount--;
            holder.feelFeedbackIcon.setImageResource(feelItem.feedbackIconDisabled);
            holder.feelFeedbackCount.setText(Utils.getSpannableText(context, "" + p.feedbackCount, p.isFeedbackNotified, p, true));
            updateFeedbackCount(p , holder);
        }
    }

}

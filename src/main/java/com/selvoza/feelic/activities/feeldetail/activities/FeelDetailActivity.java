/*
 * Shows one post in full: a top bar with its author, a list header with the feeling line,
 * visibility, counts and a feedback toggle, and the post's comments as the list rows. onCreate
 * reads the Post from the intent, builds the header views, and then initData asks PostServiceImpl
 * for the post detail and its comments and reloads the adapter. Feedback, new comments and
 * visibility changes update the shared post object and the views at once, before the server
 * answers; a failed request flips feedback or visibility back, or marks the comment as not sent.
 * While the screen is resumed it listens on SocketReceiver, and an event that matches this postId
 * reloads the comments without the spinner.
 */
package com.selvoza.feelic.activities.feeldetail.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.adapters.FeelDetailAdapter;
import com.selvoza.feelic.activities.feeldetail.views.AtLocationView;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.activities.share.utils.Item;
import com.selvoza.feelic.common.views.CircleTransform;
import com.selvoza.feelic.common.views.UserListView;
import com.selvoza.feelic.core.entities.Comment;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.SocketListener;
import com.selvoza.feelic.core.preferences.SocketReceiver;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PopupMenu.OnMenuItemClickListener for the author's options menu and SocketListener
 * for push events about this post.
 */
public class FeelDetailActivity extends FragmentActivity implements PopupMenu.OnMenuItemClickListener, SocketListener {

    ListView listView;
    TextView feelHeader, feelStatus, feelDate, feedbackText, visibilityText, commentsCountText, feedbacksCountText, userName;
    EditText commentInput;
    ImageView smileyIcon,feedbackIcon, moreOptionsIcon, commentSendBtn, userPicture, feedbacksCountIcon, visibilityIcon;
    RelativeLayout feedbackLayout;
    LinearLayout headerLayout, visibilityLayout, commentsCountLayout, feedbacksCountLayout, userHeader;
    ProgressBar progressWheel;
    FeelDetailAdapter adapter;
    /**
     * The one Post that every handler reads and changes in place: counts, comments, feedback state
     * and visibility are all edited on this object.
     */
    Post post;
    /**
     * Static, and set in onCreate to the same object as post, so the in-place edits made on this
     * screen are also visible through it.
     */
    public static Post lastPost;
    ImageButton backButton;
    /**
     * Set in initHeader from feelKey and feelState. It supplies the smiley, the feeling name, the
     * enabled and disabled feedback icons and the feedback message that the feedback handlers use
     * later.
     */
    Item feelItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeldetail_activity);
        // The starting intent must carry a Post under "post". Without it post is null and the
        // first field read below throws.
        post = (Post) getIntent().getSerializableExtra("post");
        lastPost = post;
        backButton = (ImageButton) findViewById(R.id.back_button);
        userPicture = (ImageView) findViewById(R.id.feel_detail_user_picture);
        userName = (TextView) findViewById(R.id.feel_detail_user_name);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setDividerHeight(1);
        listView.setDivider(getResources().getDrawable(R.drawable.grey_row_divider));

        // feelState 0, 1 and 2 mean sad, neutral and happy here and in every later branch on it;
        // any other value leaves the default background.
        if (post.feelState == 0)
            listView.setBackgroundColor(getResources().getColor(R.color.comment_list_bg_sad));
        else if (post.feelState == 1)
            listView.setBackgroundColor(getResources().getColor(R.color.comment_list_bg_neutral));
        else if (post.feelState == 2)
            listView.setBackgroundColor(getResources().getColor(R.color.comment_list_bg_happy));

        moreOptionsIcon = (ImageView) findViewById(R.id.feel_header_more_options);
        commentInput = (EditText) findViewById(R.id.feel_detail_comment_input);
        commentSendBtn = (ImageView) findViewById(R.id.feel_detail_comment_btn);
        progressWheel = (ProgressBar) findViewById(R.id.progress_bar);
        userHeader = (LinearLayout) findViewById(R.id.user_header);

        // Passing listView as parent with attachToRoot false gives the header proper layout params
        // without adding it; only its header_layout child is kept and added below.
        ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.feeldetail_header, listView, false);
        headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);

        // These two must run before initData and initActions, because initHeader assigns feelItem
        // and the count and feedback views that their callbacks write to.
        initTopHeader();
        initHeader(post);
        // The header is added as a non-selectable row and before setAdapter, which older platform
        // versions require. It then takes list position 0, so comments start at position 1.
        listView.addHeaderView(headerLayout, null, false);

        // The first rows are the comments that came with the intent's post. The cast requires
        // post.comments to be an ArrayList at runtime.
        adapter = new FeelDetailAdapter(this, R.id.list_view, (ArrayList<Comment>) post.comments);
        listView.setAdapter(adapter);
        // true shows the spinner and fetches both the post detail and the comments.
        initData(true);
        initActions();

        Utils.sendScreen(this, Utils.FEEL_DETAIL_SCREEN);

        // Sets the enter animation; onBackPressed plays the reverse pair on the way out.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

    }

    /**
     * With spinner true (first load) it shows the progress bar and requests both the detail and
     * the comments; with false (socket refresh) it requests only the comments. Only the comments
     * callbacks hide the spinner, on success or failure.
     */
    private void initData(boolean spinner)
    {
        if (spinner)
            startSpinnerActivity();

        final User cUser = Preferences.getInstance().getConnectedUser(this);

        if (spinner)
            PostServiceImpl.getPostDetail2(cUser.userId, cUser.password, post.postId, new CallbackService<Post>() {
                @Override
                public void successResponse(Post res) {
                    // Hands both the current post and the response to Utils.initPostWithExtras.
                    // The lines after it redraw the counts and the feedback view from post, not
                    // from res.
                    Utils.initPostWithExtras(post,res);
                    commentsCountText.setText("" + post.commentCount);
                    feedbacksCountText.setText("" + post.feedbackCount);
                    updateViewBeforeFeedback(FeelDetailActivity.this, post, feelItem);
                    Log.e("FEELDETAILACTIVITY", post.postId);
                }

                @Override
                public void failureResponse(int error) {
                }
            });

        PostServiceImpl.getPostComments(cUser.userId, cUser.password, post.postId, new CallbackService<List<Comment>>() {
            @Override
            public void successResponse(List<Comment> res) {
                // Replaces the list object, so comments added or resent after this go into the
                // server's list.
                post.comments = res;

                adapter.reloadData((ArrayList<Comment>) post.comments);

                // A refresh that arrives while the user reads older comments still jumps the list
                // to the end.
                scrollToBottom();
                stopSpinnerActivity();
            }

            @Override
            public void failureResponse(int error) {
                stopSpinnerActivity();
            }
        });
    }

    /**
     * Fills the author bar. The options icon shows only when the connected user's id matches the
     * author's, ignoring case. An empty picture URL uses the default drawable directly; otherwise
     * Picasso loads it with that drawable as placeholder and a circle crop. The ring behind it
     * follows feelState.
     */
    private void initTopHeader()
    {
        final User cUser = Preferences.getInstance().getConnectedUser(this);
        if (cUser.userId.equalsIgnoreCase(post.user.userId))
            moreOptionsIcon.setVisibility(View.VISIBLE);
        else
            moreOptionsIcon.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(post.user.picture))
            Picasso.with(this).load(post.user.picture).
                    placeholder(R.drawable.default_picture_rounded).transform(new CircleTransform()).into(userPicture);
        else
            userPicture.setImageResource(R.drawable.default_picture_rounded);

        if (post.feelState == 0)
            userPicture.setBackgroundResource(R.drawable.circular_sad);
        else if (post.feelState == 1)
            userPicture.setBackgroundResource(R.drawable.circular_neutral);
        else if (post.feelState == 2)
            userPicture.setBackgroundResource(R.drawable.circular_happy);

        userName.setText(post.user.name);
    }

    /**
     * Binds every header view and builds the feeling line. For example, with feelName "Happy",
     * friends text "X", location text "Park" and the with and near strings reading "with" and
     * "near", s is "Happy with X near Park": bold 0 to 5, friends span 11 to 12 and location span
     * 18 to 22.
     */
    private void initHeader(final Post p)
    {
        smileyIcon = (ImageView) headerLayout.findViewById(R.id.feel_smiley);
        feelHeader = (TextView) headerLayout.findViewById(R.id.feel_header);
        feelStatus = (TextView) headerLayout.findViewById(R.id.feel_status);
        feelDate = (TextView) headerLayout.findViewById(R.id.feel_date);
        feedbackIcon = (ImageView)headerLayout.findViewById(R.id.feel_feedback_icon);
        feedbackText = (TextView)headerLayout.findViewById(R.id.feel_feedback_text);
        feedbackLayout = (RelativeLayout)headerLayout.findViewById(R.id.feel_feedback_layout);
        visibilityIcon = (ImageView) headerLayout.findViewById(R.id.visibilityIcon);
        visibilityText = (TextView) headerLayout.findViewById(R.id.visibilityText);
        visibilityLayout = (LinearLayout) headerLayout.findViewById(R.id.visibility_layout);
        commentsCountLayout = (LinearLayout) headerLayout.findViewById(R.id.feeldetail_comment_count_layout);
        commentsCountText = (TextView) headerLayout.findViewById(R.id.feel_comment_count);
        feedbacksCountLayout = (LinearLayout) headerLayout.findViewById(R.id.feeldetail_feedback_count_layout);
        feedbacksCountText = (TextView) headerLayout.findViewById(R.id.feel_feedback_count);
        feedbacksCountIcon = (ImageView) headerLayout.findViewById(R.id.feel_feedback_count_icon);

        // Every later use of feelItem depends on this lookup from the post's feelKey and
        // feelState.
        feelItem = Utils.getItem(this, p.feelKey, p.feelState);
        smileyIcon.setImageResource(feelItem.smileyId);

        final String feelName = feelItem.name;

        String withJoiner = "";
        String withFriendsString = "";
        String nearJoiner = "";
        String locationString = "";

        // withFriends must not be null. An empty list leaves both the joiner and the friends text
        // empty, so no friends span is added below.
        if (p.withFriends.size() > 0) {
            withJoiner = " " + getString(R.string.with) + " ";
            withFriendsString = Utils.getTagFriendsStringNames(FeelDetailActivity.this, p.withFriends);
        }

        // The location name "none", in any case, stands for no location, so the near part and its
        // span are left out.
        if (!p.location.locationName.equalsIgnoreCase("none")) {
            nearJoiner = " " + getString(R.string.near) + " ";
            locationString = Utils.getTagLocationStringNames(FeelDetailActivity.this, p.location.locationName);

        }
        final String s = feelName + withJoiner + withFriendsString + nearJoiner + locationString;

        Spannable spannable = new SpannableString(s);
        // Flag 0 is enough for the bold name because that span is never extended by edits.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, feelName.length(), 0);

        if (!TextUtils.isEmpty(withFriendsString)) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                public void onClick(View textView) {
                    displayWithFriends();
                }
            };
            // Both spans cover the same range, found by indexOf. Tapping it opens the
            // tagged-friends dialog.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf(withFriendsString), s.indexOf(withFriendsString) + withFriendsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(clickableSpan, s.indexOf(withFriendsString), s.indexOf(withFriendsString) + withFriendsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!TextUtils.isEmpty(locationString)) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                public void onClick(View textView) {
                    displayAtLocation();
                }
            };
            // Tapping this range opens the location dialog.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), s.indexOf(locationString), s.indexOf(locationString) + locationString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(clickableSpan, s.indexOf(locationString), s.indexOf(locationString) + locationString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        feelHeader.setText(spannable);
        feelHeader.setMaxLines(2);
        // ClickableSpan taps only reach onClick when the TextView uses LinkMovementMethod.
        feelHeader.setMovementMethod(LinkMovementMethod.getInstance());

        feelStatus.setText(p.status);
        feelDate.setText(p.displayedTime);
        // The icon shows whether the connected user has already given feedback on this post.
        if (p.isFeedback)
            feedbackIcon.setImageResource(feelItem.feedbackIconEnabled);
        else
            feedbackIcon.setImageResource(feelItem.feedbackIconDisabled);
        feedbackText.setText(feelItem.feedbackMsg);
        updateVisibility();

        // Shows the counts that came with the intent. The detail callback in initData overwrites
        // them with the post's values once it returns.
        commentsCountText.setText("" + p.commentCount);
        feedbacksCountText.setText("" + p.feedbackCount);

        if (post.feelState == 0)
            feedbackText.setTextColor(getResources().getColor(R.color.sad_color));
        else if (post.feelState == 1)
            feedbackText.setTextColor(getResources().getColor(R.color.neutral_color));
        else if (post.feelState == 2)
            feedbackText.setTextColor(getResources().getColor(R.color.happy_color));

        // Sets the color, icon and weight of the feedback count. The number itself is set just
        // above.
        updateFeedbackCount(post);

    }

    /**
     * Styles the feedback count but does not set its text. A count above zero gets the feeling's
     * color, the enabled icon and bold type; zero or less gets dark gray, the disabled icon and
     * normal type. For example, count 3 with feelState 2 gives the happy color and the happy
     * enabled icon.
     */
    private void updateFeedbackCount(Post p)
    {
        if (p.feedbackCount > 0)
        {
            if (p.feelState == 0) {
                feedbacksCountText.setTextColor(getResources().getColor(R.color.sad_color));
                feedbacksCountIcon.setImageResource(R.drawable.feedback_sorry_enabled_focused);
            }
            else if (p.feelState == 1) {
                feedbacksCountText.setTextColor(getResources().getColor(R.color.lightBlack));
                feedbacksCountIcon.setImageResource(R.drawable.feedback_same_enabled_focused);
            }
            else if (p.feelState == 2) {
                feedbacksCountText.setTextColor(getResources().getColor(R.color.happy_color));
                feedbacksCountIcon.setImageResource(R.drawable.feedback_happy_enabled_focused);
            }

            feedbacksCountText.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            if (p.feelState == 0) {
                feedbacksCountText.setTextColor(getResources().getColor(R.color.dark_gray_2));
                feedbacksCountIcon.setImageResource(R.drawable.feedback_sorry_disabled);
            }
            else if (p.feelState == 1) {
                feedbacksCountText.setTextColor(getResources().getColor(R.color.dark_gray_2));
                feedbacksCountIcon.setImageResource(R.drawable.feedback_same_disabled);
            }
            else if (p.feelState == 2) {
                feedbacksCountText.setTextColor(getResources().getColor(R.color.dark_gray_2));
                feedbacksCountIcon.setImageResource(R.drawable.feedback_happy_disabled);
            }
            feedbacksCountText.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Redraws the visibility row from post.visibility, ignoring case. Only "private" makes the row
     * clickable, to list the private friends. The other three values clear the listener, so
     * switching away from private stops the tap. An unknown value leaves the row as it was.
     */
    private void updateVisibility()
    {
        if (post.visibility.equalsIgnoreCase("private")) {
            visibilityIcon.setImageResource(R.drawable.private_ribbon);
            visibilityText.setText(Utils.getTagPrivateFriendsString(FeelDetailActivity.this, post.privateFriends));
            visibilityText.setTextColor(getResources().getColor(R.color.private_color));
            visibilityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPrivateFriends();
                }
            });
        } else if (post.visibility.equalsIgnoreCase("friends")) {
            visibilityIcon.setImageResource(R.drawable.visibility_friends_icon);
            visibilityText.setText(getString(R.string.friends_visi));
            visibilityText.setTextColor(getResources().getColor(R.color.blue_color));
            visibilityLayout.setOnClickListener(null);
        } else if (post.visibility.equalsIgnoreCase("public")) {
            visibilityIcon.setImageResource(R.drawable.visibility_public_icon);
            visibilityText.setText(getString(R.string.public_visi));
            visibilityText.setTextColor(getResources().getColor(R.color.blue_color));
            visibilityLayout.setOnClickListener(null);
        } else if (post.visibility.equalsIgnoreCase("me")) {
            visibilityIcon.setImageResource(R.drawable.visibility_onlyme_icon);
            visibilityText.setText(getString(R.string.onlyme_visi));
            visibilityText.setTextColor(getResources().getColor(R.color.orange_color));
            visibilityLayout.setOnClickListener(null);
        }
    }

    private void initActions()
    {
        // Held by the feedback and options handlers below; the comment button reads the connected
        // user again at tap time.
        final User cUser = Preferences.getInstance().getConnectedUser(this);

        // Back Button Action
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // user header Action
        userHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FeelDetailActivity.this, ProfileActivity.class);
                // Opens the author's profile, passing post.user as the "user" extra.
                i.putExtra("user", post.user);
                startActivity(i);
            }
        });

        // Feedback Action
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //POST FEEDBACK
                updateViewAfterFeedback(FeelDetailActivity.this, post, feelItem);
                PostServiceImpl.sendFeedback(cUser.userId, cUser.password, post.postId, new CallbackService<String>() {
                    @Override
                    public void successResponse(String res) {
                        Log.e("HOMEACTIVITY", "FEEDBACK_SENT");
                        Preferences.getInstance().setFirstFeedback(FeelDetailActivity.this);
                    }

                    @Override
                    public void failureResponse(int error) {
                        // toggle back the feedback state shown before the request
                        updateViewAfterFeedback(FeelDetailActivity.this, post, feelItem);
                        Log.e("HOMEACTIVITY", "FEEDBACK_ERROR");
                    }
                });
            }
        });

        // The listener is attached only for the author, which matches when initTopHeader shows the
        // icon.
        if (post.user.userId.equalsIgnoreCase(cUser.userId))
            moreOptionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(FeelDetailActivity.this, v);
                    popup.setOnMenuItemClickListener(FeelDetailActivity.this);
                    // Private posts get their own menu resource. showVisibility also does nothing
                    // for private posts.
                    if (post.visibility.equalsIgnoreCase("private"))
                        popup.inflate(R.menu.feeldetail_menu_private);
                    else
                        popup.inflate(R.menu.feeldetail_menu);
                    popup.show();
                }
            });

        feedbacksCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayFeedBacks();
            }
        });



        commentSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an empty input is ignored. Text of spaces alone is not empty and is sent as
                // is.
                if (!TextUtils.isEmpty(commentInput.getText().toString())) {

                    User cUser = Preferences.getInstance().getConnectedUser(FeelDetailActivity.this);
                    Comment comment = new Comment();
                    comment.comment = commentInput.getText().toString();
                    comment.user = cUser;
                    // "0s" is shown as the age of this local comment until a later reload replaces
                    // the list.
                    comment.displayedTime = "0s";
                    // The comment is added and the count raised before the request, so it shows at
                    // once. sendComment later marks the same object as sent or not sent.
                    post.comments.add(comment);
                    commentInput.setText("");
                    adapter.notifyDataSetChanged();
                    post.commentCount++;
                    commentsCountText.setText("" + post.commentCount);
                    scrollToBottom();

                    sendComment(comment);

                }
            }
        });

        // Scrolls to the newest comment when the input gains focus, so the list end is in view
        // while typing.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToBottom();
                }
            }
        });

    }

    /**
     * Sends the comment and sets isSent or notSent on the same Comment object, then notifies the
     * adapter so it redraws that row's status. A failure leaves the comment in the list and the
     * count raised; resendComment retries it.
     */
    private void sendComment(Comment c)
    {
        final Comment comment = c;
        User cUser = Preferences.getInstance().getConnectedUser(FeelDetailActivity.this);

        PostServiceImpl.sendComment(cUser.userId, cUser.password, post.postId, c.comment, new CallbackService<String>() {
            @Override
            public void successResponse(String res) {
                Log.e("FEELDETAILACTIVITY", "COMMENT_SENT");
                Preferences.getInstance().setFirstFeedback(FeelDetailActivity.this);
                comment.isSent = true;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failureResponse(int error) {
                comment.notSent = true;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Lists the users who gave feedback in a dialog. setDialog hands the dialog to the view, and a
     * tap outside cancels it.
     */
    private void displayFeedBacks()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(FeelDetailActivity.this);
        // The title joins the count and the feedback message, for example 3 and "X" give "3 X".
        UserListView user_list = new UserListView(FeelDetailActivity.this, post.feedBacks, post.feedbackCount + " " + feedbackText.getText().toString(), 38, post.postId);
        builder.setView(user_list);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        user_list.setDialog(dialog);
        dialog.show();
    }

    /**
     * Same dialog pattern as displayFeedBacks, built from the tagged friends and their label.
     */
    private void displayWithFriends()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(FeelDetailActivity.this);
        UserListView user_list = new UserListView(FeelDetailActivity.this, post.withFriends, Utils.getTagFriendsString(FeelDetailActivity.this, post.withFriends));
        builder.setView(user_list);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        user_list.setDialog(dialog);
        dialog.show();
    }

    /**
     * The location is shown as a fragment dialog through the support fragment manager, under the
     * tag "location".
     */
    private void displayAtLocation()
    {
        AtLocationView dialog = new AtLocationView(FeelDetailActivity.this, post.location,
                Utils.getTagLocationString(FeelDetailActivity.this, post.location.locationName));
        dialog.show(getSupportFragmentManager(),"location");
    }

    /**
     * Opened only from the visibility row, which is clickable only when the post is private.
     */
    private void displayPrivateFriends()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(FeelDetailActivity.this);
        UserListView user_list = new UserListView(FeelDetailActivity.this, post.privateFriends, Utils.getTagPrivateFriendsString(FeelDetailActivity.this, post.privateFriends));
        builder.setView(user_list);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        user_list.setDialog(dialog);
        dialog.show();
    }

    /**
     * The change-visibility item returns false even after it is handled. Removing asks for
     * confirmation; YES sets Utils.RESULT_DELETE as the result and finishes, with no server
     * request made here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Preferences.getInstance().getConnectedUser(FeelDetailActivity.this);
        switch (item.getItemId()) {
            case R.id.change_visibility_feel:
                showVisibility();
                return false;
            case R.id.remove_feel:
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.confirmation_remove_post)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent returnIntent = new Intent();
                                setResult(Utils.RESULT_DELETE,returnIntent);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.NO, null)
                        .show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts only for the author and only when the post is not private. The current value picks the
     * checked row: "public" is 0, "friends" 1, "me" 2, and any other value leaves -1, so no row is
     * checked. For example, with "friends", row 1 is checked, and tapping row 0 sets "public".
     */
    private void showVisibility()
    {
        final User cUser = Preferences.getInstance().getConnectedUser(FeelDetailActivity.this);
        if (post != null && post.user.userId.equalsIgnoreCase(cUser.userId)) {
            if (!post.visibility.equalsIgnoreCase("private")) {
                // The Integer is unboxed into the int that setSingleChoiceItems takes.
                Integer selection = -1;
                if (post.visibility.equalsIgnoreCase("public"))
                    selection = 0;
                else if (post.visibility.equalsIgnoreCase("friends"))
                    selection = 1;
                else if (post.visibility.equalsIgnoreCase("me"))
                    selection = 2;
                String[] items = getResources().getStringArray(R.array.select_visibility_for_detail);
                final String[] visiItems = {"public", "friends", "me"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);

                AlertDialog.Builder visiBuilder = new AlertDialog.Builder(FeelDetailActivity.this)
                        .setTitle(R.string.change_visibility_feel)
                        .setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // visiItems must keep the same order as
                                // R.array.select_visibility_for_detail, because the tapped index
                                // picks the value. The view changes before the server answers,
                                // and goes back if the change fails.
                                final String lastVisibility = post.visibility;
                                post.visibility = visiItems[which];
                                updateVisibility();
                                // POST EDIT VISIBILITY
                                PostServiceImpl.editPostVisibility(cUser.userId, cUser.password, post.postId, post.visibility, new CallbackService<String>() {
                                    @Override
                                    public void successResponse(String res) {
                                        Log.d("FEELDETAILACTIVITY", "POST VISIBILITY CHANGED");
                                    }

                                    @Override
                                    public void failureResponse(int error) {
                                        post.visibility = lastVisibility;
                                        updateVisibility();
                                        Log.d("FEELDETAILACTIVITY", "POST VISIBILITY CHANGE ERROR");
                                    }
                                });

                                // The dialog closes right after the request starts, without
                                // waiting for the answer.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = visiBuilder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        }
    }

    /**
     * Flips isFeedback and moves the count by one in the same direction, then restyles. Two calls
     * in a row leave the post as it was, and the failure path of the feedback request relies on
     * that.
     */
    private void updateViewAfterFeedback(Context context, Post p, Item feelItem)
    {
        p.isFeedback = !p.isFeedback;
        if (p.isFeedback) {
            p.feedbackCount++;
            feedbackIcon.setImageResource(feelItem.feedbackIconEnabled);
            feedbacksCountText.setText("" + p.feedbackCount);
            updateFeedbackCount(p);
        } else {
            p.feedbackCount--;
            feedbackIcon.setImageResource(feelItem.feedbackIconDisabled);
            feedbacksCountText.setText("" + p.feedbackCount);
            updateFeedbackCount(p);
        }
    }

    /**
     * Redraws the feedback icon and count from the post's current state without changing it. Used
     * after the detail request returns.
     */
    private void updateViewBeforeFeedback(Context context, Post p, Item feelItem)
    {
        if (p.isFeedback) {
            feedbackIcon.setImageResource(feelItem.feedbackIconEnabled);
            feedbacksCountText.setText("" + p.feedbackCount);
            updateFeedbackCount(p);
        } else {
            feedbackIcon.setImageResource(feelItem.feedbackIconDisabled);
            feedbacksCountText.setText("" + p.feedbackCount);
            updateFeedbackCount(p);
        }
    }

    /**
     * Public so the comment rows can retry a failed comment. The search compares by identity, not
     * equals, so it finds the comment only if this exact object is still in post.comments. After
     * initData has replaced the list, an old object is not found and nothing happens. A found
     * comment has both flags cleared, is moved to the end and is sent again; the count is not
     * raised a second time.
     */
    public void resendComment(final Comment comment)
    {
        boolean isCommentExist = false;
        for (Comment c : post.comments) {
            if (c == comment)
                isCommentExist = true;
        }

        if (isCommentExist) {
            comment.notSent = false;
            comment.isSent = false;
            comment.displayedTime = "0s";
            post.comments.remove(comment);
            post.comments.add(comment);
            adapter.notifyDataSetChanged();
            sendComment(comment);
        }
    }

    /**
     * Runs after a 1000 ms delay so the list can lay out new rows first. Because the header is
     * position 0, the last comment's position equals the comment count: with 3 comments,
     * setSelection(3) shows the third.
     */
    private void scrollToBottom() {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(post.comments.size());
            }
        }, 1000);
    }

    /**
     * Shows the progress bar; the comments callbacks and onStop hide it.
     */
    private void startSpinnerActivity() {
        progressWheel.setVisibility(View.VISIBLE);
    }

    private void stopSpinnerActivity() {
        progressWheel.setVisibility(View.GONE);
    }

    /**
     * The event string is compared to postId, ignoring case. A match reloads only the comments,
     * without the spinner; other events are ignored.
     */
    @Override
    public void didReceiveEvent(String event) {
        Log.e("FEELDETAILACTIVITY", "EVENT RECEIVED");
        if (post.postId.equalsIgnoreCase(event))
            initData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so the listener and the post subscription are set again
        // after the screen returns.
        SocketReceiver.getInstance().setFeelDetailListener(this);
        SocketReceiver.getInstance().registerSocketForPublicPost(post.postId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops the subscription as the screen leaves by back; onDestroy removes it again.
        SocketReceiver.getInstance().removeSocketForPublicPost(post.postId);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the progress bar whenever the screen leaves view, even if a load is still running.
        stopSpinnerActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However this screen closes, its socket listener and post subscription go with it.
        SocketReceiver.getInstance().setFeelDetailListener(null);
        SocketReceiver.getInstance().removeSocketForPublicPost(post.postId);
    }
}

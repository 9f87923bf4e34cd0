/*
 * Popup content listing the connected user's notifications, tied to a HomeActivity that launches
 * the screens its rows open. The constructor inflates the layout, shows the spinner and requests
 * the notifications. An empty result reveals the no-notification text, while a non-empty one goes
 * to init, which builds a new adapter and the row click handling. The trash button asks the server
 * to remove the notifications and, on success, calls init with an empty list to clear the rows.
 */
package com.selvoza.feelic.activities.home.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.home.adapters.NotificationListAdapter;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.core.entities.Notification;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The Notification List View.
 */
public class NotificationListView extends RelativeLayout {

    AlertDialog dialog;
    /**
     * Row clicks index into this list, so it must be the same list the adapter shows; init
     * replaces both together.
     */
    ArrayList<Notification> notifications;
    NotificationListAdapter adapter;
    /**
     * Kept as a HomeActivity so row clicks can start screens for a result.
     */
    HomeActivity context;

    TextView title;
    Button deleteIcon;
    ListView listView;
    ProgressBar progressWheel;
    TextView noNotification;

    public NotificationListView(HomeActivity context) {
        super(context);
        inflate(getContext(), R.layout.home_notification_view, this);

        this.context = context;

        title = (TextView) findViewById(R.id.popup_header);
        listView = (ListView) findViewById(R.id.post_list);
        progressWheel = (ProgressBar) findViewById(R.id.progress_bar);
        deleteIcon =  (Button) findViewById(R.id.notification_trash);
        noNotification = (TextView) findViewById(R.id.no_notification);

        // The stored user's id and password are sent with the request.
        User cUser = Preferences.getInstance().getConnectedUser();

        startSpinnerActivity();
        UserServiceImpl.getNotifications(cUser.userId, cUser.password, new CallbackService<List<Notification>>() {
            @Override
            public void successResponse(List<Notification> res) {
                // With no notifications the spinner is hidden directly and the list stays
                // invisible, so only the no-notification text shows.
                if (res.size() == 0) {
                    progressWheel.setVisibility(GONE);
                    noNotification.setVisibility(VISIBLE);
                } else {
                    stopSpinnerActivity();
                    init(res);
                }
            }

            @Override
            public void failureResponse(int status) {
                // On failure the spinner hides and the list reappears with whatever adapter it
                // already had, which before any init is none; no message is shown.
                stopSpinnerActivity();
            }
        });

        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read again at tap time rather than reused from the constructor.
                User cUser = Preferences.getInstance().getConnectedUser();

                startSpinnerActivity();
                UserServiceImpl.removeNotifications(cUser.userId, cUser.password, new CallbackService<String>() {
                    @Override
                    public void successResponse(String res) {
                        stopSpinnerActivity();
                        List<Notification> resArr = new ArrayList<Notification>();

                        // Clears the rows by installing a fresh adapter over a new empty list.
                        init(resArr);
                    }

                    @Override
                    public void failureResponse(int status) {
                        stopSpinnerActivity();
                    }
                });
            }
        });
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void init(List<Notification> newNotifications) {
        // The raw cast requires an ArrayList at runtime; any other List implementation throws
        // ClassCastException here.
        notifications = (ArrayList) newNotifications;

        // set the adapter
        adapter = new NotificationListAdapter(this.getContext(), R.id.post_list, notifications);
        // The grey divider drawable is drawn one pixel high between rows.
        listView.setDivider(getResources().getDrawable(R.drawable.grey_row_divider));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);

        // set the listeners
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Notification notification = notifications.get(position);
                // Accepted invitations open the sender's profile with request code 3; every other
                // type opens the post detail with code 2, letting the host's onActivityResult tell
                // the two apart.
                if (notification.type.equalsIgnoreCase("invitationAccepted")) {
                    Intent i = new Intent(context, ProfileActivity.class);
                    i.putExtra("user", notification.user);
                    context.startActivityForResult(i, 3);
                } else {
                    Intent i = new Intent(context, FeelDetailActivity.class);
                    i.putExtra("post", notification.post);
                    context.startActivityForResult(i, 2);
                }
            }
        });
    }

    // display the spinner and hide the list view
    private void startSpinnerActivity() {
        progressWheel.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list's space in the layout while loading.
        listView.setVisibility(View.INVISIBLE);
    }
    // hide the spinner and display the list view
    private void stopSpinnerActivity() {
        progressWheel.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

}

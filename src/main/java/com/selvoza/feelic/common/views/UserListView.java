/*
 * Shows a titled list of users inside a dialog. Tapping a row opens ProfileActivity for that user
 * and dismisses the dialog given to setDialog. When requestCode is 36, 37 or 38, the view also
 * fetches users from the server for forUserId while a spinner is shown, and on success it replaces
 * the list. The three-argument constructor leaves requestCode at 0, so the list passed in is shown
 * as it is.
 */
package com.selvoza.feelic.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.List;

public class UserListView extends RelativeLayout {
	
	ProgressBar progressWheel;
	ListView listView;
	UserListAdapter adapter;
	List<User> users;
	TextView title;
	AlertDialog dialog;

	/**
	 * Zero by default, which means no fetch is made.
	 */
	int requestCode;
	/**
	 * For request code 38 this holds the post id passed to getPostFeedBacks.
	 */
	String forUserId;
	
	public UserListView(Context context, List<User> users, String titleV){
        super(context);
        init(users, titleV);
    }
	
	public UserListView(Context context, List<User> users, String titleV, int requestCode, String forUserId){
        super(context);
        this.requestCode = requestCode;
        this.forUserId = forUserId;
        init(users, titleV);
    }
	
	/**
	 * Must be set before any row is tapped, because the click handler dismisses it every time.
	 */
	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void init(List<User> users, String titleV) {
		this.users = users;
		// Inflating with this view as the root attaches the layout's children here, so the
		// findViewById calls below search them.
		inflate(getContext(), R.layout.friends_list, this);
		
		title = (TextView) findViewById(R.id.popup_header);
		title.setText(titleV);
		
		progressWheel = (ProgressBar)findViewById(R.id.progress_bar);
		listView = (ListView) findViewById(R.id.post_list);
		adapter = new UserListAdapter(getContext(), R.id.post_list, users);
		listView.setDivider(getResources().getDrawable(R.drawable.grey_row_divider));
		listView.setDividerHeight(1);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     
				Intent i = new Intent(getContext(), ProfileActivity.class);
				// Reads from the users field, which the fetch callbacks replace, so the position
				// matches the rows the adapter currently shows. User is Serializable, which lets
				// it go into the extra.
				i.putExtra("user", UserListView.this.users.get(position));
				
				getContext().startActivity(i);
				dialog.dismiss();
				
				
			}
		});
		
		// The connected user's id and password are sent with each of the three requests below.
		final User cUser = Preferences.getInstance().getConnectedUser();
		
		
		// 36: friends of a user, 37: common friends, 38: feedbacks of a post
		if(requestCode == 36) {
			startSpinnerActivity();
			UserServiceImpl.getUserFriends(cUser.userId, cUser.password, forUserId, new CallbackService<List<User>>() {
				@Override
				public void successResponse(List<User> res) {
					// Updating both the field and the adapter keeps the rows and the click lookup
					// on the same list.
					UserListView.this.users = res;
					adapter.reloadData(UserListView.this.users);
					stopSpinnerActivity();
				}
				
				@Override
				public void failureResponse(int status) {
					stopSpinnerActivity();
				}
			});
		}else if(requestCode == 37) {
			startSpinnerActivity();
			UserServiceImpl.getUserCommonFriends(cUser.userId, cUser.password, forUserId, new CallbackService<List<User>>() {

				@Override
				public void successResponse(List<User> res) {
					UserListView.this.users = res;
					adapter.reloadData(UserListView.this.users);
					stopSpinnerActivity();
				}
				
				@Override
				public void failureResponse(int status) {
					stopSpinnerActivity();
				}
			});
		}else if(requestCode == 38) {
			startSpinnerActivity();
			
			PostServiceImpl.getPostFeedBacks(cUser.userId, cUser.password, forUserId, new CallbackService<List<User>>() {
				@Override
				public void successResponse(List<User> res) {
					UserListView.this.users = res;
					adapter.reloadData(UserListView.this.users);
					stopSpinnerActivity();
					
				}
				
				@Override
				public void failureResponse(int status) {
					stopSpinnerActivity();
				}
			});
		}
	}

	/**
	 * INVISIBLE keeps the list's space in the layout while the spinner is shown.
	 * stopSpinnerActivity uses GONE for the spinner.
	 */
	private void startSpinnerActivity() {
		progressWheel.setVisibility(View.VISIBLE);
		listView.setVisibility(View.INVISIBLE);
	}
	
	private void stopSpinnerActivity() {
		progressWheel.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
   
}

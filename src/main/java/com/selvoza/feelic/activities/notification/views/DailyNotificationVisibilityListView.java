/*
 * Builds the visibility dialog's content: a header of four choice rows (public, friends, only me,
 * private) placed above a searchable friend list. After construction, init must be called with the
 * dialog. It creates the adapter, highlights the default row, and wires each row tap to the
 * adapter's visibility. It then shows the list, or first starts a friend load through the
 * activity, which calls back onFriendsLoaded. Search text drives the adapter's filter and hides
 * the choice rows while a query is present. The chosen result is not read here; the adapter
 * reports it when the dialog is dismissed.
 */
package com.selvoza.feelic.activities.notification.views;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.notification.activities.DailyNotificationActivity;
import com.selvoza.feelic.activities.notification.adapter.DailyNotificationFriendsListAdapter;
import com.selvoza.feelic.activities.notification.listener.DailyNotificationDataListener;
import com.selvoza.feelic.core.entities.User;

import java.util.ArrayList;

public class DailyNotificationVisibilityListView extends RelativeLayout implements SearchView.OnQueryTextListener, DailyNotificationDataListener {
	DailyNotificationFriendsListAdapter adapter;
	DailyNotificationActivity context;
	TextView title, no_friends;
	ListView listView;
	SearchView searchView;
	ProgressBar progressWheel;
	AlertDialog dialog;

	Button saveBtn;
	Button cancelBtn;

	RelativeLayout header;
	LinearLayout publicLayout;
	LinearLayout friendsLayout;
	LinearLayout onlymeLayout;
	LinearLayout privateLayout;

	ImageView publicLayoutCheckIcon;
	ImageView friendsLayoutCheckIcon;
	ImageView onlymeLayoutCheckIcon;
	ImageView privateLayoutCheckIcon;

	ImageView publicIcon;
	ImageView friendsIcon;
	ImageView onlymeIcon;
	ImageView privateIcon;

	TextView publicIcontext;
	TextView friendsIconText;
	TextView onlymeIconText;
	TextView privateIconText;
	RelativeLayout mainHeader;

	public DailyNotificationVisibilityListView(DailyNotificationActivity context) {
		super(context);
		// The main layout is inflated into this view itself.
		inflate(getContext(), R.layout.share_visibility_view, this);
		this.context = context;
		this.title = (TextView)findViewById(R.id.popup_header);
		this.listView = (ListView)findViewById(R.id.list_view);
		this.saveBtn = (Button)findViewById(R.id.share_visi_save);
		this.cancelBtn = (Button)findViewById(R.id.share_visi_cancel);
		this.searchView = (SearchView)findViewById(R.id.search_view);
		this.progressWheel = (ProgressBar)findViewById(R.id.progress_bar);
		this.no_friends = (TextView)findViewById(R.id.no_friends);
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(getResources().getString(R.string.filter_name));
		// The search field does not take focus on its own when the view appears.
		searchView.setFocusable(false);
		// There is no save step; the adapter reports the choice on dismissal.
		saveBtn.setVisibility(View.GONE);
		customizeSearchView();
		// The header is inflated with no parent so that init can add it with addHeaderView.
		header = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.share_visibility_header_view, null);
		publicLayout = (LinearLayout) header.findViewById(R.id.share_public_row);
		friendsLayout = (LinearLayout) header.findViewById(R.id.share_friends_row);
		onlymeLayout = (LinearLayout) header.findViewById(R.id.share_onlyme_row);
		privateLayout = (LinearLayout) header.findViewById(R.id.share_private_row);

		publicLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_public);
		friendsLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_friends);
		onlymeLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_onlyme);
		privateLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_private);

		publicIcon = (ImageView )header.findViewById(R.id.share_visibility_public_icon);
		friendsIcon = (ImageView )header.findViewById(R.id.share_visibility_friends_icon);
		onlymeIcon = (ImageView )header.findViewById(R.id.share_visibility_onlyme_icon);
		privateIcon = (ImageView )header.findViewById(R.id.share_visibility_private_icon);
		publicIcontext = (TextView)header.findViewById(R.id.share_visibility_public_text);
		friendsIconText = (TextView)header.findViewById(R.id.share_visibility_friends_text);
		onlymeIconText = (TextView)header.findViewById(R.id.share_visibility_onlyme_text);
		privateIconText = (TextView)header.findViewById(R.id.share_visibility_private_text);
		mainHeader = (RelativeLayout)header.findViewById(R.id.main_header);
	}

	/**
	 * Row indexes are 0 public, 1 friends, 2 only me and 3 private. All four rows are first reset
	 * to gray icons with no check, then only the chosen row is highlighted; any other value leaves
	 * none highlighted. For example, 2 shows the only-me check and its enabled icon, with orange
	 * text.
	 */
	private void updateCheckIcon(int row) {
		publicLayoutCheckIcon.setVisibility(View.GONE);
		friendsLayoutCheckIcon.setVisibility(View.GONE);
		onlymeLayoutCheckIcon.setVisibility(View.GONE);
		privateLayoutCheckIcon.setVisibility(View.GONE);

		publicIcon.setImageResource(R.drawable.share_visibility_public_icon);
		friendsIcon.setImageResource(R.drawable.share_visibility_friends_icon);
		onlymeIcon.setImageResource(R.drawable.share_visibility_onlyme_icon);
		privateIcon.setImageResource(R.drawable.share_visibility_private_icon);

		publicIcontext.setTextColor(context.getResources().getColor(R.color.darkGray));
		friendsIconText.setTextColor(context.getResources().getColor(R.color.darkGray));
		onlymeIconText.setTextColor(context.getResources().getColor(R.color.darkGray));
		privateIconText.setTextColor(context.getResources().getColor(R.color.darkGray));

		if(row == 0) {
			publicLayoutCheckIcon.setVisibility(View.VISIBLE);
			publicIcon.setImageResource(R.drawable.visibility_public_icon);

			publicIcontext.setTextColor(context.getResources().getColor(R.color.blue_color));
		} else if(row == 1) {
			friendsLayoutCheckIcon.setVisibility(View.VISIBLE);
			friendsIcon.setImageResource(R.drawable.visibility_friends_icon);
			friendsIconText.setTextColor(context.getResources().getColor(R.color.blue_color));
		} else if(row == 2) {
			onlymeLayoutCheckIcon.setVisibility(View.VISIBLE);
			onlymeIcon.setImageResource(R.drawable.visibility_onlyme_icon);

			onlymeIconText.setTextColor(context.getResources().getColor(R.color.orange_color));
		} else if(row == 3) {
			privateLayoutCheckIcon.setVisibility(View.VISIBLE);
			privateIcon.setImageResource(R.drawable.share_visibility_private_icon_enabled);
			privateIconText.setTextColor(context.getResources().getColor(R.color.private_color));
		}
	}

	/**
	 * defaultVisibility must not be null. A value matching none of the four names highlights no
	 * row, and the adapter treats it as non-private.
	 */
	public void init(AlertDialog dialog, ArrayList<User> friends, String defaultVisibility, ArrayList<User> previousPrivateSelection) {
		this.dialog = dialog;
		adapter = new DailyNotificationFriendsListAdapter(context, R.id.list_view, friends, this.dialog, saveBtn, cancelBtn, defaultVisibility, previousPrivateSelection);

		if(defaultVisibility.equalsIgnoreCase("public")) {
			updateCheckIcon(0);
		} else if(defaultVisibility.equalsIgnoreCase("friends")) {
			updateCheckIcon(1);
		} else if(defaultVisibility.equalsIgnoreCase("onlyme")) {
			updateCheckIcon(2);
		} else if(defaultVisibility.equalsIgnoreCase("private")) {
			updateCheckIcon(3);
		}
		// A row tap changes the mode but does not close the dialog. The refresh shows or hides the
		// row checkboxes, and the result is sent on dismissal.
		publicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setVisibility("public");
				adapter.notifyDataSetChanged();
				updateCheckIcon(0);
			}
		});
		friendsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setVisibility("friends");
				adapter.notifyDataSetChanged();
				updateCheckIcon(1);
			}
		});
		onlymeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setVisibility("onlyme");
				adapter.notifyDataSetChanged();
				updateCheckIcon(2);
			}
		});
		privateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setVisibility("private");
				adapter.notifyDataSetChanged();
				updateCheckIcon(3);
			}
		});
		listView.setDividerHeight(0);
		listView.setDivider(null);
		// The header is added before setAdapter, which older Android versions require. It scrolls
		// with the list, and the click listeners sit on the row views, so the adapter positions
		// are not shifted.
		listView.addHeaderView(header);
		listView.setAdapter(adapter);
		// If friends are not loaded yet, this view registers as the activity's listener and a
		// spinner shows until onFriendsLoaded. Otherwise, an empty list shows the no-friends
		// message right away.
		if(!context.isFriendsLoaded()) {
			startSpinnerActivity();
			context.setListener(this);
			context.loadFriends();
		} else if(friends.size() == 0) {
			no_friends.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView's default handling; filtering already
		// happens as the text changes.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text restores the full list and shows the choice rows. Other text filters in the
		// background and hides mainHeader, the part of the header that holds the rows.
		if(TextUtils.isEmpty(newText)) {
			adapter.clearSearch();
			mainHeader.setVisibility(View.VISIBLE);
		} else {
			adapter.getFilter().filter(newText);
			mainHeader.setVisibility(View.GONE);
		}
		return true;
	}

	private void customizeSearchView() {
		// SearchView's inner views are found by framework id name, since it has no public
		// accessors for them. The plate and the submit area are made transparent only when both
		// are found.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		int searchSubmitAreaId = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);

		View searchPlateView = searchView.findViewById(searchPlateId);
		AutoCompleteTextView searchEditText =
				(AutoCompleteTextView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));

		// setTextSize with a float sets the size in sp.
		searchEditText.setTextSize(14f);
		View searchSubmitAreaView = searchView.findViewById(searchSubmitAreaId);
		if(searchPlateView != null && searchSubmitAreaView != null) {
			searchPlateView.setBackgroundColor(Color.TRANSPARENT);
			searchSubmitAreaView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void startSpinnerActivity() {
		progressWheel.setVisibility(View.VISIBLE);
	}

	private void stopSpinnerActivity() {
		progressWheel.setVisibility(View.GONE);
	}

	@Override
	public void onFriendsLoaded(boolean success) {
		if(success) {
			// The loaded list goes to the adapter, which drops any search, and is stored back on
			// the activity.
			ArrayList<User> friends = context.getFriends();
			adapter.reloadData(friends);
			context.setFriends(friends);
			stopSpinnerActivity();
			if(friends.size() == 0) {
				no_friends.setVisibility(View.VISIBLE);
			}
		} else {
			// On failure only the spinner is hidden; the list keeps what init gave it, and no
			// empty message is shown.
			stopSpinnerActivity();
		}
	}
}

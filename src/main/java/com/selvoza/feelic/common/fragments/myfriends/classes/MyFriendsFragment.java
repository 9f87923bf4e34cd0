/*
 * Shows the signed-in user's friends and received invitations in a header list, with a search
 * filter and a share-invite row in the header. loadUsers fetches both lists in one request and
 * hands them to the adapter. A swipe refresh runs loadUsers without the spinner. An invite tooltip
 * is built hidden in initToolTips, shown only when both lists come back empty and the invite
 * button has not been clicked, and removed once any data arrives. loadUsers2 fetches the two lists
 * in separate requests and renders only after both flags are set.
 */
package com.selvoza.feelic.common.fragments.myfriends.classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.common.fragments.myfriends.adapters.MyFriendsAdapter;
import com.selvoza.feelic.common.views.HeaderListView;
import com.selvoza.feelic.core.entities.ListUser;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

public class MyFriendsFragment extends Fragment implements SearchView.OnQueryTextListener {

	HeaderListView listView;
	ArrayList<User> invitations;
	ArrayList<User> friends;
	MyFriendsAdapter adapter;
	ProgressBar progressWheel;
	TextView noFriendsText;
	LinearLayout listHeaderLayout;
	SearchView searchView;
	SwipeRefreshLayout mainLayout;
	RelativeLayout list_view_container;

	public ToolTipView invitetoolTipView;
	View homeButtonholder;
	RelativeLayout parentLayout;
	boolean firstInit;
	SearchView filterView;
	Button addFriendsButton;

	/**
	 * These two flags let loadUsers2 render only after both of its requests have succeeded;
	 * loadUsers does not use them.
	 */
	boolean friendsDataDidLoad = false;
	boolean invitationsDataDidLoad = false;
	Activity context;

	public MyFriendsFragment() {
		// getActivity() returns null before the fragment is attached, so this leaves context null
		// and onCreateView fills it in.
		context = getActivity();
	}


	public MyFriendsFragment(Activity c){
		context = c;
		
		Log.e("TAG","MyFriendsFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (context == null) {	
				context = getActivity();
			
		}
		// The adapter starts on these empty lists; a successful load replaces both fields and
		// pushes the new lists through reloadData.
		invitations = new ArrayList<User>();
		friends = new ArrayList<User>();

		View view = inflater.inflate(R.layout.myfriends_fragment, container, false);

		addFriendsButton = (Button) view.findViewById(R.id.add_friends_btn);

		View header = inflater.inflate(R.layout.myfriends_header_layout, container, false);
		// The header is placed inside the list, so it needs AbsListView layout params rather than
		// the container's.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		searchView = (SearchView) header.findViewById(R.id.search_view);
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(false);

		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(getResources().getString(R.string.filter_name));
		searchView.setOnQueryTextListener(this);
		// Not focusable, so the keyboard does not open as soon as the screen appears.
		searchView.setFocusable(false);

		customizeSearchView();

		listHeaderLayout = (LinearLayout) header.findViewById(R.id.myfriends_header_share);
		progressWheel = (ProgressBar) view.findViewById(R.id.progress_bar);
		noFriendsText = (TextView) view.findViewById(R.id.no_myfriends);
		homeButtonholder = view.findViewById(R.id.home_button_placeholder);
		parentLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
		mainLayout = (SwipeRefreshLayout) view.findViewById(R.id.mainLayout);
		list_view_container = (RelativeLayout) view.findViewById(R.id.list_view);
		// The list is built in code and added to the container, not inflated from XML, so the
		// header and adapter are attached here.
		listView = new HeaderListView(context);
		listView.getListView().setDividerHeight(0);
		listView.getListView().setDivider(null);

		listView.addHeaderView(header);
		adapter = new MyFriendsAdapter(context, friends, invitations);
		listView.setAdapter(adapter);
		list_view_container.addView(listView);

		addFriendsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, AddFriendsActivity.class);
				context.startActivity(i);
			}
		});

		mainLayout.setColorSchemeColors(context.getResources().getColor(R.color.lightBlueColor), context.getResources().getColor(R.color.profile_header_color), context
				.getResources().getColor(R.color.lightGray), context.getResources().getColor(R.color.lightGray));
		mainLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Passes false because startSpinnerActivity would hide mainLayout, and the swipe
				// indicator with it.
				loadUsers(false);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// pull-to-refresh is only allowed while the list is scrolled to the top
				int topRowVerticalPosition = (listView == null || listView.getListView().getChildCount() == 0) ? 0 : listView.getListView().getChildAt(0).getTop();
				// Example: a first row top of -12 px means the list has scrolled, so refresh is
				// disabled; a top of 0, or an empty list, enables it.
				mainLayout.setEnabled(topRowVerticalPosition >= 0);
			}
		});

		listHeaderLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_default_msg));
				startActivity(Intent.createChooser(intent, getString(R.string.myfriends_share_feelic)));
				// The invite event is recorded with a null action, unlike the per-channel actions
				// used on the invite screen.
				Utils.sendEvent(context, Utils.INVITE_FROM_MYFRIENDS, null, null);

			}
		});
		firstInit = true;
		refreshFragment();
		return view;
	}

	/**
	 * Does nothing until context is set; otherwise it prepares the hidden tooltip when the invite
	 * button has not been clicked, then loads with the spinner.
	 */
	public synchronized void refreshFragment() {
		if (context != null) {

			if (!Preferences.getInstance().checkIfInviteButtonClicked(context)) {
				initToolTips();
			}
			loadUsers(true);

		}

	}

	/**
	 * Submitting consumes the event and does nothing, since filtering happens on each text change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text resets the adapter through clearSearch instead of filtering with an empty
		// string.
		if (TextUtils.isEmpty(newText)) {
			adapter.clearSearch();
		} else {
			adapter.getFilter().filter(newText);
		}
		return true;
	}

	/**
	 * animated chooses whether mainLayout is swapped for the progress wheel during the request;
	 * the pull-to-refresh path passes false.
	 */
	public void loadUsers(boolean animated) {
		final User cUser = Preferences.getInstance().getConnectedUser(context);
		if (animated)
			startSpinnerActivity();

		// Hides any earlier message while the request runs; the callbacks decide whether to show
		// it again.
		noFriendsText.setVisibility(View.GONE);
		UserServiceImpl.getMyFriends(cUser.userId, cUser.password, new CallbackService<ListUser>() {

			@Override
			public void successResponse(ListUser res) {
				// The casts require the service to return ArrayList instances; another List type
				// would throw ClassCastException.
				friends = (ArrayList<User>) res.friends;
				invitations = (ArrayList<User>) res.invitationsReceived;

				mainLayout.setRefreshing(false);
				// Restores the empty-list text, which a failed load may have replaced with the
				// connection error.
				noFriendsText.setText(R.string.empty_myfriends);

				if (friends.size() == 0 && invitations.size() == 0) {
					stopSpinnerActivity();
					list_view_container.setVisibility(View.VISIBLE);
					noFriendsText.setVisibility(View.VISIBLE);
					adapter.reloadData(friends, invitations);
					// The tooltip was created INVISIBLE in initToolTips; it is only revealed here,
					// when both lists are empty.
					if (!Preferences.getInstance().checkIfInviteButtonClicked(getActivity())) {
						if (invitetoolTipView != null) {
							invitetoolTipView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if (invitetoolTipView != null) {
						// Once data exists the tooltip is removed and the field nulled, so a later
						// initToolTips builds a new one.
						invitetoolTipView.remove();
						invitetoolTipView = null;
					}
					list_view_container.setVisibility(View.VISIBLE);
					noFriendsText.setVisibility(View.GONE);
					adapter.reloadData(friends, invitations);
					stopSpinnerActivity();
					// Counts friends only: 20 friends triggers setFirstFriends, while 19 friends
					// plus 5 invitations does not.
					if (friends.size() >= 20) {
						Preferences.getInstance().setFirstFriends(context);
					}
				}
			}

			@Override
			public void failureResponse(int status) {
				// The error text appears only if the adapter has no rows, so a failed refresh
				// keeps already loaded entries on screen.
				if (adapter.getCount() == 0) {
					noFriendsText.setVisibility(View.VISIBLE);
					noFriendsText.setText(context.getString(R.string.myfriends_error_connection));
				}
				stopSpinnerActivity();
				mainLayout.setRefreshing(false);
			}
		});

	}

	/**
	 * mainLayout and the progress wheel are swapped, so only one of them is visible at a time.
	 */
	private void startSpinnerActivity() {
		mainLayout.setVisibility(View.GONE);
		progressWheel.setVisibility(View.VISIBLE);
	}

	private void stopSpinnerActivity() {
		mainLayout.setVisibility(View.VISIBLE);
		progressWheel.setVisibility(View.GONE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the wheel without restoring mainLayout; the next load's callbacks call
		// stopSpinnerActivity.
		progressWheel.setVisibility(View.GONE);
	}

	/**
	 * Adds a full-size ToolTipRelativeLayout overlay to parentLayout and anchors the tooltip to
	 * homeButtonholder, starting invisible. If a tooltip already exists it is just hidden again,
	 * so repeated calls add no extra overlays.
	 */
	public void initToolTips() {
		if (invitetoolTipView == null) {

			ToolTipRelativeLayout toolTipRelativeLayout = new ToolTipRelativeLayout(context);

			toolTipRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			parentLayout.addView(toolTipRelativeLayout);

			ToolTip toolTip = new ToolTip().withText(getString(R.string.invite_here_msg)).withTextColor(Color.WHITE).withColor(getResources().getColor(R.color.menu_top_bg_color))
					.withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
			invitetoolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, homeButtonholder);
			invitetoolTipView.setVisibility(View.INVISIBLE);

		} else {
			invitetoolTipView.setVisibility(View.INVISIBLE);
		}
	}

	// Looks up the SearchView's internal views by their framework ids to restyle them
	private void customizeSearchView() {
		int search_plate_id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		int search_submit_id = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);

		View searchPlate = searchView.findViewById(search_plate_id);

		int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		AutoCompleteTextView searchSrcText = (AutoCompleteTextView) searchView.findViewById(searchSrcTextId);
		searchSrcText.setTextSize(14);
		View searchSubmitArea = searchView.findViewById(search_submit_id);

		// The plate and submit area are recoloured only when both are found.
		if (searchPlate != null && searchSubmitArea != null) {
			searchPlate.setBackgroundColor(Color.TRANSPARENT);
			searchSubmitArea.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Sends the friends and invitations requests in parallel; each success callback sets its flag,
	 * and whichever finishes second renders both lists. Unlike loadUsers, an empty result hides
	 * the list container, and a failure only hides the progress wheel.
	 */
	public void loadUsers2() {
		final User cUser = Preferences.getInstance().getConnectedUser(context);
		startSpinnerActivity();
		UserServiceImpl.getFriends(cUser.userId, cUser.password, new CallbackService<List<User>>() {

			@Override
			public void successResponse(List<User> res) {
				friends = (ArrayList<User>) res;
				friendsDataDidLoad = true;

				// True only for the second of the two callbacks to succeed; the first one just
				// stores its list.
				if (friendsDataDidLoad && invitationsDataDidLoad) {
					if (friends.size() == 0 && invitations.size() == 0) {
						stopSpinnerActivity();
						list_view_container.setVisibility(View.GONE);
						noFriendsText.setVisibility(View.VISIBLE);
						if (!Preferences.getInstance().checkIfInviteButtonClicked(getActivity())) {
							if (invitetoolTipView != null) {
								invitetoolTipView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						if (invitetoolTipView != null) {
							invitetoolTipView.remove();
							invitetoolTipView = null;
						}
						list_view_container.setVisibility(View.VISIBLE);
						noFriendsText.setVisibility(View.GONE);
						adapter.reloadData(friends, invitations);
						stopSpinnerActivity();
					}
				}
			}

			@Override
			public void failureResponse(int status) {
				progressWheel.setVisibility(View.GONE);
			}
		});

		UserServiceImpl.getInvitations(cUser.userId, cUser.password, new CallbackService<List<User>>() {

			@Override
			public void successResponse(List<User> res) {
				invitations = (ArrayList<User>) res;
				invitationsDataDidLoad = true;

				// Same rendering as the friends callback, so the result does not depend on which
				// response arrives last.
				if (friendsDataDidLoad && invitationsDataDidLoad) {
					if (friends.size() == 0 && invitations.size() == 0) {
						stopSpinnerActivity();
						list_view_container.setVisibility(View.GONE);
						noFriendsText.setVisibility(View.VISIBLE);
						if (!Preferences.getInstance().checkIfInviteButtonClicked(getActivity())) {
							if (invitetoolTipView != null) {
								invitetoolTipView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						if (invitetoolTipView != null) {
							invitetoolTipView.remove();
							invitetoolTipView = null;
						}
						list_view_container.setVisibility(View.VISIBLE);
						noFriendsText.setVisibility(View.GONE);
						adapter.reloadData(friends, invitations);
						stopSpinnerActivity();
					}
				}
			}

			@Override
			public void failureResponse(int status) {
				progressWheel.setVisibility(View.GONE);
			}
		});

	}

}

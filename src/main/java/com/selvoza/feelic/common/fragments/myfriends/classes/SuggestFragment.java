/*
 * Shows a friend-finding list in three sections (suggested, nearby and all users), loaded from the
 * user web service for the connected user. onCreateView builds the adapter over three empty lists
 * and starts the loads. Each request callback replaces its own list and hands all three lists to
 * the adapter again. The load flags decide when the spinner gives way to the list. Once the first
 * all-users page has arrived, scrolling to the bottom asks for further pages in steps of 100 and
 * appends them, and the adapter reports invites and row clicks back through the listener
 * interfaces.
 */
package com.selvoza.feelic.common.fragments.myfriends.classes;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.common.fragments.myfriends.adapters.OnInviteListener;
import com.selvoza.feelic.common.fragments.myfriends.adapters.OnLastRowListener;
import com.selvoza.feelic.common.fragments.myfriends.adapters.SuggestAdapter;
import com.selvoza.feelic.common.views.HeaderListView;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's invite and last-row listener, so adapter events come back into this
 * fragment.
 */
public class SuggestFragment extends Fragment implements OnInviteListener, OnLastRowListener{

	HeaderListView      listView;
	SuggestAdapter      adapter;
	
	ProgressBar         progressWheel;
	RelativeLayout      mainLayout;

	/**
	 * The first responses replace these lists instead of filling them, so each callback passes all
	 * three to the adapter again through reloadData rather than relying on the references given at
	 * construction.
	 */
	ArrayList<User>     suggestFriends;
    ArrayList<User>     nearbyFriends;
    ArrayList<User>     allFriends;

	/**
	 * Each flag is set when its response succeeds and reset before a reload; the spinner checks
	 * and scroll paging read them.
	 */
	boolean isSuggestFriendsLoaded;
    boolean isNearbyFriendsLoaded;
    boolean isAllFriendsLoaded;
    
    /**
     * Allows only one "load more" request while scrolling. It is cleared after a non-empty page or
     * a failed request, so an empty page ends the paging.
     */
    boolean flag_loading = false;
    /**
     * Offset of the latest all-users page asked for while scrolling. It starts at 0, the page
     * already loaded on creation, and moves in steps of 100.
     */
    int loadingCount=0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        suggestFriends
                = new ArrayList<User>();
        nearbyFriends
                = new ArrayList<User>();
        allFriends
                = new ArrayList<User>();


        View view =  inflater.inflate(R.layout.add_friends_suggest_fragment, container, false);

        mainLayout = (RelativeLayout) view.findViewById(R.id.mainLayout);
        progressWheel = (ProgressBar) view.findViewById(R.id.progress_bar);

        listView = new HeaderListView(getActivity());

        listView.getListView().setDividerHeight(0);
        listView.getListView().setDivider(null);

        // The adapter starts with empty lists, so the list can be shown before any response
        // arrives.
        adapter = new SuggestAdapter(getActivity(), suggestFriends, nearbyFriends, allFriends);
        adapter.setOnInviteListener(this);
        adapter.setOnLastRowListener(this);

        listView.setOnScrollListener(onScrollListener());

        listView.setAdapter(adapter);
        mainLayout.addView(listView);

        // Requests start only after the adapter and list are in place, because every callback
        // reloads the adapter.
        loadUsersFromWS();
                return view;
    }
  
    /**
     * Shows the spinner and fires three requests in parallel: nearby users, suggestions and the
     * first all-users page. With no connected user nothing is requested and the spinner stays up.
     */
    private void loadUsersFromWS() {
    	
    	startSpinnerActivity();
    	
    	// search friends and suggest in web service
    	User cUser = Preferences.getInstance().getConnectedUser(getActivity());
		
		if (cUser != null) {
			
			// Make sure the facebook ids list of current user exists
			if (cUser.fbFriends == null)
				cUser.fbFriends = new ArrayList<String>();
			
			for (String f : cUser.fbFriends)
				Log.e("ADDFRIENDS", "FBID:"+f);
			
			
			// The suggestions section stays flagged off until its response arrives and turns it
			// on.
			adapter.setSuggestFriendsFlag(false);
			
			// Init calls back flags
			isSuggestFriendsLoaded
                    =
                    isNearbyFriendsLoaded
                            =
                            isAllFriendsLoaded
                                    =
                                    false;
			
			// Callbacks may arrive in any order, so each success checks the other responses' flags
			// before lifting the spinner.
			UserServiceImpl.getNearbyUsers(cUser.userId, cUser.password,0, new CallbackService<List<User>>() {

				@Override
				public void successResponse(List<User> res) {
					
					isNearbyFriendsLoaded = true;
					
					nearbyFriends = (ArrayList<User>) res;
					
					adapter.reloadData(suggestFriends, nearbyFriends, allFriends);
					
					// The spinner lifts once suggestions have arrived or this response has rows.
					// For example, if nearby arrives first with 0 users, the spinner stays until
					// suggestions or a non-empty all-users page come in.
					if (isSuggestFriendsLoaded || nearbyFriends.size() > 0) {
						stopSpinnerActivity();
					}
				}

				@Override
				public void failureResponse(int status) {

					// On failure only the wheel is hidden; the list container keeps its current
					// visibility.
					progressWheel.setVisibility(View.GONE);
				}
			});
			
			UserServiceImpl.getSuggestions(cUser.userId, cUser.password, 0, cUser.fbFriends, new CallbackService<List<User>>() {

				@Override
				public void successResponse(List<User> res) {
					
					isSuggestFriendsLoaded = true;
					
					suggestFriends = (ArrayList<User>) res;
					adapter.setSuggestFriendsFlag(true);
					
					adapter.reloadData(suggestFriends, nearbyFriends, allFriends);
					
					
					if (isNearbyFriendsLoaded || suggestFriends.size() > 0) {
						stopSpinnerActivity();
					}
				}

				@Override
				public void failureResponse(int status) {
					progressWheel.setVisibility(View.GONE);
				}
			});
			
			// The first all-users page, at offset 0; its success sets isAllFriendsLoaded, which
			// lets scroll paging start.
			loadMoreUsers(cUser,0);
			

		}
    }

    /**
     * Builds the scroll listener that pages through all users. Only onScroll acts; the state
     * callback does nothing.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, final int totalItemCount) {
                // Fires when the last row is visible, e.g. first 90 + visible 10 == total 100. A
                // total of 0 is excluded so an empty list does not trigger paging, and no page is
                // asked for before the first one, which would replace it.
                if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0) && (flag_loading == false) && isAllFriendsLoaded) {
                                // A blocking progress dialog stays up until the page request
                                // succeeds or fails.
                                final ProgressDialog dialog = new ProgressDialog(getActivity());
                                dialog.setMessage(getActivity().getString(R.string.loading_more_friends));
                                dialog.show();
                                flag_loading = true;
                                final User cUser = Preferences.getInstance().getConnectedUser(getActivity());
                                if(cUser != null) {
                                    // Make sure the facebook ids list of current user exists
                                    if (cUser.fbFriends == null) {
                                        cUser.fbFriends = new ArrayList<String>();
                                    }

                                    // The offset advances before the request and goes back if it
                                    // fails.
                                    loadingCount += 100;

                                    // For example, the first scroll-triggered request asks for
                                    // offset 100, the next for 200.
                                    UserServiceImpl.getAllUsers(cUser.userId, cUser.password, loadingCount, new CallbackService<List<User>>() {
                                        @Override
                                        public void successResponse(List<User> res) {
                                            // New users are appended to the current allFriends
                                            // list, which after the first load is the list that
                                            // response returned.
                                            for (User u : (ArrayList<User>) res) {
                                                allFriends.add(u);
                                            }

                                            adapter.reloadData(suggestFriends, nearbyFriends, allFriends);
                                            // Moves the list to row loadingCount+43; after the
                                            // first extra page that is row 143.
                                            listView.getListView().setSelection(loadingCount+43);
                                            // An empty page ends the paging.
                                            if (res.size() > 0) {
                                                flag_loading = false;
                                            }
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void failureResponse(int status) {
                                            // The page is asked for again on the next scroll.
                                            loadingCount -= 100;
                                            flag_loading = false;
                                            dialog.dismiss();
                                        }
                                    });
                                }

                }
            }
        };
    }

    /**
     * Loads one all-users page at index and replaces allFriends with it, while the scroll path
     * appends instead.
     */
    private void loadMoreUsers(User cUser,int index) {
		
		UserServiceImpl.getAllUsers(cUser.userId, cUser.password, index, new CallbackService<List<User>>() {

			@Override
			public void successResponse(List<User> res) {
				
				isAllFriendsLoaded = true;
				allFriends = (ArrayList<User>) res;
				adapter.reloadData(suggestFriends, nearbyFriends, allFriends);
				
				// Same lifting rule as the other loads: suggestions already in, or this page has
				// rows.
				if (isSuggestFriendsLoaded || allFriends.size() > 0) {
					stopSpinnerActivity();
				}				
			}

			@Override
			public void failureResponse(int status) {
				
				Log.e("Get allUsers", "erreur");
				progressWheel.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The list container is hidden while the wheel shows, and stopSpinnerActivity below reverses
	 * both.
	 */
	private void startSpinnerActivity() {
        mainLayout.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
    }
	
	private void stopSpinnerActivity() {
        mainLayout.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);	
	}
	

    /**
     * Sends a friend invitation from the connected user to u. The outcome is only logged, and the
     * adapter's rows are not changed.
     */
    public void onInvite(User u) {
    	User cUser = Preferences.getInstance().getConnectedUser(getActivity());
    	
    	UserServiceImpl.sendInvitation(cUser.userId, cUser.password, u.userId, new CallbackService<String>() {

			@Override
			public void successResponse(String res) {

				Log.e("ADDFRIENDS", "INVITATION SENT");
			}

			@Override
			public void failureResponse(int status) {

				Log.e("ADDFRIENDS", "INVITATION NOT SENT");
			}
		});
    }

    /**
     * Opens the profile for u, started from the host activity with request code 1, so the result
     * goes to that activity's onActivityResult.
     */
    public void onUserItemClick(User u) {
    	Intent i = new Intent(getActivity(), ProfileActivity.class);
    	i.putExtra("user", u);
    	getActivity().startActivityForResult(i, 1);
	}

    /**
     * Left empty; paging is driven by the scroll listener instead.
     */
    public void onLastRow(int section, int row) {
	}
    
    /**
     * Joins suggestions, nearby and all users in that order into a new list. Users present in
     * several sections appear once per section.
     */
    public ArrayList<User> getUsers() {
    	ArrayList<User> users = new ArrayList<User>();
    	for (User u : suggestFriends) 
    		users.add(u);
    	
    	for (User u : nearbyFriends) 
    		users.add(u);
    	
    	for (User u : allFriends) 
    		users.add(u);
		return users;
	}
    
    public SuggestAdapter getAdapter() {
    	return adapter;
	}
    
    /**
     * Hides the wheel whenever the fragment stops, even if requests are still pending.
     */
    @Override
    public void onStop() {
    	
    	super.onStop();
    	progressWheel.setVisibility(View.GONE);
    }
}

/*
 * Lists users found by a name search, showing a spinner while the first page loads and appending
 * more pages when the list is scrolled to its end. loadUsers replaces the list with page 0 of a
 * search, while addUsers asks for the page starting at the current list size and appends it;
 * flag_loading keeps the two from overlapping. searchKey holds the active key, set either by the
 * host activity before the view exists or by a submitted query. Tapping a user opens the profile
 * with request code 1, whose result the host activity handles.
 */
package com.selvoza.feelic.common.fragments.myfriends.classes;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.common.fragments.myfriends.adapters.DiscoverAdapter;
import com.selvoza.feelic.common.fragments.myfriends.adapters.OnInviteListener;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends Fragment implements SearchView.OnQueryTextListener, OnInviteListener {

    SearchView searchView;
    ListView listView;
    ProgressBar progressWheel;
    DiscoverAdapter adapter;
    String searchKey;
    /**
     * Blocks overlapping page requests. It stays true after a failed first load or an empty page,
     * which stops further paging.
     */
    boolean flag_loading;
    /**
     * Not assigned in this class; its value is passed unchanged to every search.
     */
    boolean firstBehavior;
    /**
     * Current result list, replaced on each first-page load, appended to by paging and returned
     * live by getUsers.
     */
    ArrayList<User> users;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new empty list each time the view is created; the adapter starts on it until the first
        // load replaces it.
        users = new ArrayList<>();

        View view = inflater.inflate(R.layout.add_friends_discover_fragment, container, false);

        searchView = (SearchView)view.findViewById(R.id.search_view);
        listView = (ListView)view.findViewById(R.id.list_view);
        progressWheel = (ProgressBar)view.findViewById(R.id.progress_bar);
        listView = (ListView)view.findViewById(R.id.list_view);

        listView.setDividerHeight(0);
        listView.setDivider(null);

        // == S E A R C H    V I E W    S T A R T
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.search_by_name));
        searchView.setFocusable(false);
        customizeSearchView();
        // == S E A R C H    V I E W    E N D

        // == L I S T V I E W    S T A R T
        adapter = new DiscoverAdapter(getActivity(), R.id.list_view, users);
        adapter.setOnInviteListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item is visible and the list is not empty, e.g. items 10 to
                // 14 of 15 visible gives 10 + 5 == 15. onScroll keeps firing while at the end, so
                // the flag is set before the request to send only one.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!flag_loading) {
                        flag_loading=true;
                        addUsers();
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes users directly, as the list has no header rows.
                User u = users.get(position);

                Intent i = new Intent(getActivity(), ProfileActivity.class);
                i.putExtra("user", u);
                // Started from the activity, not the fragment, so the result with request code 1
                // reaches AddFriendsActivity.onActivityResult.
                getActivity().startActivityForResult(i, 1);
            }
        });
        // == L I S T V I E W    E N D

        if (searchKey!=null && !TextUtils.isEmpty(searchKey)) {
            // A key given through setSearchKey before the view was built is searched first;
            // otherwise the default key is used.
            loadUsers(searchKey);
        } else {
            loadUsers(null);
        }

        return view;
    }

    private void customizeSearchView() {
        int plateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        int searchSubmitId = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
        View plateView = searchView.findViewById(plateId);
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(id);
        searchText.setTextSize(14);
        View submitArea = searchView.findViewById(searchSubmitId);
        if ((plateView != null) && (submitArea != null)) {
            plateView.setBackgroundColor (Color.TRANSPARENT);
            submitArea.setBackgroundColor (Color.TRANSPARENT);
        }
    }

    /**
     * Only matters before onCreateView, which reads the key for the first load.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void loadUsers(String key) {
        // A null or empty key is sent as the fixed key "#". Setting searchKey before the request
        // lets addUsers drop late pages of the previous search.
        if (key != null && !TextUtils.isEmpty(key)) {
            searchKey = key;
        } else {
            searchKey = "#";
        }
        User cUser = Preferences.getInstance().getConnectedUser();

        startSpinnerActivity();
        // Set before the request so scrolling cannot start paging the old list while page 0 loads.
        flag_loading = true;
        UserServiceImpl.searchUsers(cUser.userId, cUser.password, searchKey, 0, firstBehavior, new CallbackService<List<User>>() {
            @Override
            public void successResponse(List<User> res) {
                flag_loading = false;
                stopSpinnerActivity();

                // The service's list is cast to ArrayList and becomes the shared list; a result of
                // any other List type throws here.
                users = (ArrayList<User>)res;
                adapter.reloadData(users);
            }

            @Override
            public void failureResponse(int status) {
                stopSpinnerActivity();
            }
        });
    }

    private void addUsers() {
        User cUser = Preferences.getInstance().getConnectedUser();
        // The key is captured so the callback can tell whether a new search began meanwhile. The
        // offset users.size() asks for the items after those shown, e.g. 20 loaded users request
        // from offset 20.
        final String key = searchKey;
        UserServiceImpl.searchUsers(cUser.userId, cUser.password, searchKey, users.size(), firstBehavior, new CallbackService<List<User>>() {
            @Override
            public void successResponse(List<User> res) {
                // A page of an earlier search is dropped.
                if (!key.equals(searchKey)) return;
                for (User p : res)
                    users.add(p);
                if (res.size()>0) {
                    flag_loading=false;
                }
                adapter.notifyDataSetChanged();
            }
            @Override
            public void failureResponse(int status) {
                // The next scroll to the end asks for the page again.
                if (key.equals(searchKey)) flag_loading = false;
            }
        });
    }

    private void startSpinnerActivity() {
        // The list is hidden, not emptied, while the spinner shows.
        listView.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
    }

    private void stopSpinnerActivity() {
        listView.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query != null && !TextUtils.isEmpty(query)) {
            loadUsers(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling; only a
        // submitted query searches.
        return false;
    }

    @Override
    public void onInvite(User user) {
        User cUser = Preferences.getInstance().getConnectedUser();
        // The outcome is only logged; the list is not changed here.
        UserServiceImpl.sendInvitation(cUser.userId, cUser.password, user.userId, new CallbackService<String>() {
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
     * Returns the live list, which AddFriendsActivity edits in place before redrawing through
     * getAdapter.
     */
    public ArrayList<User> getUsers() {
        return users;
    }

    public DiscoverAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the spinner is hidden when the fragment stops; the list keeps whatever visibility
        // it had.
        progressWheel.setVisibility(View.GONE);
    }
}

/*
 * Lets the user pick friends to tag from a checkable list that can be filtered by name, and
 * returns the checked ones to the calling activity. The previous selection arrives as the
 * "previousSelection" extra. loadUsers takes the friend list from the Preferences cache, or
 * fetches it through UserServiceImpl and caches it. It then sets each friend's isSelected flag
 * from the previous selection and hands the list to AddTagFriendsAdapter. Done returns every
 * flagged friend as "result" with RESULT_OK, and Cancel leaves through onBackPressed.
 */
package com.selvoza.feelic.activities.share.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.share.adapters.AddTagFriendsAdapter;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class AddTagFriendsActivity extends Activity implements SearchView.OnQueryTextListener {

    ListView listView;
    /**
     * Full friend list; loadUsers replaces this reference, so the adapter only sees the new list
     * through reloadData.
     */
    ArrayList<User> users = new ArrayList<>();
    /**
     * Overwritten in onCreate by the caller's extra; the empty initializer holds only until then.
     */
    ArrayList<User> previousSelectedUsers = new ArrayList<>();
    AddTagFriendsAdapter adapter;
    SearchView searchView;
    Button doneButton;
    Button cancelButton;
    RelativeLayout mainLayout;
    TextView titleHeader;
    ProgressBar mProgress;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Read before loadUsers runs so the checks can be restored as soon as the friends are
        // available.
        previousSelectedUsers = (ArrayList<User>) intent.getSerializableExtra("previousSelection");

        setContentView(R.layout.add_tagfriends_activity);
        listView = (ListView) findViewById(R.id.list_view);

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.filter_name));
        searchView.setFocusable(false);

        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        customizeSearchView();

        // The adapter starts on the still-empty list; rows appear once loadUsers calls reloadData.
        adapter = new AddTagFriendsAdapter(this, R.id.list_view, users);

        listView.setDivider(getResources().getDrawable(R.drawable.grey_row_divider));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        doneButton = (Button) findViewById(R.id.done_button);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        titleHeader = (TextView) findViewById(R.id.title_header);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent returnIntent = new Intent();
                // getSelectedUsers scans the full list, not the filtered rows, so a checked friend
                // hidden by the current filter is still returned.
                returnIntent.putExtra("result", getSelectedUsers());
                setResult(Activity.RESULT_OK, returnIntent);
                AddTagFriendsActivity.this.finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No result is set on this path, so the standard Activity behaviour reports
                // RESULT_CANCELED with no data.
                AddTagFriendsActivity.this.onBackPressed();
            }
        });

        loadUsers();

        overridePendingTransition(R.anim.activity_open_translate_vertical, R.anim.activity_close_scale);
    }

    /**
     * Checks exactly the previously selected users. In the cached branch the flags land on the
     * User objects held by Preferences, so the others are cleared.
     */
    private void selectPreviousUsers(ArrayList<User> newUsers) {

        for (User u : newUsers) {

            u.isSelected = Utils.containsUserId(previousSelectedUsers, u.userId);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An emptied query restores the full list through clearSearch instead of running the
        // filter with "".
        if (TextUtils.isEmpty(newText)) {
            adapter.clearSearch();
        } else {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already follows each keystroke, so submit is left to the SearchView's default
        // handling.
        return false;
    }

    private void loadUsers() {
        // A null cache means the friends have not been fetched yet; once set, later openings skip
        // the network call.
        if (Preferences.getInstance().getUserFriends() == null) {

            startSpinnerActivity();
            User cUser = Preferences.getInstance().getConnectedUser(this);
            UserServiceImpl.getFriends(cUser.userId, cUser.password, new CallbackService<List<User>>() {
                @Override
                public void successResponse(List<User> res) {
                    // The cast relies on the service delivering an ArrayList, because users and
                    // setUserFriends both use that type.
                    users = (ArrayList<User>) res;
                    stopSpinnerActivity();

                    Preferences.getInstance().setUserFriends(users);

                    selectPreviousUsers(users);
                    adapter.reloadData(users);
                }

                @Override
                public void failureResponse(int status) {
                    // On failure nothing is cached and the list stays empty, so the next opening
                    // of this screen fetches again.
                    stopSpinnerActivity();
                }
            });
        } else {
            // The cached list is reused as is, so the selection flags below are written onto the
            // shared User objects.
            users = (ArrayList<User>) Preferences.getInstance().getUserFriends();

            selectPreviousUsers(users);
            adapter.reloadData(users);
        }
    }

    private ArrayList<User> getSelectedUsers() {
        ArrayList<User> result = new ArrayList<>();
        for (User u : users) {

            // Only the flag matters; the returned list keeps the full list's order.
            if (u.isSelected)
                result.add(u);
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides a spinner left visible by a fetch still running when the activity stops.
        stopSpinnerActivity();
    }

    private void customizeSearchView() {
        // The SearchView's internal parts have no public R constants, so their ids are looked up
        // by name at runtime.
        int search_plate_id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        int search_src_text_id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        int submit_area_id = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);

        final View searchPlateView = searchView.findViewById(search_plate_id);

        final AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(search_src_text_id);
        searchText.setTextSize(14);

        final View searchSubmitAreaView = searchView.findViewById(submit_area_id);

        // The backgrounds are cleared only when both the plate and the submit area were found.
        if (searchPlateView != null && searchSubmitAreaView != null) {
            searchPlateView.setBackgroundColor(Color.TRANSPARENT);
            searchSubmitAreaView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void startSpinnerActivity() {
        mProgress.setVisibility(View.VISIBLE);
    }

    private void stopSpinnerActivity() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reverses the opening animation pair used in onCreate.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate_vertical);
    }
}

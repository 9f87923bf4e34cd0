/*
 * Hosts three tabs (suggest, discover and invite), each shown as a new fragment in the main
 * layout, with the tab bar's colours and underline following the open one. The shared search view
 * sends non-empty queries to the discover tab, switching to it when another tab is open. Clearing
 * the text returns to the suggest tab. currentSection records the open tab so that the search
 * callbacks and profile results reach the right fragment. When a profile opened with request code
 * 1 returns, the matching user in the open list is updated from the profile's last user and the
 * list is redrawn.
 */
package com.selvoza.feelic.common.fragments.myfriends.classes;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Utils;

public class AddFriendsActivity extends Activity implements SearchView.OnQueryTextListener {

    Button cancelButton;
    View suggestBar;
    View discoverBar;
    View inviteBar;
    TextView suggestText;
    TextView discoverText;
    TextView inviteText;
    RelativeLayout suggestButton;
    RelativeLayout discoverButton;
    RelativeLayout inviteButton;

    SearchView searchView;
    String searchKey;

    /**
     * One of "suggest", "discover" or "invite", set by initSegments during onCreate before any
     * callback reads it, and compared case-insensitively.
     */
    String currentSection;

    SuggestFragment suggestFragment;
    DiscoverFragment discoverFragment;
    InviteFragment inviteFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friends_activity);

        cancelButton = (Button)findViewById(R.id.cancel_button);

        suggestButton = (RelativeLayout)findViewById(R.id.suggest_btn);
        suggestText = (TextView)findViewById(R.id.suggest_btn_text);
        suggestBar = findViewById(R.id.suggest_btn_bar);

        discoverButton = (RelativeLayout)findViewById(R.id.discover_btn);
        discoverText = (TextView)findViewById(R.id.discover_btn_text);
        discoverBar = findViewById(R.id.discover_btn_bar);

        inviteButton = (RelativeLayout)findViewById(R.id.invite_btn);
        inviteText = (TextView)findViewById(R.id.invite_btn_text);
        inviteBar = findViewById(R.id.invite_btn_bar);

        // == S E A R C H    V I E W    S T A R T
        searchView = (SearchView)findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.search_by_name));
        // Keeps the search view from taking focus when the screen opens.
        searchView.setFocusable(false);
        customizeSearchView();
        // == S E A R C H    V I E W    E N D


        initSegments(0);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSegments(0);
            }
        });
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSegments(1);
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initSegments(2);
            }
        });


        // Reports this screen through Utils, then sets the entry animation for this activity.
        Utils.sendScreen(this, Utils.ADD_FRIENDS_SCREEN);
        overridePendingTransition(R.anim.activity_open_translate_vertical, R.anim.activity_close_scale);
    }

    private void customizeSearchView() {
        // Framework ids are looked up by name; getIdentifier returns 0 for an unknown name. The
        // two backgrounds change only when both the plate and the submit area are found.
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
     * Resets all three tabs to gray with no underline, then highlights the chosen one and swaps in
     * a new fragment, so returning to a tab rebuilds it from scratch. An id other than 0, 1 or 2
     * leaves every tab unhighlighted and currentSection unchanged.
     */
    public void initSegments(int id) {
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        suggestText.setTextColor(getResources().getColor(R.color.dark_gray_2));
        discoverText.setTextColor(getResources().getColor(R.color.dark_gray_2));
        inviteText.setTextColor(getResources().getColor(R.color.dark_gray_2));

        suggestBar.setVisibility(View.GONE);
        discoverBar.setVisibility(View.GONE);
        inviteBar.setVisibility(View.GONE);

        if (id == 0) {
            suggestFragment = new SuggestFragment();
            transaction.replace(R.id.mainLayout, suggestFragment);
            // commitAllowingStateLoss commits even after the activity state has been saved, at the
            // cost of the change possibly being lost if the state is restored.
            transaction.commitAllowingStateLoss();
            suggestText.setTextColor(getResources().getColor(R.color.blue_color));
            suggestBar.setVisibility(View.VISIBLE);
            currentSection = "suggest";
        } else if (id == 1) {
            discoverFragment = new DiscoverFragment();
            // The key must be set before the commit because the fragment reads it when its view is
            // created to pick its first search.
            discoverFragment.setSearchKey(searchKey);
            transaction.replace(R.id.mainLayout, discoverFragment);
            transaction.commitAllowingStateLoss();
            discoverText.setTextColor(getResources().getColor(R.color.blue_color));
            discoverBar.setVisibility(View.VISIBLE);
            currentSection = "discover";
        } else if (id == 2) {
            inviteFragment = new InviteFragment();
            transaction.replace(R.id.mainLayout, inviteFragment);
            transaction.commitAllowingStateLoss();
            inviteText.setTextColor(getResources().getColor(R.color.blue_color));
            inviteBar.setVisibility(View.VISIBLE);
            currentSection = "invite";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is what DiscoverFragment uses to open a profile. ProfileActivity.lastUser
        // is a static field shared with that activity. The matching user in the open tab's list
        // takes its short extras and the list is redrawn; the invite tab is left alone.
        if (requestCode == 1) {
            if (currentSection.equalsIgnoreCase("suggest") && ProfileActivity.lastUser != null) {
                User u = Utils.searchForUser(ProfileActivity.lastUser, suggestFragment.getUsers());
                if (u!=null && ProfileActivity.lastUser!=null) {
                    Utils.initUserWithShortExtras(u, ProfileActivity.lastUser);
                    suggestFragment.getAdapter().notifyDataSetChanged();
                }
            } else if (currentSection.equalsIgnoreCase("discover") && ProfileActivity.lastUser != null) {
                User u = Utils.searchForUser(ProfileActivity.lastUser, discoverFragment.getUsers());
                if (u!=null && ProfileActivity.lastUser!=null) {
                    Utils.initUserWithShortExtras(u, ProfileActivity.lastUser);
                    discoverFragment.getAdapter().notifyDataSetChanged();
                }
            }
        } else if(resultCode == 3) {
            // Checked only when the request code is not 1.
            Log.e("FACEBOOK_SHARE_RETURN", "OK");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The closing animation is set after super.onBackPressed has begun finishing the activity.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate_vertical);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty queries are ignored. The key is kept so a discover tab created later starts with
        // it; an open discover tab reloads in place, and any other tab switches to discover.
        if (query != null && !TextUtils.isEmpty(query)) {
            searchKey = query;
            if (currentSection.equalsIgnoreCase("discover") && discoverFragment!=null) {
                discoverFragment.loadUsers(searchKey);
            } else {
                initSegments(1);
            }
            hideSoftKeyboard();
        }
        // Returning true marks the query as handled, so the SearchView does not run its default
        // search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only clearing the text acts; typing does nothing until submit. Example: with the
        // discover tab open, erasing the query drops the key and reopens the suggest tab.
        if (TextUtils.isEmpty(newText)) {
            searchKey = null;
            if (!currentSection.equalsIgnoreCase("suggest")) {
                initSegments(0);
            }
            hideSoftKeyboard();
        }
        return true;
    }

    public void hideSoftKeyboard(){
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as it is.
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }
}

/*
 * Shows a scrolling list of posts, either as the home feed with a hashtag search header or, when a
 * User is passed to the constructor, as that user's posts. onCreateView builds the views and calls
 * refreshFragment, which attaches a FeelineAdapter and has initData fetch the first page.
 * Pull-to-refresh goes through reloadData, a search submit through initSearchData, and scrolling
 * to the list end through addPosts. Each fetch uses the connected user's credentials from
 * Preferences and an offset: 0 for a fresh list, or posts.size() for the next page. The callbacks
 * share the posts list, the adapter and the inSearch, flag_loading and hashtag fields, and these
 * decide whether later pages continue the feed or the search.
 */
package com.selvoza.feelic.common.fragments.feeline.classes;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.selvoza.feelic.R;
import com.selvoza.feelic.activities.auth.AuthActivity;
import com.selvoza.feelic.activities.feeldetail.activities.FeelDetailActivity;
import com.selvoza.feelic.activities.home.activities.HomeActivity;
import com.selvoza.feelic.activities.profile.ProfileActivity;
import com.selvoza.feelic.common.fragments.feeline.adapters.FeelineAdapter;
import com.selvoza.feelic.core.entities.Post;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

public class FeelineFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Host activity used for resources, intents and the host-specific casts in reloadData. It is
     * null when the no-argument constructor ran before attachment, until onCreateView fills it in.
     */
    Activity context;
    public FeelineFragment() {
        this.context = getActivity();
    }

    @SuppressLint("ValidFragment")
    public FeelineFragment(Activity context) {
        this.context = context;
    }


    /**
     * Tooltip pointing at the post button. initToolTips creates it hidden, initData shows it only
     * while the home feed is empty, and it is removed and set to null once posts arrive.
     */
    public ToolTipView posttoolTipView;
    RelativeLayout parentLayout;
    ProgressBar progressWheel;
    SearchView searchBar;
    ListView listView;
    View homeButtonHolder;
    /**
     * A non-null user switches the whole fragment to that user's posts: no search header, the
     * profile empty-text, and getUserPosts instead of getPosts.
     */
    @SuppressLint("ValidFragment")
    public FeelineFragment(User user, Activity context){
        this.user = user;
        this.context = context;
    }

    FeelineAdapter feelineAdapter;
    TextView noFeelsLabel;
    ArrayList<Post> posts ;
    /**
     * Set in onCreateView to match user != null. The click handler relies on it to know whether
     * the header row shifts item positions by one.
     */
    boolean inProfile;
    /**
     * True only after a hashtag search succeeded, and then addPosts pages with getHashtag. A
     * successful home-feed load or reload sets it back to false.
     */
    boolean inSearch = false;
    /**
     * Paging guard: it is set before addPosts, so repeated scroll events start one request. A
     * failure, a non-empty page or a fresh load clears it. An empty page leaves it true, which
     * stops paging until the next load.
     */
    boolean flag_loading= false;
    /**
     * Hashtag of the current search, which addPosts reuses for later pages. resetHashtag empties
     * it.
     */
    String hashtag = "";
    SwipeRefreshLayout mainLayout;
    User user ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the attached activity when no host was passed in, because context is used
        // throughout the view setup below.
        if (context==null)
            context = getActivity();
        View view = inflater.inflate(R.layout.feeline_fragment, container, false);
        listView = (ListView)view.findViewById(R.id.list_view);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        progressWheel = (ProgressBar)view.findViewById(R.id.progress_bar);
        mainLayout = (SwipeRefreshLayout)view.findViewById(R.id.mainLayout);
        noFeelsLabel = (TextView)view.findViewById(R.id.no_feel_text);
        homeButtonHolder = view.findViewById(R.id.home_button_placeholder);
        parentLayout = (RelativeLayout)view.findViewById(R.id.parent_layout);
        inProfile = false;
        if(user == null) {
            // Home feed only: the search bar lives in a list header inflated against listView. It
            // scrolls with the posts and takes adapter position 0.
            ViewGroup headerView = (ViewGroup)inflater.inflate(R.layout.feeline_fragment_searchview, listView, false);
            searchBar = (SearchView)headerView.findViewById(R.id.search_bar);
            searchBar.setIconifiedByDefault(false);
            searchBar.setSubmitButtonEnabled(true);
            searchBar.setOnQueryTextListener(this);
            searchBar.setQueryHint(getResources().getString(R.string.seach_hashtag));
            searchBar.setFocusable(false);
            searchBar.setVisibility(View.GONE);
            // The SearchView's inner parts are looked up by their framework id names.
            // getIdentifier returns 0 for an unknown name, and the backgrounds turn transparent
            // only when both the plate and the submit area are found.
            int searchPlateId = searchBar.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            int searchEditBoxId = searchBar.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            int searchSubmitAreaId = searchBar.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
            View searchPlate = searchBar.findViewById(searchPlateId);
            AutoCompleteTextView searchSourceTextView = (AutoCompleteTextView) searchBar.findViewById(searchEditBoxId);
            searchSourceTextView.setTextSize(14);
            View searchSubmitArea = searchBar.findViewById(searchSubmitAreaId);
            if (searchPlate != null && searchSubmitArea != null) {
                searchPlate.setBackgroundColor(Color.TRANSPARENT);
                searchSubmitArea.setBackgroundColor(Color.TRANSPARENT); //You can use a different color or a drawable here
            }
            // With isSelectable false the header row is disabled, so tapping it never reaches the
            // item click listener below.
            listView.addHeaderView(headerView,null,false);
        }
        else if(user != null){
            inProfile = true;
            listView.setPadding(0,0,0,0);
            noFeelsLabel.setText(context.getString(R.string.profile_no_feels));
        }
        // Colours cycled by the pull-to-refresh indicator.
        mainLayout.setColorSchemeColors(context.getResources().getColor(R.color.lightBlueColor),
                context.getResources().getColor(R.color.profile_header_color),
                context.getResources().getColor(R.color.lightGray),
                context.getResources().getColor(R.color.lightGray));
        mainLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down reloads without the full-screen spinner (start_loading false) and
                // with type -1. On the home feed, -1 also makes HomeActivity refresh
                // notifications.
                reloadData(false,-1);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top edge of the first visible row, or 0 when no rows are laid out. A negative
                // value means the list is scrolled partway into that row.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only while the first visible row sits fully at the
                // top, so a downward drag inside a scrolled list scrolls instead of refreshing.
                mainLayout.setEnabled(topRowVerticalPosition >= 0);
                // The last row is visible, so the next page is requested. Example: header plus 20
                // posts gives totalItemCount 21; with rows 15 to 20 visible, 15 + 6 = 21, and
                // addPosts asks for offset 20. In the home feed the header alone makes the count
                // 1, so this holds even with no posts.
                if( (firstVisibleItem+visibleItemCount == totalItemCount) && (totalItemCount!=0) ){
                    if(!flag_loading){
                        flag_loading = true;
                        addPosts();
                    }
                }
            }
        });
        // Starts empty; refreshFragment builds the adapter around this list, and later loads
        // replace it.
        posts = new ArrayList<>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Post p;
                // outside the profile the search header occupies position 0
                if(!inProfile)
                    p = posts.get(position-1);
                else
                    p = posts.get(position);
                // The Post must be Parcelable or Serializable to go into the extra. Starting from
                // the host activity sends request code 2 back to the activity's onActivityResult.
                Intent intent = new Intent(context ,FeelDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("post",p);
                context.startActivityForResult(intent,2);
            }
        });
        refreshFragment();
        return view;
    }

    /**
     * Does nothing without a host. Tooltips are set up first so initData's callbacks can find
     * posttoolTipView. Each call builds a new adapter around the current posts list and installs
     * it on listView.
     */
    public synchronized void refreshFragment(){
        if (context!=null) {
            if(!Preferences.getInstance().checkIfPostButtonClicked(context) && user == null)
                initToolTips();
            initData();
            feelineAdapter = new FeelineAdapter(context,R.id.list_view, posts,inProfile);
            listView.setAdapter(feelineAdapter);
        }
    }

    /**
     * start_loading shows the full-screen spinner as well. Type -1 on the home feed refreshes
     * notifications. On a profile, any type reloads the profile, and -2 also empties the list
     * before fetching. The host must be HomeActivity for the home feed and ProfileActivity for a
     * profile, or these casts throw.
     */
    public void reloadData(final boolean start_loading,int timeline_type ){
        if(timeline_type == -1 && user == null)
            ((HomeActivity)context).initNotifications();
        else if(user != null) {
            ((ProfileActivity)context).loadProfile();
            if(timeline_type == -2){

                posts = new ArrayList<>();
                feelineAdapter.reloadData(posts);
            }
        }
        // Precondition: a connected user is stored, because its id and password are read directly
        // below.
        User cUser = Preferences.getInstance().getConnectedUser(context);
        if(user == null) {
            // A reload leaves hashtag search when it succeeds; a failed one keeps the search and
            // its paging.
            noFeelsLabel.setVisibility(View.GONE);
            if(start_loading)
                startSpinnerActivity();
            PostServiceImpl.getPosts(cUser.userId, cUser.password, 0, new CallbackService<List<Post>>() {
                @Override
                public void successResponse(List<Post> res) {

                    noFeelsLabel.setText(context.getString(R.string.feeline_no_feelings));
                    resetHashtag();
                    inSearch = false;
                    flag_loading = false;
                    mainLayout.setRefreshing(false);
                    stopSpinnerActivity();
                    // The service result must be an ArrayList for this cast. The new list replaces
                    // posts and goes to the adapter, so later pages append to it.
                    posts = (ArrayList<Post>) res;
                    feelineAdapter.reloadData(posts);
                    if(posts.size()==0)
                        noFeelsLabel.setVisibility(View.VISIBLE);
                    else
                        noFeelsLabel.setVisibility(View.GONE);

                }

                @Override
                public void failureResponse(int status) {
                    noFeelsLabel.setText(context.getString(R.string.feeline_error_connection));
                    stopSpinnerActivity();
                    // The empty label shows only when neither posts nor the adapter has rows. A
                    // failed refresh over an existing list keeps the rows and shows no message.
                    if(posts.size()==0 && feelineAdapter.getCount()==0)
                        noFeelsLabel.setVisibility(View.VISIBLE);
                    else
                        noFeelsLabel.setVisibility(View.GONE);
                    mainLayout.setRefreshing(false);
                }
            });
        }
        else{
            if(start_loading)
                startSpinnerActivity();
            noFeelsLabel.setVisibility(View.GONE);
            // Same as the home branch but through getUserPosts, with user.userId naming whose
            // posts to fetch. There is no search mode to leave here.
            PostServiceImpl.getUserPosts(cUser.userId, cUser.password, user.userId, 0, new CallbackService<List<Post>>() {
                @Override
                public void successResponse(List<Post> res) {
                    noFeelsLabel.setText(context.getString(R.string.profile_no_feels));
                    flag_loading = false;
                    mainLayout.setRefreshing(false);
                    stopSpinnerActivity();
                    posts = (ArrayList<Post>) res;
                    feelineAdapter.reloadData(posts);
                    if(posts.size()==0)
                        noFeelsLabel.setVisibility(View.VISIBLE);
                    else
                        noFeelsLabel.setVisibility(View.GONE);
                }

                @Override
                public void failureResponse(int status) {
                    noFeelsLabel.setText(context.getString(R.string.user_feeline_error_connection));
                    // Same rule as the home failure: the error text is shown only when the list is
                    // completely empty.
                    if(posts.size()==0 && feelineAdapter.getCount()==0)
                        noFeelsLabel.setVisibility(View.VISIBLE);
                    else
                        noFeelsLabel.setVisibility(View.GONE);
                    stopSpinnerActivity();
                    mainLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Home feed only, since searchBar exists only when user is null. Passing false to setQuery
     * clears the field without firing onQueryTextSubmit.
     */
    private void  resetHashtag(){
        hashtag = "";
        searchBar.setQuery("",false);
    }

    /**
     * Fetches the next page from offset posts.size() and appends it in place. Example: with 40
     * posts loaded, the request asks for offset 40. Search mode uses getHashtag with the stored
     * hashtag; otherwise it uses getPosts or getUserPosts, like the first load.
     */
    private void addPosts() {

        User cUser = Preferences.getInstance().getConnectedUser(context);
        if(inSearch) {
            PostServiceImpl.getHashtag(cUser.userId, cUser.password, hashtag, posts.size(), new CallbackService<List<Post>>() {
                @Override
                public void successResponse(List<Post> res) {
                    // Appends into the list last handed to the adapter, then notifyDataSetChanged
                    // redraws the rows.
                    for(Post p : res)
                        posts.add(p);
                    // Only a non-empty page re-arms paging. An empty page leaves flag_loading
                    // true, so further scrolls to the end make no requests.
                    if(res.size()>0) {
                        flag_loading = false;
                        noFeelsLabel.setVisibility(View.GONE);
                    }
                    feelineAdapter.notifyDataSetChanged();
                }

                @Override
                public void failureResponse(int status) {
                    // A failed page re-arms paging, so the next scroll to the end retries at the
                    // same offset.
                    flag_loading = false;
                }
            });
        }
       else{
            if(user==null) {
                PostServiceImpl.getPosts(cUser.userId, cUser.password, posts.size(), new CallbackService<List<Post>>() {
                    @Override
                    public void successResponse(List<Post> res) {

                        for(Post p : res)
                            posts.add(p);
                        if(res.size()>0) {
                            flag_loading = false;
                            noFeelsLabel.setVisibility(View.GONE);
                        }
                        feelineAdapter.notifyDataSetChanged();


                    }

                    @Override
                    public void failureResponse(int status) {
                        // As in search mode, a failure re-arms paging for a retry at the current
                        // offset.
                        flag_loading = false;
                    }
                });
            }
            else{
                PostServiceImpl.getUserPosts(cUser.userId, cUser.password, user.userId, posts.size(), new CallbackService<List<Post>>() {
                    @Override
                    public void successResponse(List<Post> res) {
                        for(Post p : res)
                            posts.add(p);
                        if(res.size()>0) {
                            // An empty page keeps paging stopped until a reload resets
                            // flag_loading.
                            flag_loading = false;
                            noFeelsLabel.setVisibility(View.GONE);
                        }
                        feelineAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failureResponse(int status) {
                        flag_loading = false;
                    }
                });
            }
        }
    }

    /**
     * First load after refreshFragment. With no connected user or id, it starts AuthActivity and
     * finishes the host, leaving the list empty. It uses getActivity, so the fragment must be
     * attached.
     */
    private void initData() {
        User cUser = Preferences.getInstance().getConnectedUser(context);
        if(cUser == null || cUser.userId == null) {
            Log.e("TAG", "hhhhhgghhh");
            Intent backToAuth = new Intent(getActivity(),AuthActivity.class);
            startActivity(backToAuth);
            getActivity().finish();
        }
        else {
            if (user == null) {
                startSpinnerActivity();
                PostServiceImpl.getPosts(cUser.userId, cUser.password, 0, new CallbackService<List<Post>>() {
                    @Override
                    public void successResponse(List<Post> res) {
                        // Same reset as a successful reload: the home feed leaves any search,
                        // clearing the hashtag and the query field.
                        noFeelsLabel.setText(context.getString(R.string.feeline_no_feelings));
                        resetHashtag();
                        inSearch = false;
                        flag_loading = false;

                        stopSpinnerActivity();
                        posts = (ArrayList<Post>) res;
                        // The post tooltip appears only on an empty feed for a user who has not
                        // yet used the post button. Once posts exist it is removed for good, and
                        // nulling it lets initToolTips build a new one later.
                        if (posts.size() == 0) {
                            noFeelsLabel.setVisibility(View.VISIBLE);
                            if(!Preferences.getInstance().checkIfPostButtonClicked(getActivity()) && (posttoolTipView != null)){
                                posttoolTipView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(posttoolTipView != null) {
                                posttoolTipView.remove();
                                posttoolTipView = null;
                            }

                            noFeelsLabel.setVisibility(View.GONE);
                        }
                        feelineAdapter.reloadData(posts);

                    }

                    @Override
                    public void failureResponse(int status) {
                        noFeelsLabel.setText(context.getString(R.string.feeline_error_connection));
                        // A failure applies the same tooltip rule, judged by whether the current
                        // list is empty, and shows the connection error text.
                        if (posts.size() == 0) {
                            noFeelsLabel.setVisibility(View.VISIBLE);
                            if(!Preferences.getInstance().checkIfPostButtonClicked(getActivity()) && (posttoolTipView != null)){
                                posttoolTipView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(posttoolTipView != null) {
                                posttoolTipView.remove();
                                posttoolTipView = null;
                            }
                            noFeelsLabel.setVisibility(View.GONE);
                        }
                        stopSpinnerActivity();
                    }
                });
            } else {
                startSpinnerActivity();
                PostServiceImpl.getUserPosts(cUser.userId, cUser.password, user.userId, 0, new CallbackService<List<Post>>() {
                    @Override
                    public void successResponse(List<Post> res) {

                        noFeelsLabel.setText(context.getString(R.string.profile_no_feels));
                        flag_loading = false;

                        stopSpinnerActivity();
                        posts = (ArrayList<Post>) res;
                        if (posts.size() == 0)
                            noFeelsLabel.setVisibility(View.VISIBLE);
                        else
                            noFeelsLabel.setVisibility(View.GONE);
                        feelineAdapter.reloadData(posts);

                    }

                    @Override
                    public void failureResponse(int status) {
                        noFeelsLabel.setText(context.getString(R.string.user_feeline_error_connection));
                        // The profile error text shows only when nothing is listed at all.
                        if (posts.size() == 0 && feelineAdapter.getCount() == 0)
                            noFeelsLabel.setVisibility(View.VISIBLE);
                        else
                            noFeelsLabel.setVisibility(View.GONE);
                        stopSpinnerActivity();
                    }
                });
            }
        }
    }

    /**
     * Runs a hashtag search from offset 0. The hashtag is stored before the request, so addPosts
     * uses it once search mode is entered.
     */
    private void initSearchData(String hashtag) {
        this.hashtag = hashtag;
        // posts and the adapter keep the old list until the success callback hands over the new one.
        User cUser = Preferences.getInstance().getConnectedUser(context);
        startSpinnerActivity();
        PostServiceImpl.getHashtag(cUser.userId, cUser.password, hashtag, 0, new CallbackService<List<Post>>() {
            @Override
            public void successResponse(List<Post> res) {

                // Search mode starts only on success, so later pages come from getHashtag. A
                // failed search only hides the spinner.
                inSearch = true;
                flag_loading = false;

                stopSpinnerActivity();
                posts = (ArrayList<Post>) res;
                feelineAdapter.reloadData(posts);
            }

            @Override
            public void failureResponse(int status) {
                stopSpinnerActivity();
            }
        });

    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // TextUtils.isEmpty also covers null, so empty submits are ignored. Returning true marks
        // the submit as handled, so SearchView takes no default action.
        if(query!=null && !TextUtils.isEmpty(query))
            initSearchData(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView; a search starts only on submit.
        return false;
    }


    /**
     * Hides the whole swipe layout, list included, while the progress bar shows;
     * stopSpinnerActivity reverses both.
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
     * Returns the live list. Each fresh load replaces it, so a caller's reference can fall out of
     * date.
     */
    public ArrayList<Post> getPosts() {
        return posts;
    }

    /**
     * Like posts, a new adapter is built on each refreshFragment call, so callers should fetch it
     * again afterwards.
     */
    public FeelineAdapter getFeelineAdapter() {
        return feelineAdapter;
    }

    @Override
    public void onDestroyView() {
        Log.e("FEELINEFRAGMENT", "ONDESTROY");
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the list and hides the progress bar when the fragment stops, so a request still
        // in flight does not leave the spinner covering the list when the fragment returns.
        stopSpinnerActivity();
    }

    /**
     * Adds a full-size ToolTipRelativeLayout overlay to parentLayout and anchors the tooltip to
     * homeButtonHolder. The null check keeps repeated refreshFragment calls from stacking
     * overlays. The tooltip starts invisible, and initData's callbacks decide whether to show it.
     */
    public void initToolTips()
    {
        if(posttoolTipView == null) {
            ToolTipRelativeLayout toolTipRelativeLayout = new ToolTipRelativeLayout(context);
            toolTipRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            parentLayout.addView(toolTipRelativeLayout);

            ToolTip toolTip = new ToolTip()
                    .withText(getString(R.string.post_here_msg))
                    .withTextColor(Color.WHITE)
                    .withColor(getResources().getColor(R.color.menu_top_bg_color))
                    .withShadow()
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            posttoolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, homeButtonHolder);
            posttoolTipView.setVisibility(View.INVISIBLE);

        }

    }




}

/*
 * A dialog body that lets the user choose who sees a Quote. Four visibility rows (public, friends,
 * only me, private) sit in a list header above a friend list driven by ShareFriendsListAdapter.
 * The constructor inflates the layout and looks up views, and init must follow before any
 * interaction, because it creates the adapter that the row clicks and the search box use. Row taps
 * push the visibility string into the adapter and move the checkmark through updateCheckIcon,
 * while search text filters the adapter and hides the rows. If friends were not loaded yet, init
 * fetches them, caches them in Preferences and reloads the adapter.
 */
package com.selvoza.feelic.activities.share.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import com.selvoza.feelic.activities.share.adapters.ShareFriendsListAdapter;
import com.selvoza.feelic.common.fragments.myfriends.classes.AddFriendsActivity;
import com.selvoza.feelic.core.entities.Quote;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class ShareVisibilityListView extends RelativeLayout implements SearchView.OnQueryTextListener{

	
	AlertDialog dialog;
	ListView listView;
	Button saveBtn, cancelBtn;
	SearchView searchView;
	ShareFriendsListAdapter adapter;
	/**
	 * Typed as an Activity because the header inflation uses its layout inflater and the
	 * add-friends button calls its startActivity.
	 */
	Activity context;
	TextView title;
	ProgressBar mProgress;
	
	LinearLayout no_friends_layout;
	Button addFriendsButton;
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
	
	Quote mQuote;

	
	public ShareVisibilityListView(final Activity context, Quote quote) {
		super(context);

		inflate(getContext(), R.layout.share_visibility_view, this);

		this.context = context;

		title = (TextView)findViewById(R.id.popup_header);
		listView = (ListView)findViewById(R.id.list_view);
		saveBtn = (Button)findViewById(R.id.share_visi_save);
		cancelBtn = (Button)findViewById(R.id.share_visi_cancel);
		searchView = (SearchView)findViewById(R.id.search_view);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		no_friends_layout = (LinearLayout)findViewById(R.id.no_friends_layout);
		addFriendsButton = (Button) findViewById(R.id.add_friends_btn);
		
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(getResources().getString(R.string.filter_name));
		searchView.setFocusable(false);
		customizeSearchView();


    	// The header is inflated without a parent and is not part of this view's tree, so its rows
    	// are looked up through header.findViewById. init later attaches it to the list with
    	// addHeaderView.
    	header = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.share_visibility_header_view, null);
    	
		publicLayout = (LinearLayout) header.findViewById(R.id.share_public_row);
		friendsLayout = (LinearLayout) header.findViewById(R.id.share_friends_row);
		onlymeLayout = (LinearLayout) header.findViewById(R.id.share_onlyme_row);
		privateLayout = (LinearLayout) header.findViewById(R.id.share_private_row);
		
		publicLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_public);
		friendsLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_friends);
		onlymeLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_onlyme);
		privateLayoutCheckIcon = (ImageView) header.findViewById(R.id.check_btn_private);
		
		publicIcon = (ImageView) header.findViewById(R.id.share_visibility_public_icon);
		friendsIcon = (ImageView) header.findViewById(R.id.share_visibility_friends_icon);
		onlymeIcon = (ImageView) header.findViewById(R.id.share_visibility_onlyme_icon);
		privateIcon = (ImageView) header.findViewById(R.id.share_visibility_private_icon);
		
		publicIcontext = (TextView) header.findViewById(R.id.share_visibility_public_text);
		friendsIconText = (TextView) header.findViewById(R.id.share_visibility_friends_text);
		onlymeIconText = (TextView) header.findViewById(R.id.share_visibility_onlyme_text);
		privateIconText = (TextView) header.findViewById(R.id.share_visibility_private_text);
		
		mainHeader  = (RelativeLayout) header.findViewById(R.id.main_header);
		
		mQuote = quote;
  		

		// Opens the add-friends screen. The button lives in no_friends_layout, which init reveals
		// when the fetched friend list is empty.
		addFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, AddFriendsActivity.class);
				context.startActivity(i);
				
			}
		});

	}


	/**
	 * Resets all four rows to gray text, plain icons and hidden checkmarks, then highlights only
	 * the requested row: 0 public, 1 friends, 2 only me, 3 private. Any other value leaves every
	 * row unselected, for example when init receives an unrecognized default visibility.
	 */
	private void updateCheckIcon(int row){

		//reset all rows to the unselected state:
		publicLayoutCheckIcon.setVisibility(View.INVISIBLE);
		friendsLayoutCheckIcon.setVisibility(View.INVISIBLE);
		onlymeLayoutCheckIcon.setVisibility(View.INVISIBLE);
		privateLayoutCheckIcon.setVisibility(View.INVISIBLE);
		
		
		publicIcon.setImageResource(R.drawable.share_visibility_public_icon);
		friendsIcon.setImageResource(R.drawable.share_visibility_friends_icon);
		onlymeIcon.setImageResource(R.drawable.share_visibility_onlyme_icon);
		privateIcon.setImageResource(R.drawable.share_visibility_private_icon);


		publicIcontext.setTextColor(context.getResources().getColor(R.color.darkGray));
		friendsIconText.setTextColor(context.getResources().getColor(R.color.darkGray));
		onlymeIconText.setTextColor(context.getResources().getColor(R.color.darkGray));
		privateIconText.setTextColor(context.getResources().getColor(R.color.darkGray));


		// Highlight colors differ by row: blue for public and friends, orange for only me, and the
		// private color for private.
		if(row == 0){

			publicLayoutCheckIcon.setVisibility(View.VISIBLE);

			publicIcon.setImageResource(R.drawable.visibility_public_icon);
			publicIcontext.setTextColor(context.getResources().getColor(R.color.blue_color));
		}else if(row == 1){

			friendsLayoutCheckIcon.setVisibility(View.VISIBLE);

			friendsIcon.setImageResource(R.drawable.visibility_friends_icon);
			friendsIconText.setTextColor(context.getResources().getColor(R.color.blue_color));
		}else if(row == 2){

			onlymeLayoutCheckIcon.setVisibility(View.VISIBLE);

			onlymeIcon.setImageResource(R.drawable.visibility_onlyme_icon);
			onlymeIconText.setTextColor(context.getResources().getColor(R.color.orange_color));

		}else if(row == 3){

			privateLayoutCheckIcon.setVisibility(View.VISIBLE);

			privateIcon.setImageResource(R.drawable.share_visibility_private_icon_enabled);
			privateIconText.setTextColor(context.getResources().getColor(R.color.private_color));

		}

	}

	/**
	 * Call once after construction; it creates the adapter, wires the rows and may start a network
	 * fetch. defaultVisibility is matched case-insensitively against the four row names and must
	 * not be null, because equalsIgnoreCase is called on it.
	 */
	public void init(AlertDialog alertDialog, ArrayList<User> friends, String defaultVisibility, ArrayList<User> previousPrivateSelection, boolean isFriendsLoaded) {

		dialog = alertDialog;
		adapter = new ShareFriendsListAdapter(context, R.id.list_view, friends, dialog,  saveBtn, cancelBtn, defaultVisibility, previousPrivateSelection, mQuote);

		if(defaultVisibility.equalsIgnoreCase("public"))
			updateCheckIcon(0);
		else if(defaultVisibility.equalsIgnoreCase("friends"))
			updateCheckIcon(1);
		else if(defaultVisibility.equalsIgnoreCase("onlyme"))
			updateCheckIcon(2);
		else if(defaultVisibility.equalsIgnoreCase("private"))
			updateCheckIcon(3);
		
		 // Every row tap follows the same order: tell the adapter the new visibility, notify it so
		 // the visible friend rows redraw, then move the checkmark.
		 publicLayout.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				adapter.setVisibility("public");
				adapter.notifyDataSetChanged();
				updateCheckIcon(0);
			}
		}); 
		 
		 friendsLayout.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					adapter.setVisibility("friends");
					adapter.notifyDataSetChanged();
					updateCheckIcon(1);
				}
			});
		 
		 onlymeLayout.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					adapter.setVisibility("onlyme");
					adapter.notifyDataSetChanged();
					updateCheckIcon(2);
				}
			});


		 privateLayout.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					adapter.setVisibility("private");
					adapter.notifyDataSetChanged();
					updateCheckIcon(3);
				}
			});

		// A null divider combined with zero height removes the separators. The header is added
		// before setAdapter, which older platform versions require.
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.addHeaderView(header);
		listView.setAdapter(adapter);

		// Shows the spinner while friends are fetched with the connected user's id and password.
		if(!isFriendsLoaded){
			startSpinnerActivity();
			User cUser = Preferences.getInstance().getConnectedUser();
			UserServiceImpl.getFriends(cUser.userId, cUser.password, new CallbackService<List<User>>() {

				@Override
				public void successResponse(List<User> res) {
					// The cast expects the service to return an ArrayList. The list is stored in
					// Preferences and handed to the adapter, and an empty result reveals the
					// no-friends panel.
					ArrayList<User> friends = (ArrayList<User>)res;
					Preferences.getInstance().setUserFriends(friends);
					adapter.reloadData(friends);
					stopSpinnerActivity();
					if(friends.size()==0)
						no_friends_layout.setVisibility(View.VISIBLE);

				}

				@Override
				public void failureResponse(int statusCode) {
					// On failure only the spinner is hidden; the adapter keeps the friend list
					// that was passed to init.
					stopSpinnerActivity();
				}
			});
		}
		
	}


	/**
	 * Returning false leaves submit to the SearchView's default handling, since filtering already
	 * happens on every text change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}


	/**
	 * Empty text clears the filter and shows the visibility rows again. Any other text filters the
	 * adapter asynchronously through its Filter and hides the rows so only matches appear. The
	 * adapter is null until init runs, so init must be called first.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		if (TextUtils.isEmpty(newText)) 
		{
			adapter.clearSearch();
			mainHeader.setVisibility(View.VISIBLE);

		} 
		else 
		{
			adapter.getFilter().filter(newText);
			mainHeader.setVisibility(View.GONE);

		}
		return true;

	}
	
	
	// Shrinks the query text and clears the backgrounds of the search plate and submit area.
	private void customizeSearchView(){
		
		// Looks up the framework's internal SearchView child ids by name at runtime; getIdentifier
		// returns 0 for an unknown name.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
	    int submitID = searchView.getContext().getResources().getIdentifier("android:id/submit_area", null, null);
	    int autoCompleteTvID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
	    
	    View searchPlateView = searchView.findViewById(searchPlateId); 
	    AutoCompleteTextView acTextView = (AutoCompleteTextView) searchView.findViewById(autoCompleteTvID);
	    
		acTextView.setTextSize(14f);
	    View submitView = searchView.findViewById(submitID); 
	    // The backgrounds are cleared only when both the plate and the submit area were found.
	    if(searchPlateView!=null && submitView!=null){
	    	searchPlateView.setBackgroundColor(Color.TRANSPARENT);
			submitView.setBackgroundColor(Color.TRANSPARENT);
	    }
	    
	}
	
	
	
	private void startSpinnerActivity(){
		mProgress.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Uses GONE rather than INVISIBLE so the spinner stops taking up layout space once loading
	 * ends.
	 */
	private void stopSpinnerActivity(){
		mProgress.setVisibility(View.GONE);
	}
	

}

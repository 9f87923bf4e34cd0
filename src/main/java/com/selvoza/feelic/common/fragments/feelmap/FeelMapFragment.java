/*
 * Shows a map of feel check-ins for the connected user or for another user, with one coloured
 * marker per located check-in. onCreateView puts a map fragment into the layout, shows the spinner
 * and waits for the map; once the map is ready, refreshFragment calls loadData, which asks the
 * server for the list, and the callback either shows an empty or error text or passes the list to
 * addMarkers. The map, the context and the views are fields shared by these steps, so loadData
 * only runs after both map and context are set.
 */
package com.selvoza.feelic.common.fragments.feelmap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.FeelMapResponse;
import com.selvoza.feelic.core.entities.User;
import com.selvoza.feelic.core.preferences.Preferences;
import com.selvoza.feelic.core.preferences.Utils;
import com.selvoza.feelic.core.services.classes.CallbackService;
import com.selvoza.feelic.core.services.impl.PostServiceImpl;

import java.util.List;

public class FeelMapFragment extends Fragment {
	Activity context ;
	GoogleMap map;
	SupportMapFragment mapFragment;
	RelativeLayout mapLayout;
	RelativeLayout mainLayout;
	TextView noFeelMapShared;
	ProgressBar progressWheel;
	/**
	 * The user whose map is shown; null means the connected user's own map.
	 */
	User user;

	public FeelMapFragment() {
		this.context = getActivity();
	}
	public FeelMapFragment(Activity context) {
		this.context = context;
	}
	public FeelMapFragment(User user,Activity context) {
		this.user=user;
		this.context = context;
		// The system hands the arguments back when it recreates the fragment with no user.
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		setArguments(args);
	}

	/**
	 * When a constructor left context null, it is taken here from the host activity, which is
	 * attached by the time the view is created; a recreated fragment takes its user back from
	 * the arguments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(context==null){
			context = getActivity();
			
		}
		if(user==null && getArguments()!=null){
			user = (User) getArguments().getSerializable("user");
		}
		View v = inflater.inflate(R.layout.feelmap_fragment, container, false);
		mapLayout = (RelativeLayout) v.findViewById(R.id.map_layout);
		mapFragment = SupportMapFragment.newInstance();
		noFeelMapShared=(TextView) v.findViewById(R.id.no_feel_map_shared);
		progressWheel = (ProgressBar) v.findViewById(R.id.progress_bar);
		mainLayout=(RelativeLayout) v.findViewById(R.id.mainLayout);
		
		// The map goes into map_layout through this fragment's manager; commitAllowingStateLoss
		// lets the commit go through even after the host's state has been saved, where commit
		// would throw.
		FragmentManager fragmentManager =  getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.map_layout, mapFragment);
		fragmentTransaction.commitAllowingStateLoss();
		// The main layout stays hidden behind the spinner until markers arrive.
		startSpinnerActivity();
		// The map is read once the map fragment has it ready, however long that takes.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				refreshFragment();
			}
		});
		return v;
	}

	/**
	 * Runs only once both the map and the context are known; it is also what onMapReady calls, so
	 * the first load waits for the map.
	 */
	public synchronized void refreshFragment(){
		if(map!=null && context!=null) {
			loadData();
		}
	}

	/**
	 * Chooses the endpoint by whose map is shown: no user, or a user whose id matches the
	 * connected one ignoring case, loads the own map; any other id loads that user's map with the
	 * connected user's credentials.
	 */
	public void loadData(){
		User cUser = Preferences.getInstance().getConnectedUser();
       
		 if( user==null || user.userId.equalsIgnoreCase(cUser.userId)){
			 PostServiceImpl.getFeelMap(cUser.userId, cUser.password,new CallbackService<List<FeelMapResponse>>() {

					@Override
					public void successResponse(List<FeelMapResponse> res) {
						// An empty list hides the map and shows the empty-map text in its place.
						if(res.size() == 0){
							noFeelMapShared.setText(context.getString(R.string.feelmap_empty));
							noFeelMapShared.setVisibility(View.VISIBLE);
							mainLayout.setVisibility(View.GONE);
							progressWheel.setVisibility(View.GONE);
						}else {
							noFeelMapShared.setVisibility(View.GONE);
							addMarkers(res);
							stopSpinnerActivity();
						}
					}

					@Override
					public void failureResponse(int statusCode) {
						noFeelMapShared.setText(context.getString(R.string.warning_no_connection));
						noFeelMapShared.setVisibility(View.VISIBLE);
						progressWheel.setVisibility(View.GONE);
					}
				});
		 }else{
			 PostServiceImpl.getUserFeelMap(cUser.userId, cUser.password, user.userId, new CallbackService<List<FeelMapResponse>>() {

					@Override
					public void successResponse(List<FeelMapResponse> res) {
						if(res.size() == 0){
							noFeelMapShared.setText(context.getString(R.string.feelmap_user_empty));
							noFeelMapShared.setVisibility(View.VISIBLE);
							mainLayout.setVisibility(View.GONE);
							progressWheel.setVisibility(View.GONE);
						}else {
							noFeelMapShared.setVisibility(View.GONE);
							addMarkers(res);
							stopSpinnerActivity();
						}
					}

					@Override
					public void failureResponse(int statusCode) {
						// A 401 on another user's map is shown as that user not sharing it, with
						// the map hidden; any other code is reported as a lost connection.
						if(statusCode==401){
							noFeelMapShared.setText(context.getString(R.string.feelmap_no_shared));
							noFeelMapShared.setVisibility(View.VISIBLE);
							mainLayout.setVisibility(View.GONE);
							progressWheel.setVisibility(View.GONE);
						}else{
							noFeelMapShared.setText(context.getString(R.string.warning_no_connection));
							noFeelMapShared.setVisibility(View.VISIBLE);
							progressWheel.setVisibility(View.GONE);
						}
						
					}
				});
		 }
		
	}

	/**
	 * Clears the map first, so a repeat load replaces the markers instead of piling them up.
	 */
	private synchronized void addMarkers(List<FeelMapResponse> res) {
		map.clear();
		double lastLatitude = 0;
		double lastLongitude = 0;
		for (FeelMapResponse response : res) {
			// A check-in with both coordinates zero has no location and gets no marker; a point
			// with only one zero coordinate is still drawn.
			if(response.longitude != 0 || response.latitude != 0) {
				lastLongitude = response.longitude;
				lastLatitude = response.latitude;
			}else{
				continue;
			}

			// A feelPerc of exactly 0.5 keeps the neutral icon and word; above it is happy, below
			// it sad. For example 0.73 gives the happy icon and a title ending in 73.0 % and the
			// happy word in brackets.
			int iconResource = R.drawable.feelmap_neutral;
			String feelWord = "("+context.getResources().getString(R.string.neutral)+")";
			if(response.feelPerc > 0.5){
				iconResource = R.drawable.feelmap_happy;
				feelWord = "("+context.getResources().getString(R.string.happy)+")";
			}
			if(response.feelPerc < 0.5){
				iconResource = R.drawable.feelmap_sad;
				feelWord = "("+context.getResources().getString(R.string.sad)+")";
			}

			// The percentage is rounded to a whole number but kept a double, so it always prints
			// with a fractional part, such as 50.0.
			map.addMarker(   new MarkerOptions()
					.position( new LatLng(response.latitude, response.longitude) )
					.title(response.feelCheckIn + " "+context.getResources().getString(R.string.checkin)+
					" - " + Utils.round(response.feelPerc * 100, 0) + " % " + feelWord)
					.snippet(context.getResources().getString(R.string.last_checkin)+": " + response.displayedTime)
					.flat(true)
					.icon(BitmapDescriptorFactory
							.fromResource(iconResource)));
		}
		// The camera moves to the last located check-in in list order at zoom 9; if none had a
		// location, it is left where it was. For example, entries at (0, 0) and then (45.1, 7.6)
		// centre it on (45.1, 7.6).
		if(lastLongitude != 0 || lastLatitude != 0){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLatitude, lastLongitude), 9f));
		}
	}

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
		// The spinner is hidden on stop so it does not linger if the load never finishes.
		super.onStop();
		progressWheel.setVisibility(View.GONE);
	}
}

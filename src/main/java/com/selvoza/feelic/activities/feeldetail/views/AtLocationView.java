package com.selvoza.feelic.activities.feeldetail.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvoza.feelic.R;
import com.selvoza.feelic.core.entities.Place;

/**
 * Dialog showing a map with a marker at the given place and a header text.
 */
public class AtLocationView extends DialogFragment {

	GoogleMap map;
	SupportMapFragment fragment;	
	RelativeLayout mapLayout;
	Activity context;
	TextView title;
	String titleValue;
	Place place;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The no-title feature must be requested before the content is set, so it is done here
		// rather than in onCreateView.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// request a window without the title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Android rebuilds a shown dialog with this constructor, after a rotation or a restore. The
	 * place and the title come back from the arguments.
	 */
	public AtLocationView() {
		fragment = new SupportMapFragment();
	}

	public AtLocationView(Activity context, Place place, String title) {
		this.context = context;
		this.place = place;
		this.titleValue = title;
		fragment = new SupportMapFragment();
		Bundle args = new Bundle();
		args.putSerializable("place", place);
		args.putString("title", title);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.feeldetail_location_view,
				container, false);

		getDialog().setTitle("");
		place = (Place) getArguments().getSerializable("place");
		titleValue = getArguments().getString("title");
		title = (TextView) view.findViewById(R.id.popup_header);
		title.setText(titleValue);
		
		mapLayout = (RelativeLayout) view.findViewById(R.id.map);
		
		// The map fragment is added after 1 s if the dialog is still shown, and the marker once its
		// map is ready.
		mapLayout.postDelayed(new Runnable() {

			@Override
			public void run() {

				// The dialog may have been closed within that second.
				if (!isAdded())
					return;
				// The child fragment manager nests the map inside this dialog's R.id.map
				// container, in place of the map a rebuilt dialog brings back. The app may have
				// been left within that second, after its state was saved.
				FragmentTransaction fragTransaction = getChildFragmentManager()
						.beginTransaction();
				fragTransaction.replace(R.id.map, fragment).commitAllowingStateLoss();
				fragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap googleMap) {
						map = googleMap;
						map.addMarker(new MarkerOptions().position(
								new LatLng(place.latitude,
										place.longitude)).title(place.locationName));

					}
				});

			}
		}, 1000);

		return view;
	}

}

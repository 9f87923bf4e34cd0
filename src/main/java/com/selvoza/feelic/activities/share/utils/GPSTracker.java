/*
 * Reads the device position for callers that need one coordinate pair. The constructor registers
 * this object for network and GPS updates and offers each provider's last fix. Every fix, the
 * first ones and the later ones, goes through updateLocation, which keeps the newest by timestamp.
 * updateLocation and the getters are synchronized, so latitude, longitude and the flag are read
 * together as one update left them. The LocationManager keeps this object registered until
 * stopUsingGPS is called.
 */
package com.selvoza.feelic.activities.share.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Gives the device position right after construction, on the UI thread: the last known location
 * of the GPS or network provider (the most recent of the two), refreshed by location updates for
 * as long as the tracker is not stopped. canGetLocation() is false when no provider is enabled,
 * the location permission is missing or no position is known yet, so callers never read 0,0 as a
 * real position.
 */
public class GPSTracker implements LocationListener {

	private static final String TAG = "GPSTracker";

	// The minimum distance to change updates, in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	// The minimum time between updates, in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;

	private final Context mContext;
	private LocationManager locationManager;

	/**
	 * Set to true only in updateLocation, at the first non-null fix, and never set back to false.
	 */
	private boolean canGetLocation = false;
	private Location location;
	private double latitude;
	private double longitude;

	public GPSTracker(Context context) {
		this.mContext = context;
		// Runs in the constructor, so registration happens at once. requestLocationUpdates without
		// a Looper uses the calling thread's Looper, so that thread must have one.
		getLocation();
	}

	private void getLocation() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				return;
			}

			boolean isGPSEnabled = isEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = isEnabled(LocationManager.NETWORK_PROVIDER);

			// Network comes first, then GPS. Both last fixes go through updateLocation, which
			// keeps the newer one, so the order matters only when the times are equal: then GPS
			// replaces network.
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				updateLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
			if (isGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				updateLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		} catch (SecurityException e) {
			// location permission not granted
			Log.e(TAG, "no location permission", e);
		} catch (IllegalArgumentException e) {
			// provider unknown on this device
			Log.e(TAG, "location provider missing", e);
		}
	}

	private boolean isEnabled(String provider) {
		try {
			// A provider that this device does not know counts as disabled instead of throwing.
			return locationManager.isProviderEnabled(provider);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Keeps the newer of the current and the given location.
	 */
	private synchronized void updateLocation(Location newLocation) {
		if (newLocation == null) {
			return;
		}
		// Example: a stored fix with time 1000 is replaced by one with time 1000 or 2000, but not
		// by one with time 900; the >= lets the later call win on a tie.
		if (location == null || newLocation.getTime() >= location.getTime()) {
			location = newLocation;
			latitude = newLocation.getLatitude();
			longitude = newLocation.getLongitude();
			canGetLocation = true;
		}
	}

	/**
	 * Stops the location updates; the last position stays readable.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			try {
				// Removes the same listener object that getLocation registered; the fields keep
				// their last values.
				locationManager.removeUpdates(GPSTracker.this);
			} catch (SecurityException e) {
				Log.e(TAG, "no location permission", e);
			}
		}
	}

	public synchronized double getLatitude() {
		return latitude;
	}

	public synchronized double getLongitude() {
		return longitude;
	}

	/**
	 * True when a position is known.
	 */
	public synchronized boolean canGetLocation() {
		return this.canGetLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Later fixes follow the same newest-wins rule as the initial ones.
		updateLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

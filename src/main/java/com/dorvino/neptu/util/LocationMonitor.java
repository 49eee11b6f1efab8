/*
 * Process-wide singleton that caches the latest location fix delivered to it as a LocationListener
 * and exposes its coordinates. Fixes arrive only while the instance is registered with the
 * LocationManager. stopUpdates unregisters it, but the last fix stays cached.
 */
package com.dorvino.neptu.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import common.util.sortlist.AppLogger;

public class LocationMonitor implements LocationListener {

	private static final LocationMonitor INSTANCE = new LocationMonitor();

	/**
	 * Replaced by each non-null fix, and null until the first one arrives.
	 */
	private Location lastLocation;

	private LocationMonitor() {}

	public static LocationMonitor getInstance() {
		return INSTANCE;
	}

	public void stopUpdates(Context context) {
		LocationManager locationMananger = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationMananger.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	private void updateLocation(Location location) {
		// Null fixes are ignored, keeping the previous location.
		if (location != null) {
			AppLogger.info("LocationMonitor", "updateLocation: " + location.getLongitude() + " | " + location
				.getLatitude());
			this.lastLocation = location;
		}
	}

	/**
	 * Returns -1 until the first fix arrives, and likewise in getLatitude.
	 */
	public double getLongitude() {
		return lastLocation == null ? -1 : lastLocation.getLongitude();
	}

	public double getLatitude() {
		return lastLocation == null ? -1 : lastLocation.getLatitude();
	}

	/**
	 * Provider and status events are ignored, so the cached fix survives a provider being
	 * disabled.
	 */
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

package org.alvedex.fieldreports;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last GPS fix in static fields, so the main screen and the report forms read the same
 * position whichever listener received it. Both stay 0.0 until the first fix arrives.
 */
public class GPSListener implements LocationListener {

	public static double latitude = 0.0;
	public static double longitude = 0.0;

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	// Older platforms declare these without defaults; the last fix is kept whatever the provider
	// state, so there is nothing to do in them.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

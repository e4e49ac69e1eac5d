/*
 * Receives location updates and hands each one to the MapView as a message, and only logs provider
 * and status changes.
 */
package map.view;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

class LocationUpdater implements LocationListener {
	final MapView view;
	
	LocationUpdater(MapView view) {
		this.view = view;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.w(getClass().getSimpleName(), location != null ? String.format("onLocationChanged(%s, %f, %f)", location.getProvider(), location.getLongitude(), location.getLatitude()) : "onLocationChanged(null)");
		// Passes the location, which may be null, to the view under message code 300; the logging
		// above already handles the null case.
		view.postSimpleMessage(300, location, 0L);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Provider on/off events are only logged; they do not change the view's state.
		Log.w(getClass().getSimpleName(), String.format("onProviderDisabled(%s)", provider != null ? provider.toString() : "null"));
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.w(getClass().getSimpleName(), String.format("onProviderEnabled(%s)", provider != null ? provider.toString() : "null"));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extra) {
		// Null provider or extras are printed as "null" so the log call cannot throw on them.
		Log.w(getClass().getSimpleName(), String.format("onStatusChanged(%s, %d, %s)", provider != null ? provider.toString() : "null", status, extra != null ? extra.toString() : "null"));
	}
}

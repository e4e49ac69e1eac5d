package app.map.monitor;

import common.apkinfo.DateTime;

/**
 * Plain data holder for one map user: chat and user ids, a title and detail text, and two
 * timestamped coordinate points.
 */
public class MapUserRecord {
	public DateTime firstPoint = null;
	public double firstLat = 0;
	public double firstLng = 0;

	public DateTime secondPoint = null;
	public double secondLat = 0;
	public double secondLng = 0;
	
	public long chatId;
	public long userId;
	public String title;
	public String detail;

	/**
	 * A point counts as present only when its time is set and neither coordinate is exactly 0. A
	 * point lying exactly on the equator or the prime meridian therefore reads as absent.
	 */
	public boolean hasFirstPoint() {
		return firstPoint != null && firstLat != 0 && firstLng != 0;
	}
	
	public boolean hasSecondPoint() {
		return secondPoint != null && secondLat != 0 && secondLng != 0;
	}
}

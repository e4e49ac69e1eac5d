/*
 * Holds one car's latest reported state plus the history points fetched for it. TrackQueryThread
 * reads and sets the requested and loaded flags while holding CarMapUpdater.lock.
 */
package app.carmap;

import common.apkinfo.DateTime;

import java.util.ArrayList;

public class TrackPoint {
	/**
	 * The owning updater is fixed at construction. The protected constructor limits creation to
	 * this package and subclasses.
	 */
	final CarMapUpdater owner;
	
	public long carId;
	public long timestamp;
	public String tag;
	public String title;
	public String text;
	public String label;
	public DateTime position;
	public double latitude;
	public double longitude;
	public float heading;
	
	//non-public
	protected boolean loaded;
	/**
	 * requested stops the query thread from asking for this car's points again. Both flags are set
	 * together once a points field arrives.
	 */
	protected boolean requested;
	
	/**
	 * Holds HistoryPoint entries; the list is cleared and refilled on each load.
	 */
	public ArrayList points; //<HistoryPoint>
	
	protected TrackPoint(CarMapUpdater updater)
	{
		owner = updater;
		
		carId = 0;
		timestamp = 0;
		tag = null;
		title = null;
		text = null;
		label = null;
		position = null;
		latitude = 0;
		longitude = 0;
		heading = 0;
		
		loaded = false;
		requested = false;
		
		// The capacity of 200 is only an initial size; the list grows past it as needed.
		points = new ArrayList(200);
	}
}

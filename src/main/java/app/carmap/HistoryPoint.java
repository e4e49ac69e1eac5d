/*
 * Holds one timed map point: a DateTime key, a longitude, a latitude and a name. The
 * three-argument constructor builds the point by parsing all three values from text.
 */
package app.carmap;

import common.apkinfo.DateTime;
import common.apkinfo.ValueParser;

public class HistoryPoint
{
	/**
	 * Parse failures are caught, so a bad field leaves longitude or latitude at 0 instead of
	 * throwing.
	 */
	public double longitude=0, latitude=0;
	public DateTime key;
	public String name;
	
	public HistoryPoint()
	{
	}
	/**
	 * Takes time first, then longitude, then latitude, as text.
	 */
	public HistoryPoint(String time, String longitudeText, String latitudeText)
	{
		try
		{
			// Time is parsed first, so if it throws, the coordinate lines never run and both
			// coordinates stay at 0.
			key=DateTime.fromString(time);
			longitude=ValueParser.parseDouble(longitudeText, 0);
			latitude=ValueParser.parseDouble(latitudeText, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}

/*
 * Parcelable record of one map scale level: cell size, cell grid dimensions, a multiple and a
 * precision.
 */
package map.service;

import android.os.Parcel;
import android.os.Parcelable;

public class MapScaleLevel implements Parcelable {
	static final Parcelable.Creator<MapScaleLevel> CREATOR = new MapScaleLevelCreator();
	public int CellWidth;
	public int CellHeight;
	public int CellColCount;
	public int CellRowCount;
	public int Multiple;
	public int Precision;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as six ints in declaration order, and a reader must read them back in this same
		// order.
		dest.writeInt(CellWidth);
		dest.writeInt(CellHeight);
		dest.writeInt(CellColCount);
		dest.writeInt(CellRowCount);
		dest.writeInt(Multiple);
		dest.writeInt(Precision);
	} 
}

/*
 * Reads a Drawing back from a Parcel in the order of Drawing.writeToParcel: ten scalar ints, three
 * counts, then only the arrays whose count is non-negative.
 */
package map.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

class DrawingCreator implements Parcelable.Creator<Drawing> {
	@Override
	public Drawing createFromParcel(Parcel source) {
		return DrawingCreator.this.readDrawing(source);
	}

	public Drawing readDrawing(Parcel source) {
		Drawing instance = new Drawing();
		instance.Layer = source.readInt();
		instance.Type = source.readInt();
		instance.UnitType = source.readInt();
		instance.LineColor = source.readInt();
		instance.FaceColor = source.readInt();
		instance.TextColor = source.readInt();
		instance.TextShadowColor = source.readInt();
		instance.LineSize = source.readInt();
		instance.TextSize = source.readInt();
		instance.Align = source.readInt();
		instance.CharsCount = source.readInt();
		instance.PointsCount = source.readInt();
		instance.OthersCount = source.readInt();
		if (instance.CharsCount >= 0) {
			// Each char costs 4 bytes because Parcel stores a char as an int. The check runs
			// before allocation, so a corrupt count fails with BadParcelableException instead of
			// creating an oversized array.
			checkLength(source, instance.CharsCount, 4);
			instance.Chars = new char[instance.CharsCount];
			source.readCharArray(instance.Chars);
		}
		if (instance.PointsCount >= 0) {
			// Eight bytes per point covers one X int and one Y int, and both arrays are sized from
			// the single PointsCount.
			checkLength(source, instance.PointsCount, 8);
			instance.PointsX = new int[instance.PointsCount];
			instance.PointsY = new int[instance.PointsCount];
			source.readIntArray(instance.PointsX);
			source.readIntArray(instance.PointsY);
		}
		if (instance.OthersCount >= 0) {
			checkLength(source, instance.OthersCount, 4);
			instance.Others = new int[instance.OthersCount];
			source.readIntArray(instance.Others);
		}
		return instance;
	}

	private static void checkLength(Parcel source, int length, int elementSize) {
		// The multiplication is done in long so a large count cannot overflow int before it is
		// compared with the remaining bytes.
		if ((long) length * elementSize > source.dataAvail())
			throw new BadParcelableException("Array length exceeds parcel data: " + length);
	}

	@Override
	public Drawing[] newArray(int size) {
		return DrawingCreator.this.newDrawingArray(size);
	}

	public Drawing[] newDrawingArray(int size) {
		return new Drawing[size];
	}
}

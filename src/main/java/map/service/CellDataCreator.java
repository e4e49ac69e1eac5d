/*
 * Rebuilds a CellData from a Parcel by reading its fields in exactly the order
 * CellData.writeToParcel writes them, so a change on one side must be made on the other.
 */
package map.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

class CellDataCreator implements Parcelable.Creator<CellData> {
	@Override
	public CellData createFromParcel(Parcel source) {
		return CellDataCreator.this.readCellData(source);
	}

	public CellData readCellData(Parcel source) {
		CellData instance = new CellData();
		instance.Level = source.readInt();
		instance.Column = source.readInt();
		instance.Row = source.readInt();
		instance.QueryType = source.readInt();
		instance.UnitFlag = source.readInt();
		instance.POIMask = source.readInt();
		instance.DataMark = source.readInt();
		instance.DataLength = source.readInt();
		instance.DrawingsLength = source.readInt();
		// A negative length means the array was null when written. Before allocating, checkLength
		// rejects a length that the bytes left in the parcel cannot hold, counting 1 byte per data
		// element and 4 per drawing.
		if (instance.DataLength >= 0) {
			checkLength(source, instance.DataLength, 1);
			instance.Data = new byte[instance.DataLength];
			source.readByteArray(instance.Data);
		}
		if (instance.DrawingsLength >= 0) {
			checkLength(source, instance.DrawingsLength, 4);
			instance.Drawings = new Drawing[instance.DrawingsLength];
			source.readTypedArray(instance.Drawings, Drawing.CREATOR);
		}
		return instance;
	}

	private static void checkLength(Parcel source, int length, int elementSize) {
		// The product is taken as long so a huge length cannot wrap around int; 600000000 * 4
		// stays positive and is then compared with dataAvail.
		if ((long) length * elementSize > source.dataAvail())
			throw new BadParcelableException("Array length exceeds parcel data: " + length);
	}

	@Override
	public CellData[] newArray(int size) {
		return CellDataCreator.this.newCellDataArray(size);
	}

	public CellData[] newCellDataArray(int size) {
		return new CellData[size];
	}
}

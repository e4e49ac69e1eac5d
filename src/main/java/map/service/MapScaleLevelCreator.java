/*
 * Parcelable.Creator that rebuilds a MapScaleLevel by reading six ints in a fixed order: cell
 * width, cell height, column count, row count, multiple and precision, so whatever writes the
 * parcel must use the same order. The untyped createFromParcel and newArray just delegate to the
 * typed methods.
 */
package map.service;

import android.os.Parcel;
import android.os.Parcelable;

class MapScaleLevelCreator implements Parcelable.Creator {
    MapScaleLevelCreator() {
    }

    public MapScaleLevel readScaleLevel(Parcel parcel) {
        MapScaleLevel mapScaleLevel = new MapScaleLevel();
        mapScaleLevel.CellWidth = parcel.readInt();
        mapScaleLevel.CellHeight = parcel.readInt();
        mapScaleLevel.CellColCount = parcel.readInt();
        mapScaleLevel.CellRowCount = parcel.readInt();
        mapScaleLevel.Multiple = parcel.readInt();
        mapScaleLevel.Precision = parcel.readInt();
        return mapScaleLevel;
    }

    public MapScaleLevel[] newScaleLevelArray(int size) {
        return new MapScaleLevel[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readScaleLevel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newScaleLevelArray(size);
    }
}

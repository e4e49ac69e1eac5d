/*
 * Describes one map cell request and its result. Level, column and row pick the cell, and query
 * type, unit flag and POI mask choose what to fetch. Data or Drawings hold the answer, and
 * DataMark holds the got and parsed bits in one int. Copy makes a deep copy, CopySpec copies only
 * the request fields, and writeToParcel writes everything in the order CellDataCreator reads it
 * back.
 */
package map.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CellData implements Parcelable {
	public static final int QueryData = 0;//查询真实数据
	public static final int QueryDrawings = 1;//查询绘图对象
	public static final int MaxMapLevel = 3;//最大地图级别
	public static final int DataGot = 1;
	public static final int DataParsed = 2;
	public int Level = -1;
	public int Column = -1, Row = -1;
	public int QueryType = QueryDrawings;
	public int UnitFlag = -1, POIMask = 0;
	public byte[] Data = null;
	public Drawing[] Drawings = null;
	
	/**
	 * Independent bits DataGot (1) and DataParsed (2), so a mark of 3 means both got and parsed.
	 */
	int DataMark = 0;
	/**
	 * Header lengths sent in the parcel, where -1 means the array is null; writeToParcel refreshes
	 * them from the arrays before writing.
	 */
	int DataLength = -1, DrawingsLength = -1;

	public void Clear() {
		Level = -1;
		Column = -1;
		Row = -1;
		QueryType = QueryDrawings;
		UnitFlag = -1;
		POIMask = 0;
		DataMark = 0;
		DataLength = -1;
		DrawingsLength = -1;
		Data = null;
		Drawings = null;
	}

	public CellData Copy() {
		CellData instance = new CellData();
		instance.Level = Level;
		instance.Column = Column;
		instance.Row = Row;
		instance.QueryType = QueryType;
		instance.UnitFlag = UnitFlag;
		instance.POIMask = POIMask;
		if (Data != null) {
			instance.Data = new byte[Data.length];
			System.arraycopy(Data, 0, instance.Data, 0, Data.length);
		}
		if (Drawings != null) {
			instance.Drawings = new Drawing[Drawings.length];
			// Each drawing is copied through Drawing.Copy, so the new cell shares no arrays with
			// this one.
			for (int i = 0; i < Drawings.length; i++)
				instance.Drawings[i] = Drawings[i].Copy();
		}
		instance.DataMark = DataMark;
		instance.DataLength = DataLength;
		instance.DrawingsLength = DrawingsLength;
		return instance;
	}

	/**
	 * 复制查询数据的维度信息
	 */
	public CellData CopySpec() {
		CellData instance = new CellData();
		instance.Level = Level;
		instance.Column = Column;
		instance.Row = Row;
		instance.QueryType = QueryType;
		instance.UnitFlag = UnitFlag;
		instance.POIMask = POIMask;
		return instance;
	}

	public boolean IsDataGot() {
		return (DataMark & DataGot) != 0;
	}

	public boolean IsDataParsed() {
		return (DataMark & DataParsed) != 0;
	}

	public boolean IsSameDimension(CellData other) {
		// Compares only the request fields, not Data, Drawings or DataMark; MapService.addCell
		// uses it to find a cell that is already cached.
		return Level == other.Level && Column == other.Column
				&& Row == other.Row && QueryType == other.QueryType && UnitFlag == other.UnitFlag 
				&& POIMask == other.POIMask;
	}

	public boolean IsValid() {
		// Level must be 0, 1 or 2 because MaxMapLevel is 3, while column and row only need to be
		// non-negative, so a cleared cell (all -1) is invalid.
		return Level >= 0 && Level < MaxMapLevel && Column >= 0 && Row >= 0;
	}

	public void SetDataGot(boolean value) {
		if (value)
			DataMark |= DataGot;
		else
			DataMark &= ~DataGot;
	}

	public void SetDataParsed(boolean value) {
		if (value)
			DataMark |= DataParsed;
		else
			DataMark &= ~DataParsed;
	}

	public static final Parcelable.Creator<CellData> CREATOR = new CellDataCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Level);
		dest.writeInt(Column);
		dest.writeInt(Row);
		dest.writeInt(QueryType);
		dest.writeInt(UnitFlag);
		dest.writeInt(POIMask);
		dest.writeInt(DataMark);
		// Lengths are recomputed here so the reader knows which arrays follow; a null array is
		// sent as -1 and nothing more is written for it.
		DataLength = (Data != null ? Data.length : -1);
		DrawingsLength = (Drawings != null ? Drawings.length : -1);
		dest.writeInt(DataLength);
		dest.writeInt(DrawingsLength);
		if (Data != null)
			dest.writeByteArray(Data);
		if (Drawings != null)
			dest.writeTypedArray(Drawings, 0);
	}
}

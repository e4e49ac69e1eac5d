/*
 * Holds one drawable map item: its shape type, unit type, colours, sizes and alignment, plus
 * optional char, point and extra int arrays. Copy deep-copies every array. writeToParcel writes
 * the scalars, then three counts, then only the arrays that are present, for DrawingCreator to
 * read in the same order. GetUnitIdx turns a single-bit unit flag into its bit position.
 */
package map.service;

import android.os.Parcel;
import android.os.Parcelable;

public class Drawing implements Parcelable {
	public static final int NULL = 0;//空对象
	public static final int POINT = 1;
	public static final int LINES = 2;
	public static final int POLYGON = 3;
	public static final int TEXTS = 4;
	public static final int CHAR_STREAM = 5;
	public static final int IMAGE = 6;//图片
	public static final int ARC = 7;//弧线
	public static final int CIRCLE = 8;
	public static final int ELLIPSE = 9;
	public static final int RING = 10;
	public static final int RECT = 11;
	public static final int SECTOR = 12;
	public static final int TIP = 13;//提示信息
	
	public static final int AlignTop = 0, AlignCenter = 1, AlignBottom = 2;
	public static final int AlignLeft = 0, AlignRight = 2;
	
	public static final int UnitAll = -1;
	public static final int UnitNode = 4;
	public static final int UnitTextMain = 1;
	public static final int UnitText = 2;
	public static final int UnitProvince = 1<<8;//省
	public static final int UnitCounty = 1<<9;//县
	public static final int UnitRoadMainBd = 1<<3;//主路边界
	public static final int UnitRoadMain = 1<<4;//主路
	public static final int UnitRoadBd = 1<<5;//一般路边
	public static final int UnitRoad = 1<<6;//一般路
	public static final int UnitRoadName = 1<<7;//路名
	public static final int UnitGrass = 1<<10;
	public static final int UnitWater = 1<<11;
	public static final int UnitRailway = 1<<12;
	
	public int Layer = -1;//图层
	public int Type = NULL;
	public int UnitType = NULL;
	public int LineColor = 0, FaceColor = 0, TextColor = 0, TextShadowColor = 0;
	public int LineSize = 0, TextSize = 0;
	public int Align = 0;
	public char[] Chars = null;
	public int[] PointsX = null, PointsY = null;
	public int[] Others = null;

	/**
	 * Header counts for the parcel, where -1 marks a null array; writeToParcel sets them just
	 * before writing.
	 */
	int CharsCount = -1, PointsCount = -1, OthersCount = -1;
	
	/**
	 * 转换值的单位类型为索引。
	 */
	public static int GetUnitIdx(int unit) {
		// Counts shifts until the value reaches zero, so the result is the position of the highest
		// set bit. For example, 16 (UnitRoadMain) goes 8, 4, 2, 1, 0 and gives 4, and zero gives
		// -1. A negative value such as UnitAll never reaches zero under the signed shift, so the
		// cap stops the loop and 32 is returned.
		int idx = -1;
		for (; unit != 0; unit >>= 1){
			idx++;
			if(idx>=32)
				break;
		}
		return idx;
	}
	
	public Drawing Copy() {
		Drawing instance = new Drawing();
		instance.Layer = Layer;
		instance.Type = Type;
		instance.UnitType = UnitType;
		instance.LineColor = LineColor;
		instance.FaceColor = FaceColor;
		instance.TextColor = TextColor;
		instance.TextShadowColor = TextShadowColor;
		instance.LineSize = LineSize;
		instance.TextSize = TextSize;
		instance.Align = Align;
		if (Chars != null) {
			instance.Chars = new char[Chars.length];
			System.arraycopy(Chars, 0, instance.Chars, 0, Chars.length);
		}
		if (PointsX != null) {
			instance.PointsX = new int[PointsX.length];
			System.arraycopy(PointsX, 0, instance.PointsX, 0, PointsX.length);
		}
		if (PointsY != null) {
			instance.PointsY = new int[PointsY.length];
			System.arraycopy(PointsY, 0, instance.PointsY, 0, PointsY.length);
		}
		if (Others != null) {
			instance.Others = new int[Others.length];
			System.arraycopy(Others, 0, instance.Others, 0, Others.length);
		}
		instance.CharsCount = CharsCount;
		instance.PointsCount = PointsCount;
		instance.OthersCount = OthersCount;
		return instance;
	}
	
	public static final Parcelable.Creator<Drawing> CREATOR = new DrawingCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Layer);
		dest.writeInt(Type);
		dest.writeInt(UnitType);
		dest.writeInt(LineColor);
		dest.writeInt(FaceColor);
		dest.writeInt(TextColor);
		dest.writeInt(TextShadowColor);
		dest.writeInt(LineSize);
		dest.writeInt(TextSize);
		dest.writeInt(Align);
		CharsCount = (Chars != null ? Chars.length : -1);
		// The point count comes from PointsX alone, and the reader sizes both PointsX and PointsY
		// from it, so the two arrays are expected to have the same length.
		PointsCount = (PointsX != null ? PointsX.length : -1);
		OthersCount = (Others != null ? Others.length : -1);
		dest.writeInt(CharsCount);
		dest.writeInt(PointsCount);
		dest.writeInt(OthersCount);
		if (Chars != null)
			dest.writeCharArray(Chars);
		if (PointsX != null) {
			dest.writeIntArray(PointsX);
			dest.writeIntArray(PointsY);
		}
		if (Others != null)
			dest.writeIntArray(Others);
	}
}

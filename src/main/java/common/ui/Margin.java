/*
 * Stores four pixel insets and an extra offset point, with helpers for totals, copying and a text
 * round trip. The text constructor reads one, four or six comma-separated items. serialize()
 * always writes six items in the order left, top, right, bottom, offsetX, offsetY, which that
 * constructor reads back.
 */
package common.ui;

/**
 * 四边的间隔，默认为0, 
 */
public class Margin
{
	/** 左方像素 */
	public int left = 0;
	/** 右方像素 */
	public int right = 0;
	/** 上方像素 */
	public int top = 0;
	/** 下方像素 */
	public int bottom = 0;
	
	/** 特殊属性：偏移量（像素点） */
	public IntPoint offset = new IntPoint(0,0);
		
  	public Margin(){
	}
  
  	public Margin( int aLeft, int aTop, int aRight, int aBottom, int aOffsetX, int aOffsetY ){
	  	left = aLeft;
	  	top = aTop;
	  	right = aRight;
	  	bottom = aBottom;
	  	offset.pointX = aOffsetX;
	  	offset.pointY = aOffsetY;
  	}
  
  //格式规则：1项：left=top=right=bottom；4项：left, top, right, bottom；6项：再加 offsetX, offsetY
  	public Margin( String propertyText ){
	  	if(propertyText == null)
	  		return;
	  	
		String[] items = common.apkinfo.TextUtils.splitByString(propertyText, ",");
		if(items == null || items.length < 1)
			return;
		
		int nItemCount = items.length;
		// Values are cast to int, so 2.7 becomes 2. With two or three items only the first is
		// used, for all four sides.
		left = (int) common.apkinfo.ValueParser.parseFloatOrPercent(items[0], 0);		
		bottom = right = top = left;
		if(nItemCount >= 4){
			top = (int) common.apkinfo.ValueParser.parseFloatOrPercent(items[1], top);
			right = (int) common.apkinfo.ValueParser.parseFloatOrPercent(items[2], right);		
			bottom = (int) common.apkinfo.ValueParser.parseFloatOrPercent(items[3], bottom);
			// Offsets are read only with exactly six items. Five, or seven or more, leave the
			// offset at 0,0.
			if( nItemCount == 6 ){
				offset.pointX = (int) common.apkinfo.ValueParser.parseFloatOrPercent(items[4], offset.pointX);
				offset.pointY = (int) common.apkinfo.ValueParser.parseFloatOrPercent(items[5], offset.pointY);
			}
		}
	}	
	
	/** 获取水平方向占用像素*/
	public int getHorizontal()
	{
		return left + right;
	}
	
	/** 获取垂直方向占用像素*/
	public int getVertical()
	{
		return top + bottom;
	}
	
	/** 由指定对象初始化*/
	public boolean copyFrom(Margin aMargin)
	{
		// Copies values into this object's own offset point rather than sharing it. Null changes
		// nothing and returns false.
		if(aMargin != null)
		{
			left = aMargin.left;
			top = aMargin.top;
			right = aMargin.right;
			bottom = aMargin.bottom;
			offset.pointX = aMargin.offset.pointX;
			offset.pointY = aMargin.offset.pointY;
			return true;
		}
		return false;
	}
	
	public String serialize(){
		String str = String.format("%d,%d,%d,%d", left, top, right, bottom );
		// offset is a public field and may be set to null, in which case the text still ends with
		// 0,0 so it keeps six items.
		if( offset != null ){
			str += String.format(",%d,%d", offset.pointX, offset.pointY );
		}
		else{
			str += ",0,0";
		}
		return str;
	}
}

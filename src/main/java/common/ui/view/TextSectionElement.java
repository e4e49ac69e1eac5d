/*
 * Draws a multi-line text block, laid out by TextBlock, inside a box given by lengths[0] (width)
 * and lengths[1] (height), scaled by the rates. Setting the text attribute creates the TextBlock.
 * updateBounds rebuilds and measures it, wrapping at the box width, and sets the bounds to the
 * box. draw uses the measured block size to shift the block inside the box for align and valign,
 * then has TextBlock draw from the shifted corner. Font, stroke, shadow and underline handling
 * follow the single-line text element.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Alignment;
import common.ui.IntOffset;
import common.ui.TextBlock;
import common.ui.UiStyle;

public class TextSectionElement extends ViewElement {
	private String text = null;   //要显示的文字
	/**
	 * Null until a text attribute is applied; draw shows nothing while it is null.
	 */
	private TextBlock layout = null;//block layout text
	private Alignment align = Alignment.LEFT;
	private Alignment valign = Alignment.TOP;
	private float angle = 0;  //文字旋转角
	/**
	 * Given in unscaled units and multiplied by heightRate before it reaches TextBlock.
	 */
	private float lineSpace = 4; //行距
	private String fontName = null;
	private int fontStyle = 0;
	//type	#ElementType.TEXTSECTION
	//align			#align属性值
	//valign		#valign属性值
	//linespace		#行距
	//angle			#文字旋转角
	//font        #样式,字体名
	//text		文字
	
	public TextSectionElement()
	{
		// No default anchor is created, so points must come from base attributes; isInteractive
		// checks for it.
		type = ElementType.TEXTSECTION;                           //类型 
	}
	
	@Override
	public void draw(Canvas canvas,float marginX,float marginY,float sizeRate,
					float widthRate,float heightRate,Paint paint,Paint paint2)
	{
		if(!isInteractive())
			return;	//argument error
			
		if(!isVisible())
			return;	//hidden
		
		//字体大小
		float size = sizes[0] * sizeRate;
		if(layout == null)
			return;
		
		float strokeWidth1 = sizes[1] * sizeRate;  //文字描边的宽度
		float strokeWidth2 = sizes.length>2 ? (sizes[2] * sizeRate) : strokeWidth1;  //文字阴影的宽度
		int color = colors[0];  //文字颜色
		int backColor = colors[1];  //文字阴影颜色
		
		//透明色
		int alpha = 255;
		if(alphas != null && alphas.length > 0)
		{
			alpha = alphas[0];
		}

		//坐标
		float x = marginX + points[0].x * widthRate;
		float y = marginY + points[0].y * heightRate;
		
		//options
		float width = lengths[0] * widthRate;  //最大宽度
		// A non-positive height falls back to the measured block height, which makes valign have
		// no effect.
		float height = lengths[1] * heightRate;  //显示高度，非正值时使用文字块高度
		
		//设置字体
		if(paint == null || fontStyle != 0 || fontName != null && fontName.length() > 0)
		{
			paint = UiStyle.fontPaint(fontName, size, fontStyle);
		}

		//设置字体大小
		paint.setTextSize(size);
		paint.setAlpha(alpha);
		
		//measure text size
		IntOffset bounds = layout.getBounds();
		if(height <= 0)
			height = bounds.offsetY;
		
		//align
		switch(align)
		{
		// Alignment is applied by moving the origin, with bounds.offsetX and offsetY used as the
		// block width and height. That is why TextBlock.draw is later given LEFT and TOP; for
		// example, a box 200 wide holding a block 120 wide gives CENTER a shift of 40.
		case CENTER:
			x += (width - bounds.offsetX) / 2;
			break;
			
		case RIGHT:
			x += width - bounds.offsetX;
			break;
			
		default:
			break;
		}
		
		//valign
		switch(valign)
		{
		case MIDDLE:
			y += (height - bounds.offsetY) / 2;
			break;
			
		case BOTTOM:
			y += height - bounds.offsetY;
			break;
			
		default:
			break;
		}

		//旋转
		if(angle != 0)
		{
			canvas.save();
			// The pivot is the unaligned anchor corner of the box.
			canvas.rotate(angle, points[0].x * widthRate + marginX, points[0].y * heightRate + marginY);
		}
		
		//带有下滑线
		if((fontStyle & 4) != 0) 
		{
			//带下划线时不描边
			if(strokeWidth1 > 0) strokeWidth1 = 0;
			if(strokeWidth2 > 0) strokeWidth2 = 0;
		}
		
		//draw texts
		layout.draw(canvas, x, y, width, height, lineSpace * heightRate, size, Alignment.LEFT, Alignment.TOP, 
				color, backColor, strokeWidth1, strokeWidth2, paint);
		
		//还原
		if(angle != 0)
		{
			canvas.restore();
		}
		
		// The stroke width and alpha are reset because the paint may belong to the caller.
		paint.setStrokeWidth(0);
		paint.setAlpha(255);
	}
	
	@Override
	public boolean hitTest(float x,float y)
	{
		if(bounds.contains(x, y))
			return true;
		else
			return false;
	}
	@Override
	public boolean updateBounds(float sizeRate,float widthRate,float heightRate,Paint paint)
	{
		if(!isInteractive())
			return false;	//argument error
		
		// Without text there is no layout, so the base bounds are used.
		if(layout == null)
			return super.updateBounds(sizeRate, widthRate, heightRate,paint);
		
		//创建文字屏版数据
		layout = new TextBlock(text);
		
		//字体大小
		float size = sizes[0] * sizeRate; 
		
		//坐标
		PointF pt = points[0];
		float x = pt.x * widthRate;
		float y = pt.y * heightRate;
		
		//options
		float width = lengths[0] * widthRate;  //最大宽度
		float height = lengths[1] * heightRate;  //显示高度，非正值时使用文字块高度
		
		//measure bounds
		if(width < 0) {
			// A negative width means wrap at lastX, so the width becomes the distance from the
			// anchor to lastX.
			width = lastX - x;  //auto-wrap
		}
		
		// The block must be measured, with the wrap width and scaled line spacing, before
		// getBounds is read.
		layout.measure(width, lineSpace * heightRate, size, paint);
		
		IntOffset bounds = layout.getBounds();
		if(height <= 0)
			height = bounds.offsetY;
		
		//设置边界
		this.bounds.left = x;
		this.bounds.top = y;
		this.bounds.right = x + width;
		this.bounds.bottom = y + height;
		
		//calculate start position
		//align
		switch(align)
		{
		case CENTER:
			x += (width - bounds.offsetX) / 2;
			break;
			
		case RIGHT:
			x += width - bounds.offsetX;
			break;
			
		default:
			break;
		}
		
		//valign
		switch(valign)
		{
		case MIDDLE:
			y += (height - bounds.offsetY) / 2;
			break;
			
		case BOTTOM:
			y += height - bounds.offsetY;
			break;
			
		default:
			break;
		}
		
		measured = true;
		return true;
	}
	
	@Override
	protected boolean applyAttribute(String name, String value)
	{
		if(name == null)
			return false;
		
		//设置文字
		if(name.compareToIgnoreCase("text") == 0)
		{
			text = value;
			
			//创建文字屏版数据
			layout = new TextBlock(text);
		}

		if(name.compareToIgnoreCase("font") == 0) {
			// The font is parsed as in the single-line element, but split on a char; the list is
			// read as strings.
			ArrayList list = TextUtils.splitByChar(value, ',');
			//样式,字体名; 样式支持粗体，斜体，下划线
			int count = list.size();
			if(count >= 1)
			{
				String s = (String) list.get(0);
				fontStyle = 0;
				
				if(s != null)	
				{
					s = s.toUpperCase();
					if(s.contains("BOLD"))
						fontStyle = fontStyle | 1;
					if(s.contains("ITALIC"))
						fontStyle = fontStyle | 2;
					if(s.contains("UNDERLINE"))
						fontStyle = fontStyle | 4;
				}
				
				if(count >= 2)
					fontName = (String) list.get(1);
			}
		}
		else if(name.compareToIgnoreCase("align") == 0)
		{
			align = UiStyle.parseAlignment(value);
		}
		else if(name.compareToIgnoreCase("valign") == 0)
		{
			valign = UiStyle.parseAlignment(value);
		}
		else if(name.compareToIgnoreCase("linespace") == 0)
		{
			lineSpace = ValueParser.parseFloat(value,lineSpace);
		}
		else if(name.compareToIgnoreCase("angle") == 0)
		{
			angle = ValueParser.parseFloat(value,angle);
		}

		return super.applyAttribute(name, value);
	}
	
	@Override
	public boolean isInteractive()
	{
		//缺少字号、颜色、坐标或尺寸时，返回false
		if(sizes == null || sizes.length < 2 || colors == null || colors.length < 2
				|| this.points == null || this.points.length < 1 || this.lengths == null || this.lengths.length < 2)
			return false;
		
		return true;
	}

}

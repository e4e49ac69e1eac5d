/*
 * Draws one line of text at a single anchor point, scaled by the width, height and size rates,
 * with horizontal and vertical alignment, optional rotation and a shadow pass under the text.
 * applyAttribute and handleAction set the text, value, font, alignment and angle, then pass every
 * attribute on to the base class. Changing the text clears measured, so the next draw calls
 * updateBounds first, which fills the bounds rectangle used by hitTest. sizes holds the font size,
 * the stroke width and an optional shadow stroke width; colors holds the text color and then the
 * shadow color.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Alignment;
import common.ui.UiStyle;

public class TextElement extends ViewElement {
	/**
	 * Set by both the text and value attributes; it is the only string draw and updateBounds use.
	 */
	private String text = null;   //要显示的文字
	/**
	 * Written only by the value attribute or action, which also copies the same string into text;
	 * lookupText returns it.
	 */
	private String value = null;  //数据绑定的文字
	private Alignment align = Alignment.LEFT;
	private Alignment valign = Alignment.TOP;
	private float angle = 0;  //文字旋转角
	private String fontName = null;
	/**
	 * Bit flags read from the font attribute: 1 bold, 2 italic, 4 underline.
	 */
	private int fontStyle = 0;
	//type	#ElementType.TEXT
	//align			#align属性值
	//valign		#valign属性值
	//angle			#文字旋转角
	//font        #样式,字体名
	//text		文字
	//value	数据绑定的文字
	public TextElement()
	{
		type = ElementType.TEXT;                           //类型 
		// A single anchor in unscaled units; draw and updateBounds multiply it by widthRate and
		// heightRate.
		points = new PointF[1];                             //坐标
		points[0] = new PointF(0, 0);
	}
	
	@Override
	public void draw(Canvas canvas,float marginX,float marginY,float sizeRate,
					float widthRate,float heightRate,Paint paint,Paint paint2)
	{
		// Stops draw before it reads sizes[0..1] and colors[0..1], which isInteractive requires.
		if(!isInteractive())
			return;	//argument error
			
		if(!isVisible())
			return;	//hidden
		
		//初始化边界
		if(!isMeasured())
		{
			// Bounds are measured lazily and again after each text change, so hitTest sees the
			// current text.
			updateBounds(sizeRate,widthRate,heightRate,paint);
		}
		
		//坐标 
		float offsetX =0;
		float offsetY = 0;
		
		float size = sizes[0] * sizeRate;  //字体大小
		float strokeWidth1 = sizes[1] * sizeRate;  //文字描边的宽度
		// The shadow stroke falls back to the text stroke when sizes has only two entries.
		float strokeWidth2 = sizes.length>2 ? (sizes[2] * sizeRate) : strokeWidth1;  //文字阴影的宽度
		int color = colors[0];  //文字颜色
		int backColor = colors[1];  //文字阴影颜色
		
		// The anchor is scaled per axis; for example x=100 with widthRate 1.5 gives 150 before the
		// margin is added.
		offsetX = points[0].x * widthRate;
		offsetY = points[0].y * heightRate;
		
		if(this.offsetX != null) {
			//offsetX
			float ox = this.offsetX.getValue();
			// Only PIXEL offsets are scaled like the anchor; other units are added unchanged.
			if(this.offsetX.getUnit() == DimensionUnit.PIXEL)
				ox *= widthRate;
			
			offsetX += ox;
		}
		
		if(this.offsetY != null) {
			//offsetY
			float oy = this.offsetY.getValue();
			if(this.offsetY.getUnit() == DimensionUnit.PIXEL)
				oy *= heightRate;
			
			offsetY += oy;
		}

		//绘制文字
		if(paint == null || fontStyle != 0 || fontName != null && fontName.length() > 0)
		{
			// A custom font or style gets a paint from UiStyle; otherwise the caller's paint is
			// changed and only partly reset at the end.
			paint = UiStyle.fontPaint(fontName, size, fontStyle);
		}
		
		//设置字体大小
		paint.setTextSize(size);
		
		String drawText = text;  //显示的文字
		if(drawText != null)
		{
			Paint.FontMetrics fm = paint.getFontMetrics();
			float height = fm.descent - fm.ascent;    //文字高度
			// The shadow is drawn half the stroke width down and to the right, but never less than
			// one pixel away.
			float offset = strokeWidth1 / 2.0f;
			if(offset < 1.0f)
				offset = 1.0f;//至少一个像素
			
			float width = paint.measureText(drawText);  //文字长度
			float startX = marginX + offsetX;
			// drawText takes a baseline, and ascent is negative, so subtracting it puts the top of
			// the text at the anchor. An ascent of -12 puts the baseline 12 below the anchor.
			float startY = marginY + offsetY - fm.ascent;
			
			//align
			switch(align)
			{
			case CENTER:
				// The text is centered on the anchor; for example, text 80 wide starts 40 to the
				// left of it.
				startX -= width / 2;
				break;
				
			case RIGHT:
				startX -= width;
				break;
				
			default:
				break;
			}
			
			//valign
			switch(valign)
			{
			case MIDDLE:
				// The text is moved up by half of descent minus ascent, so the anchor sits at its
				// vertical middle.
				startY -= height / 2;
				break;
				
			case BOTTOM:
				startY -= height;
				break;
				
			default:
				break;
			}
			
			//透明色
			paint.setAlpha(alphas != null && alphas.length > 0 ? alphas[0] : 255);

			paint.setTextAlign(Paint.Align.LEFT);
			
			//旋转
			if(angle != 0)
			{
				canvas.save();
				// The pivot is the anchor plus the margins, not the aligned start point, so
				// aligned text rotates around the anchor.
				canvas.rotate(angle, offsetX + marginX, offsetY + marginY);
			}
			
			//带有下滑线
			if((fontStyle & 4) != 0)
			{
				//带下划线时不描边
				if(strokeWidth1 > 0) strokeWidth1 = 0;
				if(strokeWidth2 > 0) strokeWidth2 = 0;
			}

			//画阴影文字
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The shadow pass comes first so the text is painted over it.
			paint.setStrokeWidth(strokeWidth2);
			paint.setColor(backColor);
			canvas.drawText(drawText,startX + offset,startY + offset,paint);

			//画文字
			paint.setStrokeWidth(strokeWidth1);
			paint.setColor(color);
			canvas.drawText(drawText,startX,startY,paint);

			//还原
			paint.setStyle(Paint.Style.STROKE);
			
			if(angle != 0)
			{
				canvas.restore();
			}
			
			// The alpha is reset after drawing because the paint may belong to the caller.
			paint.setAlpha(255);
			
		}
	}
	
	@Override
	public boolean hitTest(float x,float y)
	{
		// Tests against the unrotated rectangle built by updateBounds, which does not include the
		// margins.
		if(bounds.contains(x, y))
			return true;
		else
			return false;
	}
	
	/**
	 * Repeats draw's alignment and offsets without the margins or the shadow shift, so its
	 * rectangle matches the drawn text only at zero margins.
	 */
	@Override
	public boolean updateBounds(float sizeRate,float widthRate,float heightRate,Paint paint)
	{
		if(!isInteractive())
			return false;	//argument error
		
		if(text == null)
			return super.updateBounds(sizeRate, widthRate, heightRate,paint);
		
		float size = sizes[0] * sizeRate;       //字体大小，sizes[0]
		float width,height;                 //text字符串的长度，高度

		//计算边界
		if(paint == null)
			paint = UiStyle.textPaint(-1.0f);//default paint
		
		// The size is set before reading the metrics, because ascent and descent depend on it.
		paint.setTextSize(size);
		Paint.FontMetrics fm = paint.getFontMetrics();
		height = fm.descent - fm.ascent;      //字符串的高度
		width = paint.measureText(text);      //字符串的长度
		
		//坐标
		PointF pt = points[0];
		float startX = pt.x;
		float startY = pt.y;
		startX *= widthRate;
		startY *= heightRate;
		
		//align
		switch(align)
		{
		case CENTER:
			startX -= width / 2;
			break;
			
		case RIGHT:
			startX -= width;
			break;
			
		default:
			break;
		}
		
		//valign
		switch(valign)
		{
		case MIDDLE:
			startY -= height / 2;
			break;
			
		case BOTTOM:
			startY -= height;
			break;
			
		default:
			break;
		}
		
		//offsetX & offsetY
		if(offsetX != null) {
			// Measuring resolves offsets against the anchors; draw uses the resolved value.
			float ox = offsetX.resolve(anchorX);
			if(offsetX.getUnit() == DimensionUnit.PIXEL)
				ox *= widthRate;
			startX += ox;
		}
		if(offsetY != null) {
			float oy = offsetY.resolve(anchorY);
			if(offsetY.getUnit() == DimensionUnit.PIXEL)
				oy *= heightRate;
			startY += oy;
		}
		
		//构造边界区
		bounds.left = startX;
		bounds.top = startY;
		bounds.right = bounds.left + width;
		bounds.bottom = bounds.top + height;

		measured = true;
		return true;
	}
	
	@Override
	public boolean handleAction(String tag, String target)
	{
		// Both tags clear measured; the method returns false in every case.
		if(tag == null)
			return false;
		

		//设置文字
		if(tag.equalsIgnoreCase("text"))
		{
			if(UiStyle.currentTheme != null)
				text = UiStyle.currentTheme.resolveString(target, null);
			else
				text = target;
			
			measured = false;
		}
		else if(tag.equalsIgnoreCase("value"))
		{
			// The value tag sets both fields, so lookupText("value") and the drawn text agree.
			if(UiStyle.currentTheme != null)
				text = value = UiStyle.currentTheme.resolveString(target, null);
			else
				value = text = target;
			
			measured = false;
		}
		
		return false;
	}
	
	@Override
	protected boolean applyAttribute(String name, String value)
	{
		if(name == null)
			return false;
		
		//设置文字
		if(name.compareToIgnoreCase("text") == 0)
		{
			if(UiStyle.currentTheme != null)
				text = UiStyle.currentTheme.resolveString(value, null);
			else
				text = value;
		}
		else if(name.compareToIgnoreCase("value") == 0)
		{
			if(UiStyle.currentTheme != null)
				text = this.value = UiStyle.currentTheme.resolveString(value, null);
			else
				this.value = text = value;
		}
		else if(name.compareToIgnoreCase("font") == 0) {
			// The value has the form "style,name". For example, "Bold Italic,serif" gives
			// fontStyle 3 and fontName serif; the style words are matched as upper-case
			// substrings.
			String[] items = TextUtils.splitByString(value, ",");
			//样式,字体名; 样式支持粗体，斜体，下划线
			if(items != null) {
				int count = items.length;
				if(count >= 1)
				{
					String s = items[0];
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
						fontName = items[1];
				}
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
		else if(name.compareToIgnoreCase("angle") == 0)
		{
			angle = ValueParser.parseFloat(value,angle);
		}

		// Attributes already handled here also reach the base class, and its result is returned.
		return super.applyAttribute(name, value);
	}

	@Override
	public String lookupText(String name)
	{
		if(name == null)
			return null;
		
		if(name.equalsIgnoreCase("text"))
		{
			return text;
		}
		else if(name.equalsIgnoreCase("value"))
		{
			return value;
		}
				
		return null;
	}
	
	@Override
	public boolean isInteractive()
	{
		//缺少字号或颜色时，返回false
		if(sizes == null || sizes.length < 2 || colors == null || colors.length < 2)
			return false;
		
		return true;
	}
	

}

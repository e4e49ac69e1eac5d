/*
 * Holds a rectangle background style and paints it onto an Android Canvas. A style is set field by
 * field, built from a type and colours, or parsed from comma-separated property text. The first
 * item of that text picks the BackgroundType, the second gives the corner radius, and any later
 * items are read according to that type. draw() insets the rectangle by half the border width and
 * turns offsetX, offsetY and radiusScale into pixels, where values from 0 to 1 are fractions of
 * the size and any other value is pixels. It then builds the matching shader, fills a plain or
 * rounded rectangle, and strokes the border with the border's own paint.
 */
package common.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

/** 背景 */
public class Background
{
	/** 背景图类型 */
	public BackgroundType type = BackgroundType.TRANSPARENT;
	/** 圆角半径 */
	public float cornerRadius = 0;
	
	/** 当需要填充时的填充颜色 */
	public int color = UiStyle.defaultStyle.background;
	
	/** 当需要渐变色时的渐变起点颜色 */
	public int startColor = UiStyle.defaultStyle.buttonBegin;
	
	/** 当需要渐变色时的渐变终点颜色 */
	public int endColor = UiStyle.defaultStyle.buttonEnd;
	
	/** 当需要渐变色时的起点x，比例0-1，或像素点 */
	public float offsetX = 0;
	/** 当需要渐变色时的起点y，比例0-1，或像素点 */
	public float offsetY = 1;
	/** 当需要渐变色时的半径比例0-1，或像素点，用来画圆环 */
	public float radiusScale = 1;
	
	/**
	 * Keeps every default, so type stays TRANSPARENT and draw() paints nothing until type is
	 * changed.
	 */
	public Background()
	{
		
	}
	public Background( BackgroundType aType )
	{
		type = aType;
	}
	
	/**
	 * Leaves offsetX, offsetY and radiusScale at their defaults: 0, 1 and 1.
	 */
	public Background( BackgroundType aType, float aCornerRadius, int aColor, int aStartColor, int aEndColor )
	{
		type = aType;
		cornerRadius = aCornerRadius;
		
		color = aColor;
		startColor = aStartColor;
		endColor = aEndColor;
	}	
	
	/**
	 * 从属性文本压缩格式构造背景图
	 * @param propertyText 节点属性文本
	 */
	public Background(String propertyText)
	{
		// Null text, or fewer than two items, leaves every field at its default, so the background
		// stays TRANSPARENT.
		if(propertyText == null)
			return;
		String[] array = common.apkinfo.TextUtils.splitByString(propertyText, ",");
		if(array == null || array.length < 2)
			return;
		
		int nNum = array.length;
		
		// An unknown first item gives TRANSPARENT, which matches no case below, so every later
		// item is ignored.
		type = parseType(array[0]);
		cornerRadius = common.apkinfo.ValueParser.parseFloatOrPercent(array[1], cornerRadius);
		
		switch(type)
		{
			case FILL:
				if(nNum >= 3)
					color = common.apkinfo.ValueParser.parseIntOrColor(array[2], color);
				break;
			case GRADIENT:
			case GRADIENT1:
			case GRADIENT2:
			case MIRROR:
			case REPEAT:
				// Gradients need both colours, so with fewer than four items the default colours
				// stay. With exactly four items and type GRADIENT, offsets keep 0 and 1, and
				// draw() runs the gradient from the top edge down to top + height.
				if(nNum < 4)
					break;
				startColor = common.apkinfo.ValueParser.parseIntOrColor(array[2], startColor);
				endColor = common.apkinfo.ValueParser.parseIntOrColor(array[3], endColor);
				if(nNum >= 6)
				{
					offsetX = common.apkinfo.ValueParser.parseFloat(array[4], offsetX);
					offsetY = common.apkinfo.ValueParser.parseFloat(array[5], offsetY);
				}
				else if(type == BackgroundType.MIRROR)
				{
					// MIRROR without offsets ends its stripe at half height, so colours run start
					// to end over the top half and back over the bottom half.
					offsetX = 0;
					offsetY = 0.5f;
				}
				break;
			case RADIAL:
			case RADIAL_MIRROR:
			case RADIAL_REPEAT:
				if(nNum < 4)
					break;
				startColor = common.apkinfo.ValueParser.parseIntOrColor(array[2], startColor);
				endColor = common.apkinfo.ValueParser.parseIntOrColor(array[3], endColor);
				// Radial types take centre x, centre y and radius. With fewer than seven items the
				// centre is the middle and radiusScale 1 gives a radius of (width+height)/2 in
				// draw().
				if(nNum >= 7)
				{
					offsetX = common.apkinfo.ValueParser.parseFloat(array[4], offsetX);
					offsetY = common.apkinfo.ValueParser.parseFloat(array[5], offsetY);
					radiusScale = common.apkinfo.ValueParser.parseFloat(array[6], radiusScale);
				}
				else
				{
					offsetX = 0.5f;
					offsetY = 0.5f;
					radiusScale = 1;
				}				
				break;
			case SWEEP:
				if(nNum < 4)
					break;
				startColor = common.apkinfo.ValueParser.parseIntOrColor(array[2], startColor);
				endColor = common.apkinfo.ValueParser.parseIntOrColor(array[3], endColor);
				// Sweep needs six items for an explicit centre; otherwise it turns around the
				// middle of the box.
				if(nNum >= 6)
				{
					offsetX = common.apkinfo.ValueParser.parseFloat(array[4], offsetX);
					offsetY = common.apkinfo.ValueParser.parseFloat(array[5], offsetY);
				}
				else
				{
					offsetX = 0.5f;
					offsetY = 0.5f;
				}				
				break;
		}
	}
	
	/** 字符串转背景图类型 */
	public static BackgroundType parseType( String typeName )
	{
		// Matches enum names ignoring case, so "radial" and "RADIAL" both give RADIAL. Null or no
		// match gives TRANSPARENT.
		BackgroundType type = BackgroundType.TRANSPARENT;
		if( typeName != null )
			for( int i = 0, count = BackgroundType.values().length; i < count; i++ )
				if( typeName.equalsIgnoreCase(BackgroundType.values()[i].name()) ){
					type = BackgroundType.values()[i];
					break;
				}
		return type;
	}
	
	/**
	 * If paint is null, a fill paint of color is made here. Only a paint passed in by the caller
	 * has its alpha applied to color.
	 */
	public void draw(Canvas canvas, float left, float top, float width, float height, Border border, Paint paint)
	{
		if( type == BackgroundType.TRANSPARENT )
			return;
		
		boolean ownPaint = paint == null;
		if( paint == null ){
			paint = UiStyle.fillPaint( color );
		}
		
		// oldcolor is saved so the caller's paint gets its colour back after the fill. Anti-alias
		// and fill style set below are left as set.
		int oldcolor = paint.getColor();
		int colorNew = color;
		int alpha = paint.getAlpha();
		// The fill alpha is scaled by the caller's paint alpha. For example, colour alpha 0xFF with paint
		// alpha 128 gives 255*128/255 = 128.
		if( alpha < 255 && !ownPaint ) {
			//按画笔的透明度减少透明因子
			colorNew = ( ( ( (color >> 24) & 0xff ) * alpha / 255 ) << 24 ) | ( color & 0x00ffffff );
		}
		paint.setColor( colorNew );

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		alpha = paint.getAlpha();
		
		Shader shader = null;
		// halfWidth stays 0 without a border, so rect is then exactly the given box.
		float halfWidth = 0;
		
		//有边框时四边各内缩半个边宽
		if( border != null )
			halfWidth = border.width / 2;
		// Example: a border of width 4 on a 100x50 box at (0,0) gives rect (2,2)-(98,48).
		float l = left + halfWidth;
		float t = top + halfWidth;
		float w = width - halfWidth * 2;
		float h = height - halfWidth * 2;
		RectF rect = new RectF(l, t, l + w, t + h);
		
		// Any exception while building or drawing is dropped, so draw() returns quietly. In that
		// case the colour and shader resets that follow the fill are not reached.
		try
		{
			// Offsets use the full width, height, left and top, not the inset rect. Example:
			// offsetX 0.5 on width 200 gives ox 100, while offsetX 30 gives 30 pixels. The range
			// is inclusive, so 1 means the full width.
			float ox = 0, oy = 0, r = 0;
			if( offsetX >= 0 && offsetX <= 1 )
				ox = offsetX * width;
			else
				ox = offsetX;
				
			if( offsetY >= 0 && offsetY <= 1 )
				oy = offsetY * height;
			else
				oy = offsetY;
				
			// Example: width 100, height 60 and radiusScale 1 give r = 80; radiusScale 0.5 gives
			// 40.
			if( radiusScale >= 0 && radiusScale <= 1 ) //半径默认以 (width+height)/2；
				r = (width+height) / 2 * radiusScale;
			else
				r = radiusScale;
			
			int color1 = this.startColor;
			int color2 = this.endColor;
			
			switch(type)
			{
				// FILL builds no shader, so the solid colorNew set above is what gets drawn.
				case FILL:
					paint.setColor(colorNew);
					break;
				case GRADIENT:
					shader = new LinearGradient(left, top, left + ox, top + oy, color1, color2, Shader.TileMode.CLAMP);
					break;
				case GRADIENT1:
					// GRADIENT1 and GRADIENT2 ignore the offsets. CLAMP fills below the end point
					// with endColor.
					shader = new LinearGradient(left, top, left, top + height/4, color1, color2, Shader.TileMode.CLAMP);
					break;
				case GRADIENT2:
					shader = new LinearGradient(left, top, left, top + height*3/4, color1, color2, Shader.TileMode.CLAMP);
					break;
				case MIRROR:
					shader = new LinearGradient(left, top, left + ox, top + oy, color1, color2, Shader.TileMode.MIRROR);
					break;
				case REPEAT:
					shader = new LinearGradient(left, top, left + ox, top + oy, color1, color2, Shader.TileMode.REPEAT);
					break;
				case RADIAL:
					shader = new RadialGradient(left + ox, top + oy, r, color1, color2, Shader.TileMode.CLAMP);
					break;
				case RADIAL_MIRROR:
					shader = new RadialGradient(left + ox, top + oy, r, color1, color2, Shader.TileMode.MIRROR);
					break;
				case RADIAL_REPEAT:
					shader = new RadialGradient(left + ox, top + oy, r, color1, color2, Shader.TileMode.REPEAT);
					break;
				case SWEEP:
					shader = new SweepGradient(left + ox, top + oy, color1, color2);
					break;
			}

			// A null shader, as for FILL, makes the paint draw its solid colour.
			paint.setShader(shader);
			if (this.cornerRadius > 0) {
				canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, paint);
			}
			else {
				canvas.drawRect(rect, paint);
			}
			// Clears the shader so the caller's paint is not left with this gradient.
			paint.setShader(null);
			paint.setColor(oldcolor);
			// The border is stroked after the fill, over the same rect and corner radius, so it
			// lies on top of the fill edge.
			if(border != null){			
				if(this.cornerRadius > 0)
					canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, border.paint);
				else
					canvas.drawRect(rect, border.paint);
			}
		}
		catch(Exception ex)
		{
			//绘制失败时忽略
		}
	}
}

/*
 * Draws a gauge-style needle around one anchor point: a main arm of length r, which points right
 * at angle 0, an optional short tail pointing the other way, and an optional filled hub circle.
 * The attributes "angle", "radius" and "percents" set its geometry; handleAction can change the
 * angle later and lookupText reports it back. updateBounds stores a square of side 2r around the
 * scaled, offset center, and hitTest checks against that square. Nothing is drawn or measured
 * unless a radius is set and there are at least three sizes and three colors.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.UiStyle;

/**
 * 指针
 */
public class PointerShape extends ViewElement
{	
	/**
	 * Degrees. draw turns the canvas by (360 - angle) % 360, and Android rotates clockwise, so a
	 * positive angle turns the needle counterclockwise on screen.
	 */
	protected float angle;
	protected Dimension radius; //半径
	/**
	 * Tail length as a fraction of r. The default 0.2 gives a tail one fifth as long as the arm.
	 */
	protected float lengthPercent; //头部后槽比例
	/**
	 * Fraction of r left empty between the center and the start of the main arm.
	 */
	protected float offsetPercent; //尾部偏移比例
	
	public PointerShape()
	{
		super();
		angle = 0;
		radius = null;
		lengthPercent = 0.2f;
		offsetPercent = 0;
		type = ElementType.POINTER;
		// The single point is in unscaled units; multiplying by px and py gives the needle center.
		points = new PointF[]{new PointF(0, 0)};
	}

	@Override
	public void draw(Canvas canvas, float x, float y, float sx, float px, float py, Paint linePaint, Paint fillPaint)
	{
		if (!isInteractive() || !isVisible())
			return;
		
		// Index 1 is stroked first and index 0 on top of it, so a wider index 1 shows as an
		// outline; index 2 is the extra hub radius beyond half of width0.
		float width0 = sizes[0] * sx;
		float width1 = sizes[1] * sx;
		float width2 = sizes[2] * sx;
		int color0 = colors[0];
		int color1 = colors[1];
		int color2 = colors[2];
				
		float cx = points[0].x;
		float cy = points[0].y;
		float centerX = cx * px;
		float centerY = cy * py;
		if (offsetX != null)
		{
			float offsetX0 = offsetX.getResolved();
			// Only pixel-unit offsets are scaled by px or py; other units are added as resolved.
			if (offsetX.getUnit() == DimensionUnit.PIXEL)
				offsetX0 *= px;
			centerX += offsetX0;
		}
		if (offsetY != null)
		{
			float offsetY0 = offsetY.getResolved();
			if (offsetY.getUnit() == DimensionUnit.PIXEL)
				offsetY0 *= py;
			centerY += offsetY0;
		}

		float r = 0;
		if (radius != null)
		{
			r = radius.getResolved();
			if (radius.getUnit() == DimensionUnit.PIXEL)
				r *= px;
		}

		// A zero or negative radius draws nothing, and returns before canvas.save, so no
		// save/restore pair is left open.
		if (r <= 0)
			return;

		Paint paint = (linePaint == null ? UiStyle.defaultPaint() : linePaint);
		//先移动到指定点
		float sx0 = x + centerX;
		float sy0 = y + centerY;

		//旋转画布
		if (angle != 0)
		{
			// Paired with the restore at the end under the same angle != 0 test; the two checks
			// must stay matched.
			canvas.save();
			//指针的默认角度为0，向右
			float viewAngle = (360 - angle) % 360;
			canvas.rotate(viewAngle, sx0, sy0);
		}

		//画反向指针部分
		if (lengthPercent > 0)
		{
			// Example: r = 100 and lengthPercent 0.2 give a tail from the center to 20 units left
			// of it, before rotation.
			float len = r * lengthPercent;
			if (color1 != 0 && width1 > 0)
			{
				paint.setStrokeWidth(width1);
				paint.setColor(color1);
				canvas.drawLine(sx0, sy0, sx0 - len, sy0, paint);
			}
			if (color0 != 0 && width0 > 0)
			{
				paint.setStrokeWidth(width0);
				paint.setColor(color0);
				canvas.drawLine(sx0, sy0, sx0 - len, sy0, paint);
			}
		}

		//画指针
		float startX = sx0;
		if (offsetPercent > 0)
			startX += offsetPercent * r;
		if (color1 != 0 && width1 > 0)
		{
			paint.setStrokeWidth(width1);
			paint.setColor(color1);
			canvas.drawLine(startX, sy0, sx0 + r, sy0, paint);
		}
		if (color0 != 0 && width0 > 0)
		{
			paint.setStrokeWidth(width0);
			paint.setColor(color0);
			canvas.drawLine(startX, sy0, sx0 + r, sy0, paint);
		}

		//画顶点
		if (width2 > 0 && color2 != 0)
		{
			if (fillPaint == null)
				fillPaint = UiStyle.fillPaint(color2);
			// The hub covers the main stroke plus width2 on each side. Example: width0 4 and
			// width2 3 give a radius of 5.
			float r0 = width0 / 2 + width2;
			fillPaint.setColor(color2);
			canvas.drawCircle(sx0, sy0, r0, fillPaint);
			if (color0 != 0 && width0 > 0)
			{
				paint.setStrokeWidth(width0);
				paint.setColor(color0);
				canvas.drawCircle(sx0, sy0, r0, paint);
			}
		}

		//恢复画布的旋转
		if (angle != 0)
			canvas.restore();
	}
	
	@Override
	public boolean hitTest(float x, float y)
	{
		return bounds.contains(x, y);
	}
	
	@Override
	public boolean updateBounds(float x, float px, float py, Paint paint)
	{
		if (!isInteractive())
			return false;		

		PointF p = points[0];
		float cx = p.x;
		float cy = p.y;
		float centerX = cx * px;
		float centerY = cy * py;

		// Pixel units are scaled by px here even for the radius, so the bounds stay square.
		float r = (radius == null ? 0 : radius.resolve(anchorX));
		if (radius != null && radius.getUnit() == DimensionUnit.PIXEL)
			r *= px;
		
		float offsetX0 = (offsetX == null) ? 0 : offsetX.resolve(anchorX);
		if (offsetX != null && offsetX.getUnit() == DimensionUnit.PIXEL)
			offsetX0 *= px;
		
		float offsetY0 = (offsetY == null) ? 0 : offsetY.resolve(anchorY);
		if (offsetY != null && offsetY.getUnit() == DimensionUnit.PIXEL)
			offsetY0 *= py;
		
		centerX += offsetX0;
		centerY += offsetY0;
		
		bounds.left = centerX - r;
		bounds.top = centerY - r;
		bounds.right = bounds.left + 2 * r;
		bounds.bottom = bounds.top + 2 * r;
		measured = true;
		return true;
	}
	
	@Override
	public boolean handleAction(String action, String action1)
	{
		if (action != null && action.equalsIgnoreCase("angle"))
			angle = ValueParser.parseFloat(action1, angle);
		return false;
	}
	
	@Override
	protected boolean applyAttribute(String key, String attr)
	{
		if (key != null)
		{
			if (key.compareToIgnoreCase("angle") == 0)
			{
				// Unlike handleAction, this falls back to 0 rather than to the current angle.
				angle = ValueParser.parseFloat(attr, 0);
			}
			else if (key.compareToIgnoreCase("radius") == 0)
			{
				radius = new Dimension(attr);
			}
			else if (key.compareToIgnoreCase("percents") == 0)
			{
				String[] ss = TextUtils.splitByString(attr, ",");
				if (ss != null && ss.length > 0)
				{
					// Values are percents. Example: "20,10" gives lengthPercent 0.2 and
					// offsetPercent 0.1. A single value leaves offsetPercent unchanged.
					lengthPercent = ValueParser.parseFloatValue(ss[0]) / 100;
					if (ss.length >= 2)
						offsetPercent = ValueParser.parseFloatValue(ss[1]) / 100;
				}
			}
			// Every non-null key, including the three handled above, is also passed to the
			// superclass.
			return super.applyAttribute(key, attr);
		}
		return false;
	}

	@Override
	public String lookupText(String key)
	{
		// Only "angle" has a text value; any other key gives null.
		if (key != null && key.equalsIgnoreCase("angle"))
			return String.valueOf(angle);
			
		return null;
	}
	
	@Override
	public boolean isInteractive()
	{
		if (radius == null)
			return false;
		
		return (sizes != null && sizes.length >= 3) &&
				(colors != null && colors.length >= 3);
	}
}

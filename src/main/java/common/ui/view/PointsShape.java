/*
 * Draws a list of circles. Each is filled with colors[0] and stroked with colors[1]. Points are
 * either unscaled coordinates multiplied by px and py, or, when pointsIsPercent is set, fractions
 * of the element's resolved width and height. The radius is lengths[0] scaled by the larger of px
 * and py, and the stroke width is sizes[0] scaled by sx. updateBounds records the scale factors
 * and sets the bounds to the 2r square of the first point only, which hitTest then uses.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import common.ui.UiStyle;

/**
 * 多点，用来绘制点（或者圆点）的列表
 */
public class PointsShape extends ViewElement
{
	/**
	 * Set from px and py on each updateBounds call.
	 */
	private float scaleX;
	private float scaleY;
	
	public PointsShape()
	{
		super();
		scaleX = 1;
		scaleY = 1;
		type = ElementType.POINTS;
		//0:stroke width
		sizes = new float[]{0};
		//0:radius
		lengths = new float[]{0};
	}

	@Override
	public void draw(Canvas canvas, float x, float y, float sx, float px, float py, Paint linePaint, Paint fillPaint)
	{
		if (!isInteractive())
			return;

		float width = sizes[0] * sx;
		int color0 = colors[0];
		int color1 = colors[1];
		float radius = lengths[0] * Math.max(px, py);
		// Any width of zero or more still strokes, and Android draws a zero stroke width as a
		// hairline.
		boolean shouldDrawStroke = (width >= 0);
		Paint linePaint0 = (linePaint == null ? UiStyle.textPaint(-1f) : linePaint);
		Paint midPaint = (fillPaint == null ? UiStyle.fillPaint(0) : fillPaint);
		linePaint0.setStrokeWidth(width);
		linePaint0.setColor(color1);
		midPaint.setColor(color0);
		// The dash intervals are used with a phase of 1. The effect is cleared at the end because
		// the paint may be shared with other elements.
		if (shouldDrawStroke && dash != null)
			linePaint0.setPathEffect(new DashPathEffect(dash, 1));
		
		float w = 0;
		float h = 0;
		if (this.width != null)
		{
			// Only pixel-unit sizes are multiplied by the scale; other units are used as resolved.
			w = this.width.getResolved();
			if (this.width.getUnit() == DimensionUnit.PIXEL)
				w *= px;
		}
		if (height != null)
		{
			h = height.getResolved();
			if (height.getUnit() == DimensionUnit.PIXEL)
				h *= py;
		}
		float offsetX = 0;
		float offsetY = 0;
		if (this.offsetX != null)
		{
			offsetX = this.offsetX.resolve(anchorX);
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
				offsetX *= px;
		}
		if (this.offsetY != null)
		{
			offsetY = this.offsetY.resolve(anchorY);
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
				offsetY *= py;
		}

		int n = points.length;
		if (pointsIsPercent)
		{
			for (int i = 0; i < n; i++)
			{
				PointF p = points[i];
				// Adding the radius puts the circle's left and top edges at the point rather than
				// its center. Example: point (0.5, 0.5), w 200, h 100 and radius 10 give a center
				// of (110, 60) plus x, y and the offsets.
				float x0 = p.x * w + x + offsetX + radius;
				float y0 = p.y * h + y + offsetY + radius;
				canvas.drawCircle(x0, y0, radius, midPaint);
				if (shouldDrawStroke)
				{
					canvas.drawCircle(x0, y0, radius, linePaint0);
				}
			}
		}
		else
		{
			for (int i = 0; i < n; i++)
			{
				PointF p = points[i];
				float x0 = p.x * px + x + offsetX + radius;
				float y0 = p.y * py + y + offsetY + radius;
				canvas.drawCircle(x0, y0, radius, midPaint);
				if (shouldDrawStroke)
				{
					canvas.drawCircle(x0, y0, radius, linePaint0);
				}
			}
		}
		linePaint0.setPathEffect(null);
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
		
		this.scaleX = px;
		this.scaleY = py;
		
		float w = 0;
		float h = 0;
		if (width != null)
		{
			w = width.resolve(anchorX);
			if (width.getUnit() == DimensionUnit.PIXEL)
				w *= px;
		}
		if (height != null)
		{
			h = height.resolve(anchorY);
			if (height.getUnit() == DimensionUnit.PIXEL)
				h *= py;
		}
		float offsetX = 0;
		float offsetY = 0;
		if (this.offsetX != null)
		{
			offsetX = this.offsetX.resolve(anchorX);
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
				offsetX *= px;
		}
		if (this.offsetY != null)
		{
			offsetY = this.offsetY.resolve(anchorY);
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
				offsetY *= py;
		}
		// Same radius formula as draw, so the bounds match the drawn circle.
		float radius = lengths[0] * Math.max(px, py);
		int n = points.length;
		for (int i = 0; i < n; i++)
		{
			PointF p = points[i];
			float x0 = 0;
			float y0 = 0;
			if (pointsIsPercent)
			{
				x0 = p.x * w;
				y0 = p.y * h;
			}
			else
			{
				x0 = p.x * px;
				y0 = p.y * py;
			}
			x0 += offsetX;
			y0 += offsetY;
			// Only the first point sets the bounds. Its square runs from x0 to x0 + 2r, which
			// covers the circle because draw centers it at x0 + r; x is not added here.
			if (i == 0) //left-top
			{
				bounds.left = x0;
				bounds.top = y0;
				bounds.right = bounds.left + 2 * radius;
				bounds.bottom = bounds.top + 2 * radius;
			}
		}
		measured = true;
		return true;	
	}
	
	@Override
	public boolean isInteractive()
	{
		return (sizes != null && sizes.length >= 1) &&
				(colors != null && colors.length >= 2) &&
				(points != null && points.length >= 1) &&
				(lengths != null && lengths.length >= 1);
	}
}

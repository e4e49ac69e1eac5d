/*
 * Draws a pie slice of a circle and tests touches against it. updateBounds caches the scale
 * factors and stores the square around the full circle in bounds. hitTest reuses those cached
 * scales because it receives none, so its answers follow the scale of the last updateBounds.
 * points[0] is the centre, lengths holds radius, start angle and sweep in degrees, and colors and
 * sizes give the fill colour, outline colour and outline width.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import common.ui.UiStyle;

public class SectorShape extends ViewElement
{
	/**
	 * Scale factors from the last updateBounds, kept for hitTest; they stay 1 until then.
	 */
	private float scaleX = 1;
	private float scaleY = 1;
	
	public SectorShape()
	{
		type = ElementType.SECTOR;
	}

	@Override
	public void draw(Canvas canvas, float left, float top, float ux,
			float scalex, float scaley, Paint pen, Paint brush)
	{
		if(!isInteractive()) return ;
		float strokeWidth = sizes[0] * ux;
		int brushColor = colors[0];
		int penColor = colors[1];
		PointF center = this.points[0];
		// Scaling the radius by the larger factor keeps the slice circular when scalex and scaley
		// differ.
		float radius = lengths[0] * Math.max(scalex, scaley);
		float startAngle = lengths[1];
		float sweepAngle = lengths[2];
		// A width of 0 still strokes, as a hairline, but a zero pen colour skips the outline;
		// likewise a zero brush colour skips the fill.
		boolean showStroke = strokeWidth >= 0 && penColor != 0;
		float px = center.x * scalex + left;
		float py = center.y * scaley + top;
		float sx = px - radius;
		float sy = py - radius;
		float ex = px + radius;
		float ey = py + radius;

		RectF bounds = new RectF(sx, sy, ex, ey);
		if(brushColor != 0)
		{
			if(brush == null) brush = UiStyle.fillPaint(0);
			brush.setColor(brushColor);
			// useCenter true closes the arc through the centre, giving a pie slice rather than an
			// open arc.
			canvas.drawArc(bounds, startAngle, sweepAngle, true, brush);
		}		
		if(showStroke)
		{
			pen = pen == null ? UiStyle.textPaint(-1.0F) : pen;
			if(dash != null) pen.setPathEffect(new DashPathEffect(dash, 1));
			pen.setStrokeWidth(strokeWidth);
			pen.setColor(penColor);
			canvas.drawArc(bounds, startAngle, sweepAngle, true, pen);
			pen.setPathEffect(null);
		}		
	}

	@Override
	public boolean hitTest(float px, float py)
	{
		float radius = lengths[0] * Math.max(this.scaleX, this.scaleY);
		float startAngle = lengths[1];
		float sweepAngle = lengths[2];		
		PointF center = this.points[0];
		float cx = center.x * scaleX;
		float cy = center.y * scaleY;
		float distance = (float) Math.sqrt((px - cx) * (px - cx) + (py - cy) * (py - cy));
		// Points beyond the radius are misses, and so is the exact centre, where the angle below
		// would divide by zero.
		if(!(distance <= radius && distance > 0)) return false;
		// angle of the point around the center, in degrees
		double alpha = - (py - cy) / distance;
		alpha = Math.asin(alpha);
		alpha = alpha * 360 / (2 * Math.PI);
		float degrees = (float) alpha;
		float a;
		// Maps asin's range of -90 to 90 onto 0 to 360 measured clockwise from the positive x axis
		// with y pointing down, as drawArc uses: a point straight below the centre gives -90, then
		// 0 - (-90) = 90, and a point to the left gives 0 + 180 = 180.
		if(degrees >= 0)
			a = px < cx ? (degrees + 180) : ( 360 - degrees);
		else
			a = px < cx ? (degrees + 180) : ( 0 - degrees);
		// This branch handles slices that end at or before 360 degrees. Otherwise the slice is
		// tested as wrapping past 360 degrees.
		if(startAngle + sweepAngle <= 360)
		{
			if(a >= startAngle && a - startAngle <= sweepAngle)
				return true;
			else
				return false;
		}
		else
		{
			boolean result = false;
			if(a >= startAngle)
			{
				result = true;
			}
			else
			{
				// For a wrapping slice, e.g. start 300 and sweep 120, angle 30 passes since 30 <=
				// 300 + 120 - 360 = 60.
				result = a <= startAngle + sweepAngle - 360;
			}
			return result;
		}
	}
	
	@Override
	public boolean updateBounds(float ux, float scalex, float scaley, Paint textPen)
	{
		if(!isInteractive()) return false;
		this.scaleX = scalex;
		this.scaleY = scaley;
		// bounds covers the full circle, not just the slice, so hitTest does the angular check
		// itself.
		float radius = lengths[0] * Math.max(scalex, scaley);
		PointF center = this.points[0];
		float px = center.x * scalex;
		float py = center.y * scaley;
		float sx = px - radius;
		float sy = py - radius;
		float ex = px + radius;
		float ey = py + radius;
		bounds.left = sx;
		bounds.top = sy;
		bounds.right = ex;
		bounds.bottom = ey;
		measured = true;
		return true;
	}
	
	@Override
	public boolean isInteractive()
	{
		// Each array that draw, hitTest and updateBounds index must be present with enough
		// entries: sizes[0], colors[0..1], points[0] and lengths[0..2].
		return this.sizes != null && this.sizes.length >= 1 
			&& this.colors != null && this.colors.length >=2
			&& this.points != null && this.points.length >= 1
			&& this.lengths != null && this.lengths.length >= 3;
	}
}

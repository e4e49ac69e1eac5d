/*
 * Builds a closed path through the points scaled by px and py and offset by x, y. It fills the
 * path with colors[1] when that is non-zero, strokes it with colors[0], and draws extra lines
 * between the point pairs (0,1), (2,3) and so on. The drawn path is kept in clipPath. updateBounds
 * takes the superclass bounds and builds a Region from an unoffset path clipped to them; hitTest
 * prefers that region and falls back to the bounds rectangle.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import common.ui.UiStyle;

/**
 * 多边形
 *
 */
public class PolygonShape extends ViewElement
{
	public PolygonShape()
	{
		super();
		type = ElementType.POLYGON;
	}
	
	@Override
	public void draw(Canvas canvas, float x, float y, float sx, float px, float py, Paint linePaint, Paint fillPaint)
	{
		if (!isInteractive())
			return;
		
		// The stroke width is scaled by the larger of px and py, not by sx.
		float width = sizes[0];
		width = Math.max(px, py) * width;
		int color0 = colors[0];
		int color1 = colors[1];
		Paint linePaint0 = linePaint == null ? UiStyle.textPaint(-1f) : linePaint;
		linePaint0.setStrokeWidth(width);
		linePaint0.setColor(color0);
		// Only alphas[0] is used, and the alpha is reset to 255 at the end.
		if (alphas != null && alphas.length > 0)
			linePaint0.setAlpha(alphas[0]);
		if (dash != null)
			linePaint0.setPathEffect(new DashPathEffect(dash, 1));
		//create path with all points
		Path path = new Path();
		int n = points.length;
		for (int i = 0; i < n; i++)
		{
			PointF p = points[i];
			float x0 = p.x * px + x;
			float y0 = p.y * py + y;
			if (i == 0)
				path.moveTo(x0, y0);
			else
				path.lineTo(x0, y0);
		}
		path.close();
		clipPath = path;
		//fill
		if (color1 != 0)
		{
			if (fillPaint == null)
				fillPaint = UiStyle.fillPaint(color1);
			else
				fillPaint.setColor(color1);
			canvas.drawPath(path, fillPaint);
		}
		//stroke
		if (color0 != 0)
		{
			canvas.drawPath(path, linePaint0);
		}
		//a segment for each consecutive pair of points
		for (int i = 0; i < n - 1; i += 2)
		{
			PointF p0 = points[i];
			PointF p1 = points[i + 1];
			float x0 = p0.x * px + x;
			float y0 = p0.y * py + y;
			float x1 = p1.x * px + x;
			float y1 = p1.y * py + y;
			canvas.drawLine(x0, y0, x1, y1, linePaint0);
		}
		linePaint0.setPathEffect(null);
		linePaint0.setAlpha(255);
	}
	
	@Override
	public boolean hitTest(float x, float y)
	{
		// Region tests whole-pixel coordinates, so the fractional parts are truncated.
		return clipRegion != null ? clipRegion.contains((int)x, (int)y) : bounds.contains(x, y);
	}
	
	@Override
	public boolean updateBounds(float x, float px, float py, Paint paint)
	{
		boolean r = super.updateBounds(x, px, py, paint);
		//create path with all points
		Path path = new Path();
		int n = points.length;
		for (int i = 0; i < n; i++)
		{
			PointF p = points[i];
			// Points here are scaled by px and py only, with no x or y added.
			float x0 = p.x * px;
			float y0 = p.y * py;
			if (i == 0)
				path.moveTo(x0, y0);
			else
				path.lineTo(x0, y0);
		}
		path.close();
		clipRegion = new Region();
		// The region keeps only the part of the path inside the bounds, with the bounds truncated
		// to ints.
		clipRegion.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
		return r;
	}
	
	@Override
	public boolean isInteractive()
	{
		return (sizes != null && sizes.length >= 1) &&
				(colors != null && colors.length >= 2) &&
				(points != null && points.length >= 2);
	}
}

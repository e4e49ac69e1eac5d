/*
 * Builds one path through the overlay's points and strokes it with the shared draw paint, chosen
 * by the style string. The double style draws two solid strokes, dash draws one dashed stroke, and
 * doubleDash draws a solid stroke and then a dashed one; any other style draws one solid stroke.
 * Each width is multiplied by scaledVerticalDpi.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class PolylineOverlay extends Overlay {
	public PolylineOverlay() {
		type = OverlayType.LINE;
	}
	
	@Override
	public void draw(Canvas canvas, float scaledVerticalDpi, Paint drawPaint,	Paint fillPaint) {
		if (points != null) {
			Path path = new Path();
			int i = 0;
			for (Point p : points) {
				// The first point starts the path, and each later point adds a straight segment.
				if (i++ == 0) {
					path.moveTo(p.x, p.y);					
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			
			// The counter now equals the number of points, so an empty list or a single point
			// draws nothing.
			if (i < 2) {
				return; // Can't draw
			}
			
			if (style.compareToIgnoreCase("double") == 0) {
				// A colour of zero skips that stroke, and the stroke at index 1 is painted over
				// index 0.
				if (colors[0] != 0) {
					drawPaint.setStrokeWidth(widths[0] * scaledVerticalDpi);
					drawPaint.setColor(colors[0]);
					canvas.drawPath(path, drawPaint);
				}
				if (colors[1] != 0) {
					drawPaint.setStrokeWidth(widths[1] * scaledVerticalDpi);
					drawPaint.setColor(colors[1]);
					canvas.drawPath(path, drawPaint);
				}
			} else if (style.compareToIgnoreCase("dash") == 0) {
				if (colors[0] != 0) {
					if (dashPattern != null) {
						drawPaint.setPathEffect(new DashPathEffect(dashPattern, 1));
					}
					drawPaint.setStrokeWidth(widths[0] * scaledVerticalDpi);
					drawPaint.setColor(colors[0]);
					canvas.drawPath(path, drawPaint);
					// This clears the dash effect so later draws with this shared paint stay
					// solid.
					drawPaint.setPathEffect(null);					
				}
			} else if (style.compareToIgnoreCase("doubleDash") == 0) {
				if (colors[0] != 0) {
					drawPaint.setStrokeWidth(widths[0] * scaledVerticalDpi);
					drawPaint.setColor(colors[0]);
					canvas.drawPath(path, drawPaint);
				}
				
				if (colors[1] != 0) {
					if (dashPattern != null) {
						drawPaint.setPathEffect(new DashPathEffect(dashPattern, 1));
					}
					drawPaint.setStrokeWidth(widths[1] * scaledVerticalDpi);
					drawPaint.setColor(colors[1]);
					canvas.drawPath(path, drawPaint);
					drawPaint.setPathEffect(null);
				}
			} else {
				if (colors[0] != 0) {
					drawPaint.setStrokeWidth(widths[0] * scaledVerticalDpi);
					drawPaint.setColor(colors[0]);
					canvas.drawPath(path, drawPaint);
				}
			}
		}
	}
}

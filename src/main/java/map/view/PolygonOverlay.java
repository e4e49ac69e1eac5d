/*
 * Draws a polygon overlay as one closed path through its points. The fill uses colors[0], and the
 * outline uses colors[1] at widths[0] scaled by ratio.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class PolygonOverlay extends Overlay {

    public PolygonOverlay() {
        type = OverlayType.POLYGON;
    }

    @Override
    public void draw(Canvas c, float ratio, Paint strokePaint, Paint fillPaintp) {
        if (points == null)
            return;
        Path path = new Path();
        int count = 0;
        for (Point pt : points) {
            if (count == 0)
                path.moveTo(pt.x, pt.y);
            else
                path.lineTo(pt.x, pt.y);
            ++count;
        }
        path.close();

        // With fewer than three points, neither the fill nor the border is drawn.
        boolean shouldFill = (count >= 3);

        // fill.
        if (shouldFill && colors[0] != 0) {
            fillPaintp.setColor(colors[0]);
            c.drawPath(path, fillPaintp);
        }

        // border.
        if (shouldFill) {
            if (widths[0] >= 0 && colors[1] != 0) {
                // The pattern is set only for this border and cleared after drawing, because
                // strokePaint comes from the caller.
                if (dashPattern != null)
                    strokePaint.setPathEffect(new DashPathEffect(dashPattern, 1));
                strokePaint.setStrokeWidth(widths[0] * ratio);
                strokePaint.setColor(colors[1]);
                c.drawPath(path, strokePaint);
                strokePaint.setPathEffect(null);
            }
        }
    }
}

/*
 * Draws a dot overlay as a circle at every point, with an optional fill and an optional border.
 * The inherited bounds are widened by the radius, so overlap checks cover the whole dot.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * A filled circle at each point: colors[0] fill and colors[1] border, widths[0] radius and
 * widths[1] border width.
 */
public class DotOverlay extends Overlay {

    public DotOverlay() {
        type = OverlayType.DOT;
    }

    @Override
    public Rect getBounds(float ratio) {
        Rect r = super.getBounds(ratio);
        // Each side grows by the scaled radius plus one pixel. For example, radius 4 at ratio 1.5
        // gives d = 7.
        int d = (int) (widths[0] * ratio) + 1;
        r.inset(-d, -d);
        return r;
    }

    @Override
    public void draw(Canvas c, float ratio, Paint strokePaint, Paint fillPaint) {
        if (points == null)
            return;
        for (Point p : points) {
            // A zero color turns off that part of the dot, and the border also needs a positive
            // width; both circles share the same scaled radius.
            if (colors[0] != 0) {
                fillPaint.setColor(colors[0]);
                c.drawCircle(p.x, p.y, widths[0] * ratio, fillPaint);
            }
            if (colors[1] != 0 && widths[1] > 0) {
                strokePaint.setStrokeWidth(widths[1] * ratio);
                strokePaint.setColor(colors[1]);
                c.drawCircle(p.x, p.y, widths[0] * ratio, strokePaint);
            }
        }
    }
}

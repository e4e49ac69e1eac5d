/*
 * A callback for DrawView that gets the canvas, the current view size, both paints and the view's
 * draw data.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Drawer
{
	void draw(Canvas canvas, int width, int height, Paint fillPaint, Paint strokePaint, Object drawData);
}

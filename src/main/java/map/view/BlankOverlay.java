/*
 * An overlay whose draw does nothing, so it paints no marks.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BlankOverlay extends Overlay {

	@Override
	public void draw(Canvas canvas, float scaledVerticalDpi, Paint drawPaint,
			Paint fillPaint) {
	}
}

/*
 * Draws separate line segments from pairs of points, using the first size and first colour. Points
 * are either multiplied by the scale or, when pointsIsPercent is set, treated as fractions of the
 * element's scaled width and height. updateBounds turns the offsets and resolved size into bounds,
 * while draw places segments from the caller's x and y. At least two points are needed.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import common.ui.UiStyle;

//--------------------------------------------------------------------------------------------------
// This element specifies the lines.
//--------------------------------------------------------------------------------------------------
public class LinesElement extends ViewElement
{
	//----------------------------------------------------------------------------------------------
	// Public constructor.
	//----------------------------------------------------------------------------------------------
	public LinesElement()
	{
		// Tags the element as a set of lines.
		type = ElementType.LINES;
	}

	//----------------------------------------------------------------------------------------------
	// Draws the element on the given canvas.
	//----------------------------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas, float x, float y, float startOffset, float scaleX, float scaleY, Paint borderPaint, Paint textPaint)
	{
		//..........................................................................................
		// exit if not defined.
		//..........................................................................................
		if (!isInteractive())
			return;

		//..........................................................................................
		// split the sizes and colors.
		//..........................................................................................
		float thickness = sizes[0] *  Math.max(scaleX, scaleY);
		// Only the first size and the first colour are used; any later entries are ignored.
		int color = colors[0];
		// With no paint given, a text paint from the style is used.
		if (borderPaint == null)
			borderPaint = UiStyle.textPaint(-1);
		
		//..........................................................................................
		// determine size (width/height).
		//..........................................................................................
		float width = 0;
		if (this.width != null)
		{
			// Draw uses the stored sizes from getValue. A missing width or height is 0, which
			// collapses percent points onto x or y.
			width = this.width.getValue();
			if (this.width.getUnit() == DimensionUnit.PIXEL)
				width *= scaleX;
		}
		float height = 0;
		if (this.height != null)
		{
			height = this.height.getValue();
			if (this.height.getUnit() == DimensionUnit.PIXEL)
				height *= scaleY;
		}
		// the offsets are read but not applied.
		if (offsetX != null)
		{
			float value = offsetX.getValue();
			if (offsetX.getUnit() == DimensionUnit.PIXEL)
				value *= scaleX;
		}
		if (offsetY != null)
		{
			float value = offsetY.getValue();
			if (offsetY.getUnit() == DimensionUnit.PIXEL)
				value *= scaleY;
		}

		//..........................................................................................
		// draw the lines.
		//..........................................................................................
		borderPaint.setStrokeWidth(thickness);
		borderPaint.setColor(color);
		// Alpha is applied only when given; otherwise the colour's own alpha stands.
		if (alphas != null && alphas.length > 0)
			borderPaint.setAlpha(alphas[0]);
		if (dash != null)
		{
			PathEffect effect = new DashPathEffect(dash, 1);
			borderPaint.setPathEffect(effect);
		}
		// Points pair up as segments 0 to 1, 2 to 3, and so on. With 5 points, two segments are
		// drawn and the last point is ignored.
		int count = points.length;
		// Percent points scale by the scaled width and height. Point 0.5 with width 100 at scale 2
		// gives x + 100.
		if (pointsIsPercent)
			for (int cc = 0; cc < count - 1; cc += 2)
			{
				float x0 = points[cc].x * width + x;
				float y0 = points[cc].y * height + y;
				float x1 = points[cc + 1].x * width + x;
				float y1 = points[cc + 1].y * height + y;
				canvas.drawLine(x0, y0, x1, y1, borderPaint);
			}
		else
			for (int cc = 0; cc < count - 1; cc += 2)
			{
				// Pixel points are scaled by each axis: point (10, 20) at scales 2 and 3 draws
				// from x + 20, y + 60.
				float x0 = points[cc].x * scaleX + x;
				float y0 = points[cc].y * scaleY + y;
				float x1 = points[cc + 1].x * scaleX + x;
				float y1 = points[cc + 1].y * scaleY + y;
				canvas.drawLine(x0, y0, x1, y1, borderPaint);
			}

		//..........................................................................................
		// remove dash.
		//..........................................................................................
		borderPaint.setPathEffect(null);
		// The dash and alpha are reset because the paint can be shared with other elements.
		borderPaint.setAlpha(255);
	}

	//----------------------------------------------------------------------------------------------
	// Recalculates boundary with the given scale.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean updateBounds(float startOffset, float scaleX, float scaleY, Paint paint)
	{
		//..........................................................................................
		// determine size (width/height).
		//..........................................................................................
		float width = 0;
		if (this.width != null)
		{
			// updateBounds resolves the sizes against the anchors, while draw uses the stored
			// values.
			width = this.width.resolve(anchorX);
			if (this.width.getUnit() == DimensionUnit.PIXEL)
				width *= scaleX;
		}
		float height = 0;
		if (this.height != null)
		{
			height = this.height.resolve(anchorY);
			if (this.height.getUnit() == DimensionUnit.PIXEL)
				height *= scaleY;
		}

		//..........................................................................................
		// calculate offsets.
		//..........................................................................................
		float offsetX = 0;
		if (this.offsetX != null)
		{
			offsetX = this.offsetX.resolve(anchorX);
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
				offsetX *= scaleX;
		}
		float offsetY = 0;
		if (this.offsetY != null)
		{
			offsetY = this.offsetY.resolve(anchorY);
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
				offsetY *= scaleY;
		}
		// The bounds start at the offset, relative to the element's origin. A missing width or
		// height gives a zero extent on that axis.
		bounds.left = offsetX;
		bounds.top = offsetY;
		bounds.right = bounds.left + width;
		bounds.bottom = bounds.top + height;
		measured = true;
		// Always returns true; there is no check for missing points or colours here.
		return measured;
	}
	
	//----------------------------------------------------------------------------------------------
	// Returns true if the element accept user inputs.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean isInteractive()
	{
		// A size, a colour and at least two points are required, enough for one segment.
		return sizes != null && sizes.length >= 1 &&
			   colors != null && colors.length >= 1 &&
			   points != null && points.length >= 2;
	}

}

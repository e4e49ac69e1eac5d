/*
 * Draws one horizontal line, optionally doubled by a second line at the same position with its own
 * thickness and colour. updateBounds resolves the offsets against the anchors and gives the bounds
 * the full width and the thicker of the two sizes. draw reads the stored values to place the line,
 * at the caller's x and y plus the first point and the offsets. The caller's border paint is
 * changed while drawing, and its dash and alpha are reset at the end.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import common.ui.UiStyle;

//--------------------------------------------------------------------------------------------------
// This element draws a horizontal line.
//--------------------------------------------------------------------------------------------------
public class HorizontalLine extends ViewElement
{
	//----------------------------------------------------------------------------------------------
	// Public constructor.
	//----------------------------------------------------------------------------------------------
	public HorizontalLine()
	{
		// Tags the element as a horizontal line.
		type = ElementType.HLINE;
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
		// A second size or colour defaults to the first, which makes the line single. Thickness
		// follows the larger scale: size 2 at scales 1.5 and 2 gives 4.
		float thickness2 = sizes.length > 1 ? sizes[1] *  Math.max(scaleX, scaleY) : thickness;
		int color = colors[0];
		int color2 = colors.length > 1 ? colors[1] : color;
		// With no paint given, a text paint from the style is used for the strokes.
		if (borderPaint == null)
			borderPaint = UiStyle.textPaint(-1);
		// Alpha comes from the first alpha entry, or from each colour when none is given, and is
		// put back to 255 at the end because the paint may be shared.
		int alpha = alphas != null && alphas.length > 0 ? alphas[0] : -1;
		if (dash != null)
		{
			// The dash array comes from the element, with a phase of 1.
			PathEffect effect = new DashPathEffect(dash, 1);
			borderPaint.setPathEffect(effect);
		}

		//..........................................................................................
		// calculate start and end.
		//..........................................................................................
		float p0x = 0;
		float p0y = 0;
		float p1x = 0;
		if (points != null && points.length > 0)
		{
			// The first point, scaled, moves the line's start inside the element.
			p0x = points[0].x * scaleX;
			p0y = points[0].y * scaleY;
		}
		p0x += x;
		p0y += y;
		if (offsetX != null)
		{
			// In draw the offsets use getValue, the offset that updateBounds resolved.
			float value = offsetX.getValue();
			if (offsetX.getUnit() == DimensionUnit.PIXEL)
				value *= scaleX;
			p0x += value;
		}
		if (offsetY != null)
		{
			float value = offsetY.getValue();
			if (offsetY.getUnit() == DimensionUnit.PIXEL)
				value *= scaleY;
			// the line is horizontal.
			p0y += value;
		}
		// The line's length is the stored width, scaled only when it is in pixels.
		int lineWidth = width.getValue();
		if (width.getUnit() == DimensionUnit.PIXEL)
			lineWidth = (int) (lineWidth * scaleX);
		// Only x changes between the ends; both ends share p0y.
		p1x = p0x + lineWidth;

		//..........................................................................................
		// draw the double lines.
		//..........................................................................................
		if (color2 != color || thickness2 != thickness)
			if (color2 != 0)
			{
				// The second line is drawn first, so the first line paints over it. A thicker
				// second line then shows as edges along the first. It is drawn only when it
				// differs from the first and its colour is not 0.
				borderPaint.setStrokeWidth(thickness2);
				borderPaint.setColor(color2);
				if (alpha >= 0)
					borderPaint.setAlpha(alpha);
				canvas.drawLine(p0x, p0y, p1x, p0y, borderPaint);
			}
		// A colour of 0 skips drawing the main line.
		if (color != 0)
		{
			borderPaint.setStrokeWidth(thickness);
			borderPaint.setColor(color);
			if (alpha >= 0)
				borderPaint.setAlpha(alpha);
			canvas.drawLine(p0x, p0y, p1x, p0y, borderPaint);
		}

		//..........................................................................................
		// remove dash.
		//..........................................................................................
		borderPaint.setPathEffect(null);
		borderPaint.setAlpha(255);
	}

	//----------------------------------------------------------------------------------------------
	// Recalculates boundary with the given scale.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean updateBounds(float startOffset, float scaleX, float scaleY, Paint paint)
	{
		//..........................................................................................
		// exit if not defined.
		//..........................................................................................
		if (!isInteractive())
			return false;
		
		//..........................................................................................
		// determine size (width/height).
		//..........................................................................................
		int width = this.width.resolve(anchorX);
		if (this.width.getUnit() == DimensionUnit.PIXEL)
			width = (int) (width * scaleX);
		// The height is the larger of the two sizes, scaled by the larger scale later: sizes {2,
		// 6} at scales 1 and 1.5 give 9.
		float height = sizes[0];
		if (sizes.length > 1 && height < sizes[1])
			height = sizes[1];

		//..........................................................................................
		// calculate start point.
		//..........................................................................................
		float p0x = 0;
		float p0y = 0;
		if (points != null && points.length > 0)
		{
			p0x = points[0].x * scaleX;
			p0y = points[0].y * scaleY;
		}
		if (offsetX != null)
		{
			float value = offsetX.resolve(anchorX);
			if (offsetX.getUnit() == DimensionUnit.PIXEL)
				value *= scaleX;
			p0x += value;
		}
		if (offsetY != null)
		{
			float value = offsetY.resolve(anchorY);
			if (offsetY.getUnit() == DimensionUnit.PIXEL)
				value *= scaleY;
			// the line is horizontal.
			p0y += value;
		}
		// The bounds hold no caller x or y; they are relative to the element's origin.
		bounds.left = p0x;
		bounds.top = p0y;
		bounds.right = bounds.left + width;
		bounds.bottom = bounds.top + height * Math.max(scaleX, scaleY);
		measured = true;
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// Returns true if the element accept user inputs.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean isInteractive()
	{
		// At least one size, one colour and a width are needed; without them both draw and
		// updateBounds do nothing.
		return sizes != null && sizes.length >= 1 &&
			   colors != null && colors.length >= 1 &&
			   width != null;
	}

}

/*
 * Draws a rectangle element with optional rounded corners, outline, drop shadow, gradient fill and
 * pressed highlight, scaling its stored geometry by the view's scale factors. updateBounds
 * resolves width, height and offsets against the anchor and stores the box, margin and shadow
 * included, in bounds. hitTest then reads that box, so updateBounds must run before hit testing.
 * measure sets and clears the pressed flag from touch events, and draw reads it to add a frame.
 * handleAction and applyAttribute set the fill, margin and pressed colour from string attributes
 * and pass unknown keys on to the base element.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import common.ui.Background;
import common.ui.Margin;
import common.ui.UiStyle;
import common.apkinfo.ValueParser;

public class RectShape extends ViewElement
{
	/**
	 * Parsed from the "face" attribute; when null the rectangle is painted in colors[0] alone.
	 */
	protected Background fill = null; 
	/**
	 * Grows the drawn and hit-tested box outward by each side's amount; set from the "margin"
	 * attribute.
	 */
	protected Margin margin = null; 
	/**
	 * Set by measure on a DOWN touch and cleared by the events that follow; while true, draw
	 * overlays a 2 pixel frame in pressedColor.
	 */
	protected boolean pressed = false; 
	protected int pressedColor = UiStyle.defaultStyle.buttonPressedBegin;
	
	/**
	 * Starts with one point at the origin and zeroed colour and size pairs, so the element stays
	 * non-interactive until lengths, or both width and height, are set.
	 */
	public RectShape()
	{
		type = ElementType.RECT;
		points = new PointF[]{new PointF(0,0)};
		colors = new int[2];
		sizes = new float[]{0,0};
	}
	
	@Override
	public int measure(TouchEvent event, TouchDetector detector,
			boolean checkOnly, int left, int top)
	{
		// Touch feedback applies only when a click handler with a non-empty tag is attached;
		// otherwise, and for any event type not listed, the element returns 0 (not consumed).
		if(onClicked != null && onClicked.tag != null && onClicked.tag.length() > 0)
		{
			// Returns 1 to mark the event consumed; only DOWN turns the highlight on, and every
			// later event turns it off.
			if(event == TouchEvent.DOWN) { pressed = true; return 1;}
			else if(event == TouchEvent.MOVE) { pressed = false; return 1;}
			else if(event == TouchEvent.UP)
			{ 
				if(pressed) { pressed = false; }
				return 1;
			}
			else if(event == TouchEvent.CLICK) { pressed = false; return 1;}
			else if(event == TouchEvent.LONGPRESSED) { pressed = false; return 1;}
		}
		return 0;
	}
	
	@Override
	public void draw(Canvas canvas, float left, float top, float ux, float scalex,
			float scaley, Paint pen, Paint brush)
	{
		if(!isInteractive()) return;
		// sizes[0] is the outline width and sizes[1] the corner radius, both multiplied by ux;
		// sizes[2..5] are optional per-side shadow extents and colors[2] the optional shadow
		// colour.
		float strokeWidth = sizes[0] * ux;
		float frameWidth = sizes[1] * ux;
		
		float shadowLeft = (sizes.length >= 3) ? sizes[2]  * ux : 0;
		float shadowTop = (sizes.length >= 4) ? sizes[3]  * ux : 0;
		float shadowRight = (sizes.length >= 5) ? sizes[4]  * ux : 0;
		float shadowBottom = (sizes.length >= 6) ? sizes[5]  * ux : 0;
		
		int brushColor = colors[0];
		int penColor = colors[1];
		int shadowColor = colors.length >= 3 ? colors[2] : 0;
		// A missing pen is replaced by a default text paint; the dash pattern applied here is
		// removed again at the end of the method.
		if(pen == null) pen = UiStyle.textPaint(-1.0F);
		pen.setStrokeWidth(strokeWidth);
		pen.setColor(penColor);
		if(dash != null)
			pen.setPathEffect(new DashPathEffect(dash, 1));
		PointF pointTL = this.points[0];
		float px = pointTL.x * scalex;
		float py = pointTL.y * scaley;
		float width = 0, height = 0;
		// An explicit two-entry lengths takes priority over width and height, which are the sizes
		// that updateBounds resolved against the anchor.
		if(lengths != null && lengths.length == 2)
		{
			width = lengths[0] * scalex;
			height = lengths[1] * scaley;
		}
		else
		{
			if(this.width != null)
			{
				width = this.width.getValue();
				if(this.width.getUnit() == DimensionUnit.PIXEL)
				{
					width = width * scalex;
				}
			}
			if(this.height != null)
			{
				height = this.height.getValue();
				if(this.height.getUnit() == DimensionUnit.PIXEL)
				{
					height = height * scaley;
				}
			}
		}
		// A negative size means stretch to the last recorded coordinate, e.g. px 20 and lastX 120
		// give width 100.
		if(width < 0) width = this.lastX - px;
		if(height < 0) height = this.lastY - py;
		float sx = px + left;
		float sy = py + top;
		if(offsetX != null)
		{
			float ox = offsetX.getValue();
			if(offsetX.getUnit() == DimensionUnit.PIXEL) ox *= scalex;
			sx += ox;
		}
		if(offsetY != null)
		{
			float oy = offsetY.getValue();
			if(offsetY.getUnit() == DimensionUnit.PIXEL) oy *= scaley;
			sy += oy;
		}
		float ex = sx + width;
		float ey = sy + height;
		if(margin != null)
		{
			sx -= margin.left;
			sy -= margin.top;
			ex += margin.right;
			ey += margin.bottom;
		}
		// Moves each edge inward by half the stroke so the outline, which Android centres on the
		// path, stays inside the box; a 4 unit stroke shifts every edge by 2.
		if(strokeWidth > 0)
		{
			sx = sx + strokeWidth / 2;
			ex = ex - strokeWidth / 2;
			sy = sy + strokeWidth / 2;
			ey = ey - strokeWidth / 2;
		}
		RectF bounds = new RectF(sx, sy, ex, ey);
		// Clears any shader left on the shared brush so the shadow is painted in a flat colour.
		brush.setShader(null);
		// The shadow is drawn first, under the body, grown by each side's extent and rounded with
		// the same radius.
		if(shadowColor != 0 && (shadowLeft > 0 || shadowTop > 0 || shadowRight > 0 || shadowBottom > 0))
		{			
			RectF shadow = new RectF(sx - shadowLeft, sy - shadowTop, ex + shadowRight, ey + shadowBottom);
			brush.setColor(shadowColor);
            if(frameWidth > 0)
            {
            	canvas.drawRoundRect(shadow, frameWidth, frameWidth, brush);
            }
            else
                canvas.drawRect(shadow, brush);			
		}		
		brush.setColor(brushColor);	
		if(fill != null)
		{
			Shader shader = null;
			// The gradient vector is the fill's offset fractions times the size, e.g. offsetX 1,
			// offsetY 0 and width 100 give a horizontal gradient from sx to sx + 100.
			float ofx = fill.offsetX * width;
			float ofy = fill.offsetY * height;
			switch(fill.type)
			{
			case FILL:
				brush.setColor(fill.color);
				break;
			case GRADIENT:
				brush.setColor(fill.startColor);
				shader = new LinearGradient(sx, sy, sx + ofx, sy + ofy, fill.startColor, fill.endColor, Shader.TileMode.CLAMP);
				break;
			case MIRROR:
				brush.setColor(fill.startColor);
				shader = new LinearGradient(sx, sy, sx + ofx, sy + ofy, fill.startColor, fill.endColor, Shader.TileMode.MIRROR);
				break;
			case REPEAT:
				brush.setColor(fill.startColor);
				shader = new LinearGradient(sx, sy, sx + ofx, sy + ofy, fill.startColor, fill.endColor, Shader.TileMode.REPEAT);
				break;
			// Fixed vertical gradients: GRADIENT1 blends over the top quarter of the height and
			// GRADIENT2 over the top three quarters, with CLAMP holding the end colour below.
			case GRADIENT1:
				brush.setColor(fill.startColor);
				shader = new LinearGradient(sx, sy, sx, sy + height / 4, fill.startColor, fill.endColor, Shader.TileMode.CLAMP);
				break;
			case GRADIENT2:
				brush.setColor(fill.startColor);
				shader = new LinearGradient(sx, sy, sx, sy + height * 3 / 4, fill.startColor, fill.endColor, Shader.TileMode.CLAMP);
				break;
			}
			brush.setShader(shader);
		}
		// A positive sizes[1] selects rounded corners; body, outline and pressed frame are drawn
		// in that order so the frame sits on top.
		if(frameWidth > 0)
		{
			canvas.drawRoundRect(bounds, frameWidth, frameWidth, brush);
			if(strokeWidth > 0)
			{
				pen.setColor(penColor);
				canvas.drawRoundRect(bounds, frameWidth, frameWidth, pen);		
			}		
			if(pressed) {
				pen.setStrokeWidth(2);
				// the outline takes the dash; the pressed frame is drawn solid
				pen.setPathEffect(null);
				pen.setColor(pressedColor);
				canvas.drawRoundRect(bounds, frameWidth, frameWidth, pen);	
				pen.setStrokeWidth(0);
			}
		}
		else
		{	
			canvas.drawRect(bounds, brush);
			if(strokeWidth > 0)
			{
				pen.setColor(penColor);
				canvas.drawRect(bounds, pen);
			}		
			if(pressed) {
				pen.setStrokeWidth(2);
				// the outline takes the dash; the pressed frame is drawn solid
				pen.setPathEffect(null);
				pen.setColor(pressedColor);
				canvas.drawRect(bounds, pen);	
				pen.setStrokeWidth(0);
			}
		}
		// The pen and brush are passed in by the caller, so the dash and shader are removed before
		// returning.
		pen.setPathEffect(null);
		brush.setShader(null);
	}
	
	@Override
	public boolean hitTest(float px, float py)
	{
		// Reads the box stored by the last updateBounds, which includes the margin and, when a
		// shadow colour is set, the shadow extents.
		return bounds.contains(px, py);
	}

	@Override
	public boolean updateBounds(float ux, float scalex, float scaley,
			Paint textPen)
	{ 
		// Mirrors draw's geometry, but resolves width, height and offsets against anchorX and
		// anchorY and applies no stroke inset.
		if(!isInteractive()) return false;
		PointF pointTL = this.points[0];
		float left = pointTL.x * scalex;
		float top = pointTL.y * scaley;
		float width = 0, height = 0;
		if(lengths != null && lengths.length == 2)
		{
			width = lengths[0] * scalex;
			height = lengths[1] * scaley;
		}
		else
		{
			if(this.width != null)
			{
				width = this.width.resolve(anchorX);
				if(this.width.getUnit() == DimensionUnit.PIXEL) width = scalex * width;
			}
			if(this.height != null)
			{
				height = this.height.resolve(anchorY);
				if(this.height.getUnit() == DimensionUnit.PIXEL) height = scaley * height;
			}
		}
		float shadowLeft = (sizes.length >= 3) ? sizes[2]  * ux : 0;
		float shadowTop = (sizes.length >= 4) ? sizes[3]  * ux : 0;
		float shadowRight = (sizes.length >= 5) ? sizes[4]  * ux : 0;
		float shadowBottom = (sizes.length >= 6) ? sizes[5]  * ux : 0;
		if(width < 0) width = this.lastX - left;
		if(height < 0) height = this.lastY - top;
		float right = left + width;
		float bottom = top + height;
		if(margin != null)
		{
			left -= margin.left;
			top -= margin.top;
			right += margin.right;
			bottom += margin.bottom;
		}
		int shadowColor = colors.length >= 3 ? colors[2] : 0;
		// Only a non-zero shadow colour widens the box, even though draw also needs a positive
		// extent before it paints the shadow.
		if(shadowColor != 0)
		{
			left = left - shadowLeft;
			top = top - shadowTop;
			right = right + shadowRight;
			bottom = bottom + shadowBottom;
		}
		float ox = 0, oy = 0;
		if(this.offsetX != null)
		{
			ox = this.offsetX.resolve(anchorX);
			if(this.offsetX.getUnit() == DimensionUnit.PIXEL)
			{
				ox = ox * scalex;
			}
		}
		if(this.offsetY != null)
		{
			oy = this.offsetY.resolve(anchorY);
			if(this.offsetY.getUnit() == DimensionUnit.PIXEL)
			{
				oy = oy * scaley;
			}
		}
		// Offsets are added last so the whole box, margin and shadow included, moves together.
		bounds.left = left + ox;
		bounds.top = top + oy;
		bounds.right = right + ox;
		bounds.bottom = bottom + oy;
		measured = true;
		return true;
	}
	
	@Override 
	public boolean handleAction(String action, String value) 
	{
		// Keys are matched case-insensitively; false tells the caller the key belongs to another
		// handler.
		boolean handled = true;
		if(action.equalsIgnoreCase("face"))
		{
			this.fill = new Background(value); 
		}
		else if(action.equalsIgnoreCase("margin"))
		{
			this.margin = new Margin(value);
		}
		else if(action.equalsIgnoreCase("pressedColor"))
		{
			// The current pressed colour is passed to the parser as its default value.
			this.pressedColor = ValueParser.parseIntOrColor(value, this.pressedColor);
		}
		else 
			handled = false;
		
		return handled;
	}
	
	@Override
	protected boolean applyAttribute(String key, String value)
	{
		// Keys this class handles take priority; anything handleAction rejects goes to the base
		// class.
		return this.handleAction(key, value) ? true : super.applyAttribute(key, value);
	}
	
	@Override
	public boolean isInteractive(){
		// A rectangle needs a size, from lengths or from both width and height, plus at least a
		// fill and a pen colour; draw and updateBounds return early without them.
		return (this.lengths != null && this.lengths.length >= 2 || this.width != null && this.height != null) 
				&& this.colors != null && this.colors.length >= 2;
	}
}

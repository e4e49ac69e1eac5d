/*
 * Keeps a float value between minValue and maxValue, draws it as a background image with a movable
 * block image and an optional text label, and changes it from touch. handleAction, which
 * applyAttribute also reaches, sets the images, range, step, names and block size. The slider only
 * counts as interactive once width, height, blockWidth and blockHeight are all set. draw calls
 * updateBounds until the element is measured, and draw writes blockRect, which measure reads on
 * the next DOWN to tell a grab of the block from a tap on the track. measure sets pressed, and
 * draw reads it to pick the pressed block image.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;

public class Slider extends ViewElement
{
	/**
	 * The block is drawn only when both this and pictureBlockPressed are set and report an
	 * intrinsic size.
	 */
	protected ImageSpec pictureBlock = null;
	protected ImageSpec pictureBlockPressed = null;
	/**
	 * Stretched over the full resolved width and height of the slider.
	 */
	protected ImageSpec pictureBk = null;
	protected float minValue = 0;
	protected float maxValue = 100;
	protected float value = 0;
	/**
	 * Inset at each end of the track: the block centre travels from margin to width minus margin.
	 */
	protected float picBkMargin = 0;
	/**
	 * Step that touch and draw round the value to; zero turns rounding off. Example: 47 with step
	 * 20 gives (int)(2.35 + 0.5) = 2, so 40.
	 */
	protected float scaleUnit = 20;
	/**
	 * Indexed by the integer part of value; an in-range entry replaces the numeric label.
	 */
	protected String[] scaleNames = null;
	protected String label = "";
	/**
	 * When true the value is truncated to an int after each update and formatted with %d.
	 */
	protected boolean integerValue = true;
	/**
	 * Bit flags; only bit 1, which turns on the value label, is tested here.
	 */
	protected int showMode = 1;
	
	/**
	 * Element-local coordinates, written by draw and read by measure. It stays empty until the
	 * block is first drawn, so until then every DOWN takes the track branch.
	 */
	protected RectF blockRect = new RectF();
	protected Dimension blockWidth = null;
	protected Dimension blockHeight = null;
	/**
	 * True during a drag; MOVE events only change the value while it is set.
	 */
	protected boolean pressed = false;

	
	public Slider()
	{
		type = ElementType.SLIDER;
	}
	
	// Touch events handler
	@Override
	public int measure(TouchEvent event, TouchDetector touchDetector, boolean confirmed, int offsetX, int offsetY)
	{
		try {
			// Converts the touch point into element-local coordinates, the same space draw uses
			// for blockRect.
			int x = touchDetector.getLastX() - scrollX - offsetX;
			int y = touchDetector.getLastY() - scrollY - offsetY;
			if (event == TouchEvent.DOWN) {
				// 判断按钮是否在拖动区域
				if (blockRect.contains(x, y))
				{
					pressed = true;
				}
				else {
					// A tap off the block jumps the value to the tapped spot and then sets pressed
					// so later MOVE events drag it. If the range is empty or inverted, pressed
					// stays false.
					pressed = false;
					float diff = maxValue - minValue;
					if (diff > 0)
					{
						// The track spans the width minus twice the margin, starting one margin in from
						// the left of bounds. With a margin of 10 and a width of 220, x=110 gives (110-10)/200 = 0.5.
						float rate = (x - bounds.left - picBkMargin) / (bounds.width() - picBkMargin * 2);
						if (rate < 0)
						{
							rate = 0;
						}
						else if (rate > 1)
						{
							rate = 1;
						}
						
						value = minValue + rate * diff;
						if (value < minValue)
							value = minValue;
						else if (value > maxValue)
							value = maxValue;
						if (scaleUnit != 0) 
						{
							// With integerValue the truncation below can still shift a non-integer
							// step, for example step 2.5 and value 7.5 end as 7.
							value = scaleUnit * (int)(value / scaleUnit + 0.5);
						}
						if (integerValue)
						{
							value = (int)value;
						}
						
						pressed = true;
					}
				}
				// An unconfirmed DOWN still updates state but reports 0; a confirmed one falls
				// through to return 2.
				if (!confirmed)
				{
					return 0;
				}
			}
			else if (event == TouchEvent.MOVE) {
				if (pressed)
				{
					// An unconfirmed MOVE cancels the drag and reports 2 without moving the value.
					if (!confirmed) {
						pressed = false;
						return 2;
					}
					
					float diff = maxValue - minValue;
					if (diff > 0)
					{
						float rate = (x - bounds.left - picBkMargin) / (bounds.width() - picBkMargin * 2);
						if (rate < 0)
						{
							rate = 0;
						}
						else if (rate > 1)
						{
							rate = 1;
						}
						
						value = minValue + rate * diff;
						if (value < minValue)
							value = minValue;
						else if (value > maxValue)
							value = maxValue;
						if (scaleUnit != 0) 
						{
							value = scaleUnit * (int)(value / scaleUnit + 0.5);
						}
						if (integerValue)
						{
							value = (int)value;
						}
					}
				}
				else {
					// MOVE without a drag reports 1, as UP does.
					return 1;
				}
			}
			else if (event == TouchEvent.UP) {
				pressed = false;
				return 1;
			}
			else {
				return 0;
			}
			
			// Only a confirmed DOWN and a MOVE while pressed reach this point.
			return 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public void draw(Canvas canvas, float offsetX, float offsetY, float alphaRatio, float screenRatioX, float screenRatioY,
			Paint textPaint, Paint imagePaint)
	{
		if ((!isInteractive()) || (!isVisible()))
		{
			return;
		}
		
		// Bounds are resolved lazily on the first draw; if the element is still unmeasured nothing
		// is drawn.
		if (!measured) 
		{
			updateBounds(alphaRatio, screenRatioX, screenRatioY, textPaint);
			if (!measured)
				return;
		}

		// getResolved reads the size from the last resolve in updateBounds instead of resolving
		// again.
		int realWidth = width.getResolved();
		if (width.getUnit() == DimensionUnit.PIXEL)
			realWidth = (int)(realWidth * screenRatioX);
		int realHeight = height.getResolved();
		if (height.getUnit() == DimensionUnit.PIXEL)
			realHeight = (int)(realHeight * screenRatioY);
		if (realWidth == 0 || realHeight == 0) 
			return;
		
		float dstOffsetX = 0;
		if (this.offsetX != null)
		{
			dstOffsetX = this.offsetX.resolve(anchorX);
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
				dstOffsetX *= screenRatioX;
		}
		float dstOffsetY = 0;
		if (this.offsetY != null)
		{
			dstOffsetY = this.offsetY.resolve(anchorY);
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
				dstOffsetY *= screenRatioY;
		}

		int realBlockWidth = blockWidth.resolve(anchorX);
		if (blockWidth.getUnit() == DimensionUnit.PIXEL)
			realBlockWidth = (int)(realBlockWidth * screenRatioX);
		int realBlockHeight = blockHeight.resolve(anchorY);
		if (blockHeight.getUnit() == DimensionUnit.PIXEL)
			realBlockHeight = (int)(realBlockHeight * screenRatioX);
		
		// picture background
		if (pictureBk != null && pictureBk.hasIntrinsicSize())
		{
			pictureBk.draw(canvas, (int)(offsetX + dstOffsetX), (int)(offsetY + dstOffsetY), realWidth, realHeight, 
					screenRatioX, screenRatioY, imagePaint, null);
		}
		// Local copy of the margin; the block position below is derived from it.
		float pictureBkMargin = this.picBkMargin;
		
		// picture block
		if (pictureBlock != null && pictureBlock.hasIntrinsicSize()
			&& pictureBlockPressed != null && pictureBlockPressed.hasIntrinsicSize())
		{
			float diff = maxValue - minValue; 
			if (diff > 0)
			{
				if (value < minValue)
					value = minValue;
				else if (value > maxValue)
					value = maxValue;
				if (scaleUnit != 0) 
				{
					// Here the value is rounded to the nearest step, as touch does, and the result
					// is stored back into value.
					value = scaleUnit * (int)(value / scaleUnit + 0.5);
				}
				// Clamps again because rounding can pass the maximum: with max 95 and step 20,
				// 95/20 + 0.5 = 5.25 gives 100, which is clamped to 95.
				if (value < minValue)
					value = minValue;
				else if (value > maxValue)
					value = maxValue;
				float blockWidth = realBlockWidth;
				float blockHeight = realBlockHeight;
				// Example: margin 10, width 220, range 0..100, value 50 gives dx = 10 + 0.5 * 200
				// = 110, and the block is centred on that x.
				float dx = pictureBkMargin + (value - minValue) / diff * (realWidth - pictureBkMargin * 2);
				float blockLeft = dstOffsetX + dx - realBlockWidth / 2;
				// Centres the block vertically within the slider height.
				float blockTop = dstOffsetY + (realHeight - realBlockHeight) / 2;
				// Stored without the canvas offsets, so it matches the local touch coordinates in
				// measure.
				blockRect.left = blockLeft;
				blockRect.top = blockTop;
				blockRect.right = blockRect.left + blockWidth;
				blockRect.bottom = blockRect.top + blockHeight;
				if (pressed)
				{
					pictureBlockPressed.draw(canvas, (int)(offsetX + blockLeft), (int)(offsetY + blockTop), 
							realBlockWidth, realBlockHeight, screenRatioX, screenRatioY, imagePaint, null);
				}
				else {
					pictureBlock.draw(canvas, (int)(offsetX + blockLeft), (int)(offsetY + blockTop),
							realBlockWidth, realBlockHeight, screenRatioX, screenRatioY, imagePaint, null);
				}
			}
		}
		
		// The label is placed next to blockRect, so it follows the block position of the last
		// draw.
		if ((showMode & 1) != 0)
		{
			String drawnText = null;
			drawnText = integerValue ? String.format("%d", (int)value) : String.format("%f", value);
			// Scale names
			if (scaleNames != null) 
			{
				int index = (int)value;
				if (index >= 0 && index < scaleNames.length)
				{
					drawnText = scaleNames[index]; 
				}
			}
			
			if (drawnText != null && drawnText.length() > 0)
			{
				// Configured sizes are scaled by alphaRatio; the medium style size is the default.
				float textSize = (sizes != null && sizes.length > 0) ? (sizes[0] * alphaRatio) : 
					UiStyle.textSizeFor(TextSize.MEDIUM);
				float strokeWidth = (sizes != null && sizes.length > 1) ? (sizes[1] * alphaRatio) : 0;
				float shadowWidth = (sizes != null && sizes.length > 2) ? (sizes[2] * alphaRatio) : strokeWidth;
				// 采用shadow(2)颜色和stroke的宽度，采用fill(1)的颜色
				int color = (colors != null && colors.length > 0) ? 
						colors[0] : UiStyle.defaultColor;
				int shadowColor = (colors != null && colors.length > 1) ? colors[1] : 0;
				
				if (textPaint == null)
				{
					textPaint = UiStyle.textPaint(textSize);
				}
				if (alphas != null && alphas.length > 0)
				{
					textPaint.setAlpha(alphas[0]);
				}
				textPaint.setTextSize(textSize);

				Paint.FontMetrics fm = textPaint.getFontMetrics();
				float textHeight = fm.descent - fm.ascent;
				// Half the stroke width, at least 1, is used as the shadow's down-right offset.
				float borderWidth = strokeWidth / 2;
				if (borderWidth < 1) {
					borderWidth = 1;
				}
				float dw = borderWidth;
				
				float textWidth = textPaint.measureText(drawnText);
				float textLeft = 0;
				float textTop = 0;
				// In the lower half of the range the label sits right of the block, otherwise left
				// of it. Example: range 0..100 with value 30 places it right.
				if (value < (minValue + maxValue) / 2)
				{
					textLeft = blockRect.right + 1;
				}
				else
				{
					textLeft = blockRect.left - 1 - textWidth;
				}
				// fm.ascent is negative, so subtracting it turns the centred top into a baseline.
				textTop = blockRect.top + (blockRect.height() - textHeight) / 2 - fm.ascent;
				
				textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				// The shadow is drawn first so the fill text paints over it.
				if (shadowColor != 0)
				{
					textPaint.setStrokeWidth(shadowWidth);
					textPaint.setColor(shadowColor);
					canvas.drawText(drawnText, offsetX + textLeft + dw, offsetY + textTop + dw, textPaint);
				}
				if (color != 0)
				{
					textPaint.setStrokeWidth(strokeWidth);
					textPaint.setColor(color);
					canvas.drawText(drawnText, offsetX + textLeft, offsetY + textTop, textPaint);
				}
				// Style and alpha are reset afterwards because textPaint may be the caller's
				// paint.
				textPaint.setStyle(Paint.Style.STROKE);
				textPaint.setAlpha(255);
			}
		}
	}

	/**
	 * Uses the bounds from updateBounds rather than the block rectangle.
	 */
	@Override
	public boolean hitTest(float x, float y)
	{
		return bounds.contains(x, y);
	}

	/**
	 * Resolves sizes against the anchors and scales pixel units by the screen ratios, then places
	 * bounds at the resolved offset.
	 */
	@Override
	public boolean updateBounds(float alphaRatio, float screenRatioX, float screenRatioY, Paint textPaint)
	{
		if (!isInteractive())
		{
			return false;
		}
		
		int realWidth = width.resolve(anchorX);
		if (width.getUnit() == DimensionUnit.PIXEL)
			realWidth = (int)(realWidth * screenRatioX);
		int realHeight = height.resolve(anchorY);
		if (height.getUnit() == DimensionUnit.PIXEL)
			realHeight = (int)(realHeight * screenRatioY);

		int realBlockWidth = blockWidth.resolve(anchorX);
		if (blockWidth.getUnit() == DimensionUnit.PIXEL)
			realBlockWidth = (int)(realBlockWidth * screenRatioX);
		int realBlockHeight = blockHeight.resolve(anchorY);
		if (blockHeight.getUnit() == DimensionUnit.PIXEL)
			realBlockHeight = (int)(realBlockHeight * screenRatioX);

		IntOffset refSize = new IntOffset();
		
		float realOffsetX = 0;
		if (offsetX != null)
		{
			realOffsetX = offsetX.resolve(anchorX);
			if (offsetX.getUnit() == DimensionUnit.PIXEL)
				realOffsetX *= screenRatioX;
		}
		float realOffsetY = 0;
		if (offsetY != null)
		{
			realOffsetY = offsetY.resolve(anchorY);
			if (offsetY.getUnit() == DimensionUnit.PIXEL)
				realOffsetY *= screenRatioY;
		}
		
		if (pictureBk != null)
		{
			pictureBk.measure(realWidth, realHeight, screenRatioX, screenRatioY, refSize);
		}
		if (pictureBlock != null)
		{
			// Block images are forced to stretch so they fill the block size draw passes.
			pictureBlock.mode = ScaleMode.STRETCH;
			pictureBlock.measure(realWidth, realHeight, screenRatioX, screenRatioY, refSize);
		}

		if (pictureBlockPressed != null)
		{
			pictureBlockPressed.mode = ScaleMode.STRETCH;
			pictureBlockPressed.measure(realWidth, realHeight, screenRatioX, screenRatioY, refSize);
		}

		bounds.left = 0 + realOffsetX;
		bounds.top = 0 + realOffsetY;
		bounds.right = bounds.left + realWidth;
		bounds.bottom = bounds.top + realHeight;

		measured = true;
		return true;
	}
	
	/**
	 * Returns true only for a recognised attribute name, matched case-insensitively. Numeric
	 * parses fall back to the current field value when arg cannot be read.
	 */
	@Override
	public boolean handleAction(String action, String arg)
	{
		boolean ret = false;

		if (action == null)
			return false;
		
		if (action.equalsIgnoreCase("PictureBlock"))
		{
			// Each image is measured at once with zero size and unit scale.
			pictureBlock = new ImageSpec(arg);
			IntOffset ref = new IntOffset();
			pictureBlock.measure(0, 0, 1, 1, ref);
			ret = true;
		}
		else if (action.equalsIgnoreCase("PictureBlockPressed"))
		{
			pictureBlockPressed = new ImageSpec(arg);
			IntOffset ref = new IntOffset();
			pictureBlockPressed.measure(0, 0, 1, 1, ref);
			ret = true;
		}
		else if (action.equalsIgnoreCase("PictureBk"))
		{
			pictureBk = new ImageSpec(arg);
			IntOffset ref = new IntOffset();
			pictureBk.measure(0, 0, 1, 1, ref);
			ret = true;
		}
		else if (action.equalsIgnoreCase("MinValue"))
		{
			minValue = ValueParser.parseFloat(arg, minValue);
			ret = true;
		}
		else if (action.equalsIgnoreCase("MaxValue"))
		{
			maxValue = ValueParser.parseFloat(arg, maxValue);
			ret = true;
		}
		else if (action.equalsIgnoreCase("ScaleUnit"))
		{
			scaleUnit = ValueParser.parseFloat(arg, scaleUnit);
			ret = true;
		}
		else if (action.equalsIgnoreCase("ScaleNames"))
		{
			scaleNames = TextUtils.splitByString(arg, ",");
			ret = true;
		}
		else if (action.equalsIgnoreCase("ShowMode"))
		{
			showMode = ValueParser.parseInt(arg, showMode);
			ret = true;
		}
		else if (action.equalsIgnoreCase("Value"))
		{
			// Not clamped here; draw clamps and rounds it to the range and step later.
			value = ValueParser.parseFloat(arg, value);
			if (integerValue)
			{
				value = (int)value;
			}
			ret = true;
		}
		else if (action.equalsIgnoreCase("PicBkMargin"))
		{
			picBkMargin = ValueParser.parseFloatOrPercent(arg, picBkMargin);
			ret = true;
		}
		else if (action.equalsIgnoreCase("BlockWidth"))
		{
			blockWidth = new Dimension(arg);
			ret = true;
		}
		else if (action.equalsIgnoreCase("BlockHeight"))
		{
			blockHeight = new Dimension(arg);
			ret = true;
		}

		return ret;
	}

	/**
	 * Slider attributes are tried first; other names go to the base element.
	 */
	@Override
	protected boolean applyAttribute(String name, String value)
	{
		if (handleAction(name, value))
		{
			return true;
		}

		return super.applyAttribute(name, value);
	}
	
	/**
	 * Formats value like the label but ignores scaleNames; with integerValue off, %f gives six
	 * decimals.
	 */
	@Override
	public String lookupText(String variable)
	{
		if (variable != null && variable.equalsIgnoreCase("value"))
		{
			return integerValue ? String.format("%d", (int)value) : String.format("%f", value);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Without these four dimensions, draw and updateBounds do nothing.
	 */
	@Override
	public boolean isInteractive()
	{
		return width == null || height == null || blockWidth == null || blockHeight == null ? false : true;
	}
}

/*
 * Draws one styled run of text on a caller's paint: an optional icon at the run's position, then
 * the text shifted right by the icon's width, first as a shadow pass and then as the main text.
 * The run's x and y are added to the offsets passed to draw.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import common.ui.IntOffset;

public class TextRun {

	public String text;				/*文字*/

	public float x = 0;		/*X 偏移量*/
	public float y = 0;		/*Y 偏移量*/
	public float ascent = 0;		/*文字间距*/
	public float centerOffset = 0;	/*上边距*/
	public float width = 0;
	public float height = 0;
	public TextStyle style = null;	/*文字风格*/

	public int lineIndex = 0;
	
	/**
	 * 绘制文字内容
	 * 
	 * @param canvas 要绘制到的 Canvas 对象
	 * @param paint 画笔对象
	 * @param offsetX 绘制位置 X 坐标
	 * @param offsetY 绘制位置 Y 坐标
	 */
	public void draw(Canvas canvas, Paint paint, float offsetX, float offsetY){
		// Nothing is drawn unless a canvas, a paint and a style are all present; the icon is
		// skipped as well.
		if(canvas == null || style == null || paint == null) return;
		float textX, textY;
		int iconW = 0;

		if(style.icon != null){
			IntOffset size = new IntOffset();
			// The icon is measured and drawn at its configured size and unit scale, whatever size
			// the text uses.
			style.icon.measure(style.iconWidth, style.iconHeight, 1.0f, 1.0f, size);

			textX = this.x + offsetX;
			textY = this.y + offsetY + centerOffset;
			style.icon.draw(canvas, (int)textX, (int)textY, style.iconWidth, style.iconHeight, 1.0f, 1.0f, null, null);
			// The text starts after the icon's measured width, so the icon and the text share one
			// baseline origin.
			iconW = size.offsetX;
		}

		// A null or empty text still lets the icon above be drawn.
		if(this.text != null && this.text.length() > 0){
			Typeface oldTf = null;
			// Only a style typeface is swapped in, and it is put back at the end so the shared
			// paint keeps its caller's typeface.
			if(style.typeface != null){
				oldTf = paint.getTypeface();
				paint.setTypeface(style.typeface);
			}
			// A text size of zero or below keeps whatever size the paint already had.
			if(style.textSize > 0.0f){
				paint.setTextSize(style.textSize);
			}
			paint.setTextAlign(Paint.Align.LEFT);
			textX = iconW + (this.x + offsetX);
			// drawText takes a baseline y, built here as y 10 + offsetY 100 + ascent 14 +
			// centerOffset 2 = 126 in one example.
			textY = this.y + offsetY + this.ascent + centerOffset;
			// FILL_AND_STROKE lets the stroke width thicken the glyphs; the shadow pass uses
			// shadowRadius as that width.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// A colour of zero means "not set", so fully transparent black can never be used for
			// the shadow or the text.
			if(style.shadowColor != 0){
				paint.setColor(style.shadowColor);
				paint.setStrokeWidth(style.shadowRadius);
				// The shadow is drawn first, shifted by shadowDx and shadowDy, so the main text
				// lands on top of it.
				canvas.drawText(text, style.shadowDx + textX, style.shadowDy + textY, paint);
			}
			if(style.textColor != 0){
				paint.setColor(style.textColor);
				paint.setStrokeWidth(style.strokeWidth);
				canvas.drawText(text, textX, textY, paint);
			}
			// The paint is left in STROKE style afterwards, not in the style it had on entry.
			paint.setStyle(Paint.Style.STROKE);
			
			if(style.typeface != null){
				paint.setTypeface(oldTf);
			}
		}
	}

}

/*
 * Holds one input-bar button and paints it on a canvas. The owning InputView sets the rectangle
 * and state, then calls draw. draw fills a rounded background, then paints the background image,
 * icon or label for the current state. An icon, when set, takes the place of the text label.
 * Backgrounds and the icon are built from strings by the setters, and a null or empty string
 * clears them.
 */
package cc.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import common.ui.Background;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ImageSpec;

/**
 * 输入栏上的按钮, 按正常和按下两种状态绘制.
 */
public class InputButton
{
	// 所属的视图指针.
	final InputView owner;
	/**
	 * Set by InputTextWatcher on the Send and More buttons as the edit text fills or empties.
	 */
	public boolean enabled = false;
	
	// 全局ID
	public String tag = null;
	
	// 未压按时的标签.
	public String normalText = null;
	/**
	 * Label for the PRESSED state; InputEventHandler rewrites it on the Trigger button during a
	 * drag to show send or cancel.
	 */
	public String pressedText = null;
	
	// 记录当前的状态.
	public ButtonState state = ButtonState.NORMAL;
	
	// 背景色和文本色.
	public int backgroundColor = 0xC0101010;
	public int textColor = 0xD0000000;
	/**
	 * Painted one pixel down and right under the label as a drop shadow.
	 */
	public int shadowColor = 0x80909090;
	/**
	 * A negative value means the MEDIUM size from UiStyle is used.
	 */
	public float textSize = -1f;
	
	// 圆角的X和Y
	public int cornerRadiusX = 3;
	public int cornerRadiusY = 3;
	
	// 图标
	protected ImageSpec icon = null;
	/**
	 * Drawn only in the PRESSED and NORMAL state respectively, over the filled rounded rectangle.
	 */
	protected Background pressedBackground = null;  // 两种不同的背景.
	protected Background baseBackground = null;

	// 按钮所在的矩形.
	public int x;
	/**
	 * Pixel rectangle set by the owner; draw and setIcon read it, and it is 0 by 0 until set.
	 */
	public int y;
	public int width;
	public int height;
	
	/**
	 * setIcon runs here while width and height are still 0, so its measure call sees a zero-sized
	 * box.
	 */
	public InputButton(InputView backingView, String tagName, String iconFile, String normText, String pressedText_)
	{
		owner = backingView;
		tag = tagName;
		setIcon(iconFile);
		normalText = normText;
		pressedText = pressedText_;
	}
	
	/**
	 * 绘制按钮.
	 */
	public void draw(Canvas canvas, Paint pt, Paint pt2)
	{
		// A zero color is fully transparent, so the fill is skipped.
		final boolean drawBackground = (backgroundColor != 0);
		if (pt == null)
			pt = UiStyle.defaultPaint();

		// 首先是背景.
		RectF box = new RectF(x, y, x + width + 0, y + height + 0);
		if (drawBackground)
		{
			pt.setStrokeWidth(0);
			pt.setStyle(Paint.Style.FILL);
			pt.setColor(backgroundColor);
			canvas.drawRoundRect(box, cornerRadiusX, cornerRadiusY, pt);
		}
		
		float theSize = textSize >= 0 ? textSize : UiStyle.textSizeFor(TextSize.MEDIUM);
		if (state == ButtonState.NORMAL)
		{
			if (baseBackground != null)
				baseBackground.draw(canvas, x, y, width, height, owner.bkBorder, pt2);
			if (icon != null)
			{
				IntOffset so = new IntOffset();
				// The icon is scaled to 80% and centered: a 100x60 button gets an 80x48 icon drawn
				// at x+10, y+6, and only if measure returns true.
				int newWidth = (int)(width * 0.8);
				int newHeight = (int)(height * 0.8);
				if (icon.measure(newWidth, newHeight, 1f, 1f, so))
					icon.draw(canvas, x + (width - newWidth) / 2, y + (height - newHeight) / 2, newWidth, newHeight, 
						1f, 1f, pt2, null);
			}
			else if ((normalText != null) && (normalText.length() > 0))
			{
				Paint.FontMetrics fm = pt.getFontMetrics();
				pt.setStrokeWidth(0);
				pt.setTextSize(theSize);
				pt.setTextAlign(Paint.Align.LEFT);
			
				// xx splits the spare width evenly, and yy subtracts the ascent (negative) from
				// the centered top to place the baseline.
				int textSize = (int)pt.measureText(normalText);
				int xx = x + (width - textSize) / 2;
				int yy = y + (int)((height - theSize) / 2f - fm.ascent);
				
				// The shadow copy goes first at (+1,+1), then the real text on top; the paint is
				// left in STROKE style afterwards.
				pt.setStyle(Paint.Style.FILL_AND_STROKE);  // 填充文
				pt.setColor(shadowColor);
				canvas.drawText(normalText, xx + 1, yy + 1, pt);
				pt.setColor(textColor);
				canvas.drawText(normalText, xx, yy, pt);
				pt.setStyle(Paint.Style.STROKE);
			}
		}
		else if (state == ButtonState.PRESSED)
		{
			if (pressedBackground != null)
				pressedBackground.draw(canvas, x, y, width, height, owner.bkBorder, pt2);
			if (icon != null)
			{
				IntOffset so = new IntOffset();
				// The pressed icon is drawn at full size shifted 2px down and right, unlike the
				// 80% centered normal icon.
				if (icon.measure(width, height, 1f, 1f, so))
					icon.draw(canvas, x + 2, y + 2, width, height, 
						1f, 1f, pt2, null);
			}
			else if ((pressedText != null) && (pressedText.length() > 0))
			{
				Paint.FontMetrics fm = pt.getFontMetrics();
				pt.setStrokeWidth(0);
				pt.setTextSize(theSize);
				pt.setTextAlign(Paint.Align.LEFT);
			
				int textSize = (int)pt.measureText(pressedText);
				int xx = x + (width - textSize) / 2;
				int yy = y + (int)((height - theSize) / 2f - fm.ascent);
				
				pt.setStyle(Paint.Style.FILL_AND_STROKE);  // 填充文
				pt.setColor(shadowColor);
				canvas.drawText(pressedText, xx + 1, yy + 1, pt);
				pt.setColor(textColor);
				canvas.drawText(pressedText, xx, yy, pt);
				pt.setStyle(Paint.Style.STROKE);
			}
		}
	}
	
	/**
	 * Null or empty clears the pressed background; otherwise a new Background is built from the
	 * string.
	 */
	public void setPressedBackground(String strBk)
	{
		if ((strBk == null) || (strBk.length() == 0))
			pressedBackground = null;
		else pressedBackground = new Background(strBk);
	}
	
	/**
	 * Same rule as setPressedBackground, for the NORMAL state.
	 */
	public void setBaseBackground(String strBk)
	{
		if ((strBk == null) || (strBk.length() == 0))
			baseBackground = null;
		else baseBackground = new Background(strBk);
	}
	
	/**
	 * False when either tag is null; otherwise the match ignores case, so "send" matches "Send".
	 */
	public boolean hasTag(String tagName)
	{
		return (tag != null) && (tagName != null) && tag.equalsIgnoreCase(tagName); 
	}
	
	/**
	 * Null or empty removes the icon; otherwise the ImageSpec is created and measured against the
	 * current rectangle.
	 */
	public void setIcon(String iconFile)
	{
		if ((iconFile != null) && (iconFile.length() > 0))
		{
			icon = new ImageSpec(iconFile);
			IntOffset so = new IntOffset();
			icon.measure(width, height, 1f, 1f, so);
		}
		else icon = null;
	}
}

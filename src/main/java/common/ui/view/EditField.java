/*
 * Describes an input field whose text editing lives in an attached PropertyEditText; this element
 * only measures its bounds and draws an underline with short end ticks. Text and hint changes from
 * handleAction are stored and forwarded to that view as messages. lookupText pulls the live text
 * back from the view first. When pointsIsPercent is set, the position is a fraction of the
 * element's own size. In PASSWORD mode the value lookup returns an MD5 hex digest instead of the
 * typed text.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import common.util.Md5Util;
import common.ui.Alignment;
import common.ui.Margin;
import common.ui.UiStyle;
import common.apkinfo.ValueParser;

public class EditField extends ViewElement {

	// 默认文字
	protected String text = null;
	// 提示文字
	protected String hint = null;
	// 输入模式
	protected String mode = "TEXT";
	// 是否多行输入
	protected boolean multiline = false;
	// 最大输入长度
	protected int maxLength = -1;
	// 文本编辑框
	protected PropertyEditText editView = null;

	// 文字对齐
	protected Alignment align = Alignment.LEFT;

	// 垂直文字对齐
	protected Alignment valign = Alignment.MIDDLE;

	// 边界(px)
	protected Margin margin = new Margin(0, 0, 0, 0, 0, 0);

	/**
	 * Only colors[0], the underline color, is set; a TextColor lookup needs a second entry.
	 */
	public EditField() {
		type = ElementType.EDIT;
		points = new PointF[] { new PointF(0f, 0f) };
		colors = new int[] { UiStyle.defaultStyle.border };
	}

	/**
	 * Sizes come straight from the width/height values and margin, not from bounds, so draw does
	 * not depend on updateBounds having run.
	 */
	@Override
	public void draw(Canvas canvas, float left, float top, float scale, float offsetX, float offsetY, Paint textPaint, Paint facePaint) {
		if(!isInteractive() || !isVisible())
			return;
		float fontSize = sizes[0] * scale;
		// Line width is sizes[1], or a tenth of the scaled font size when sizes[1] is negative,
		// and is then scaled again. Example: sizes {10, -1} at scale 2 gives fontSize 20, border
		// 2, then 4.
		float border = fontSize / 10;
		border = sizes[1] < 0 ? border : sizes[1];
		border *= scale;
		int color = colors[0];
		float w = 0;
		float h = 0;
		if(this.width != null) {
			w = this.width.getValue();
			if(this.width.getUnit() == DimensionUnit.PIXEL)
				w *= offsetX;
		}
		if(this.height != null) {
			h = this.height.getValue();
			if(this.height.getUnit() == DimensionUnit.PIXEL)
				h *= offsetY;
		}

		// 左上角位置
		PointF pt = points[0];
		float x = pt.x;
		float y = pt.y;
		// With pointsIsPercent the point is a fraction of the element's own size, e.g. x 0.5 and w
		// 200 give 100; otherwise it is multiplied by the scale factors.
		if(pointsIsPercent) {
			x *= w;
			y *= h;
		} else {
			x *= offsetX;
			y *= offsetY;
		}

		// 缺省画笔
		if(textPaint == null)
			textPaint = UiStyle.textPaint(-1);

		// 加上边界及两边线宽
		w += margin.getHorizontal() + border * 2;
		// Width already has the horizontal margin and two line widths added; height gets only the
		// vertical margin.
		h += margin.getVertical();
		x += left;
		y += top;

		// 位置修正
		if(this.offsetX != null) {
			float ofs = this.offsetX.getValue();
			if(this.offsetX.getUnit() == DimensionUnit.PIXEL)
				ofs *= offsetX;
			x += ofs;
		}
		if(this.offsetY != null) {
			float ofs = this.offsetY.getValue();
			if(this.offsetY.getUnit() == DimensionUnit.PIXEL)
				ofs *= offsetY;
			y += ofs;
		}

		// 绘制边线
		if(color != 0) {
			textPaint.setStrokeWidth(border);
			textPaint.setColor(color);

			// 下线
			canvas.drawLine(x + border / 2, y + h - border * 3, x + border / 2, y + h, textPaint);
			canvas.drawLine(x + border, y + h - border / 2, x + w - border, y + h - border / 2, textPaint);
			canvas.drawLine(x + w - border / 2, y + h, x + w - border / 2, y + h - border * 3, textPaint);

			// Stroke width is reset to 0 on the shared paint, while the color is left as set.
			textPaint.setStrokeWidth(0);
		}
	}

	/**
	 * The view must be a PropertyEditText, or the cast throws ClassCastException; text and hint
	 * changes reach the view only after this is called.
	 */
	public void setView(View view) {
		this.editView = (PropertyEditText)view;
	}

	/**
	 * Uses the bounds from updateBounds.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		return bounds.contains(x, y);
	}

	/**
	 * Resolves width, height and offsets against anchorX/anchorY. For WRAP_CONTENT the resolved
	 * size is replaced by the measured text width or one line height, and then margin is added,
	 * plus two line widths horizontally. Returns false without measuring when isInteractive fails.
	 */
	@Override
	public boolean updateBounds(float scale, float offsetX, float offsetY, Paint textPaint) {
		if(!isInteractive())
			return false;
		float w = 0, h = 0;
		if(this.width != null) {
			w = this.width.resolve(anchorX);
			if(this.width.getUnit() == DimensionUnit.PIXEL)
				w *= offsetX;
		}
		if(this.height != null) {
			h = this.height.resolve(anchorY);
			if(this.height.getUnit() == DimensionUnit.PIXEL)
				h *= offsetY;
		}
		float fontSize = sizes[0] * scale;
		float border = fontSize / 10;
		border = sizes[1] < 0 ? border : sizes[1];
		border *= scale;

		if((this.width != null && this.width.getUnit() == DimensionUnit.WRAP_CONTENT)
			|| (this.height != null && this.height.getUnit() == DimensionUnit.WRAP_CONTENT)) {
			// 计算文本矩形框大小
			if(textPaint == null)
				textPaint = UiStyle.textPaint(-1);
			textPaint.setTextSize(fontSize);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			float lineHeight = fm.descent - fm.ascent;
			// Null text measures as empty, so a wrapped empty field is only margin and border
			// wide.
			float tw = textPaint.measureText(text != null ? text : "");
			float th = lineHeight;
			if(this.width != null && this.width.getUnit() == DimensionUnit.WRAP_CONTENT)
				w = tw;
			if(this.height != null && this.height.getUnit() == DimensionUnit.WRAP_CONTENT)
				h = th;
		}

		// 左上角位置
		PointF pt = points[0];
		float x = pt.x;
		float y = pt.y;
		if(pointsIsPercent) {
			x *= w;
			y *= h;
		} else {
			x *= offsetX;
			y *= offsetY;
		}
		float ofsX = 0;
		float ofsY = 0;

		// 位置偏移
		if(this.offsetX != null) {
			ofsX = this.offsetX.resolve(anchorX);
			if(this.offsetX.getUnit() == DimensionUnit.PIXEL)
				ofsX *= offsetX;
		}
		if(this.offsetY != null) {
			ofsY = this.offsetY.resolve(anchorY);
			if(this.offsetY.getUnit() == DimensionUnit.PIXEL)
				ofsY *= offsetY;
		}

		// 加上控件边框
		if(this.width != null && this.width.getUnit() == DimensionUnit.WRAP_CONTENT) {
			w += border * 2 + margin.getHorizontal();
		}

		if(this.height != null && this.height.getUnit() == DimensionUnit.WRAP_CONTENT)
			h += margin.getVertical();

		//
		// 更新矩形边框
		//
		// 左上右下
		bounds.left = x + ofsX;
		bounds.top = y + ofsY;
		bounds.right = bounds.left + w;
		bounds.bottom = bounds.top + h;
		measured = true;
		return true;
	}

	/**
	 * text and value both set the text; the result is false in every case.
	 */
	@Override
	public boolean handleAction(String propertyName, String value) {
		if(propertyName != null) {
			if(propertyName.equalsIgnoreCase("text") || propertyName.equalsIgnoreCase("value")) {
				text = value;
				// 1000: 设置文字
				if(editView != null)
					editView.postMessage(1000, text);
			}
			if(propertyName.equalsIgnoreCase("hint")) {
				hint = value;
				// 1001: 设置提示文字
				if(editView != null)
					editView.postMessage(1001, hint);
			}
		}
		return false;
	}

	@Override
	protected boolean applyAttribute(String name, String value) {
		if(name == null)
			return false;
		// Every name, including the ones handled here, is also passed to the superclass, whose
		// result is returned.
		if(name.compareToIgnoreCase("text") == 0) {
			// Strings are resolved through the current theme when one is set.
			this.text = UiStyle.currentTheme != null ? UiStyle.currentTheme.resolveString(value, null) : value;
		}
		if(name.compareToIgnoreCase("hint") == 0) {
			this.hint = UiStyle.currentTheme != null ? UiStyle.currentTheme.resolveString(value, null) : value;
		}
		else if(name.compareToIgnoreCase("align") == 0) {
			this.align = UiStyle.parseAlignment(value);
		}
		else if(name.compareToIgnoreCase("valign") == 0) {
			this.valign = UiStyle.parseAlignment(value);
		}
		else if(name.equalsIgnoreCase("margin")) {
			margin.copyFrom(new Margin(value));
		}
		else if(name.equalsIgnoreCase("mode")) {
			// A null mode keeps the current one.
			if(value != null)
				mode = value;
		}
		else if(name.equalsIgnoreCase("multiline")) {
			multiline = ValueParser.parseBoolean(value, multiline);
		}
		return super.applyAttribute(name, value);
	}

	@Override
	public String lookupText(String propertyName) {
		String result = null;
		if(propertyName != null) {
			if(propertyName.equalsIgnoreCase("text")) {
				// The view's live text overwrites the stored text before it is returned.
				if(this.editView != null)
					this.text = this.editView.getText().toString();
				result = this.text;
			} else if(propertyName.equalsIgnoreCase("value")) {
				if(this.editView != null)
					this.text = this.editView.getText().toString();
				result = this.text;
				// PASSWORD mode is matched against the InputMode name ignoring case, and the
				// result is the MD5 hex of the text encoded as GBK instead of the plain text.
				if(this.mode != null && this.mode.equalsIgnoreCase(InputMode.PASSWORD.toString()))
					result = Md5Util.md5Hex(result, "GBK");
			} else if(propertyName.equalsIgnoreCase("hint")) {
				result = this.hint;
			} else if(propertyName.equalsIgnoreCase("mode")) {
				result = this.mode;
			} else if(propertyName.equalsIgnoreCase("multiline")) {
				result = String.valueOf(multiline);
			} else if(propertyName.equalsIgnoreCase("TextColor")) {
				if(colors.length >= 2)
					result = String.format("0x%08X", colors[1]);
			} else if(propertyName.equalsIgnoreCase("FontSize")) {
				if(sizes.length >= 1)
					result = String.format("%.2f", sizes[0]);
			} else if(propertyName.equalsIgnoreCase("LineSize")) {
				if(sizes.length >= 2)
					result = String.format("%.2f", sizes[1]);
			} else if(propertyName.equalsIgnoreCase("Margin")) {
				if(margin != null)
					result = margin.serialize();
			}
		}
		return result;
	}

	/**
	 * Both width and height must be set, because draw and updateBounds size the field from them.
	 */
	@Override
	public boolean isInteractive() {
		return this.sizes != null && this.sizes.length >= 2 && this.colors != null && this.colors.length >= 1
			&& this.width != null && this.height != null;
	}

	public View getView() {
		return this.editView;
	}

}

/*
 * Draws a drop-down selector as a gradient-filled box with one line of text, and keeps that text
 * in step with a selected key. Attributes flow through applyAttribute into handleAction, which
 * stores hint, items and value. A value update looks up the matching entry in items to pick the
 * display text, marks the element unmeasured and may queue the change action. updateBounds
 * computes the box with the same sizing rules draw uses, and hitTest relies on those bounds. When
 * no value is set, draw shows the hint at half opacity instead of the text.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import common.ui.Alignment;
import common.ui.Background;
import common.ui.BackgroundType;
import common.ui.Border;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.apkinfo.ActionItem;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

public class DropList extends ViewElement {

	// 提示文字
	protected String hint = null;

	// 文字对齐
	protected Alignment align = Alignment.LEFT;

	// 垂直文字对齐
	protected Alignment valign = Alignment.TOP;

	// 旋转角度
	protected float angle = 0;

	// 控件底框
	protected Background face = new Background(BackgroundType.GRADIENT1, UiStyle.textSizeFor(TextSize.NORMAL) / 4,
		UiStyle.defaultStyle.editBegin, UiStyle.defaultStyle.editBegin, UiStyle.defaultStyle.editEnd);

	// 控件边框
	protected Border border = new Border(0, UiStyle.defaultStyle.border, null);

	// 当前显示文字
	protected String text = null;

	// 当前值
	protected String value = null;

	// 候选项
	protected String items = null;

	// 内部数据
	// 原字体样式
	private String fontName = null;
	/**
	 * Bit set built by the font attribute: 1 bold, 2 italic, 4 underline; a nonzero value makes
	 * draw take its paint from UiStyle.fontPaint.
	 */
	private int fontStyle = 0;

	/**
	 * Starts with one anchor point at the origin and colors {theme text color, 0}, so the main
	 * text is drawn and the shadow pass stays off until colors[1] is set. The click action carries
	 * ownerName::elementId, which handleAction formats again on every value update.
	 */
	public DropList() {
		type = ElementType.DROPLIST;
		points = new PointF[] { new PointF(0f, 0f) };
		colors = new int[] { UiStyle.defaultStyle.text, 0 };
		onClicked = new ActionItem("", "Edit.DropList.Select",
			String.format("%s::%s", ownerName, elementId), "");
	}

	/**
	 * Recomputes size and position itself, but places the box at left/top plus bounds.left/top, so
	 * updateBounds runs first whenever the element is unmeasured. Returns early when sizes or
	 * colors are too short or the element is hidden.
	 */
	@Override
	public void draw(Canvas canvas, float left, float top, float scale, float offsetX, float offsetY, Paint textPaint, Paint facePaint) {
		if(!isInteractive() || !isVisible())
			return;
		if(!isMeasured())
			updateBounds(scale, offsetX, offsetY, textPaint);
		float fontSize = sizes[0] * scale;
		float border = sizes[1] * scale;
		// The shadow stroke width falls back to the main stroke width when sizes has no third
		// entry.
		float border1 = sizes.length >= 3 ? sizes[2] * scale : border;
		float line = sizes.length >= 4 ? sizes[3] : 1f;
		line = line < 0 ? fontSize / 10 : line;
		line *= scale;
		// colors[0] fills the main text and colors[1] the shadow; either pass is skipped when its
		// color is 0.
		int backColor = colors[0];
		int foreColor = colors[1];

		float w = -1f, h = -1f;
		// A negative w or h means no explicit size, and the defaults below are then filled in.
		if(width != null) {
			w = width.getValue();
			if(width.getUnit() == DimensionUnit.PIXEL)
				w *= offsetX;
		}
		if(height != null) {
			h = height.getValue();
			if(height.getUnit() == DimensionUnit.PIXEL)
				h *= offsetY;
		}

		// 计算文本宽度、高度及缺省宽度
		if(textPaint == null)
			textPaint = UiStyle.textPaint(-1);
		textPaint.setTextSize(fontSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float th = fm.descent - fm.ascent;
		float textOffset = th / 2;
		float tw = 0;
		// A null or empty value selects the hint, so an unset list shows its placeholder.
		boolean isInited = (this.value != null && this.value.length() > 0);
		String displayText = isInited ? text : hint;
		if(displayText != null)
			tw = textPaint.measureText(displayText);
		// The measured width is raised to at least three times the normal text size, so an empty
		// or short label still gives a usable box.
		float dw = UiStyle.textSizeFor(TextSize.NORMAL) * 3;
		tw = tw < dw ? dw : tw;

		// 计算控件宽度、高度
		if(w < 0)
			w = tw + fontSize / 2;
		// Width defaults to the text width plus half the font size; height defaults to th plus 2 *
		// th/2, which is twice the line height, e.g. th 20 gives h 40.
		if(h < 0)
			h = th + textOffset * 2;

		// 左上角位置
		PointF pt = points[0];
		float x = pt.x;
		float y = pt.y;
		// points hold multiples of the offsetX/offsetY scale factors, not pixels.
		x *= offsetX;
		y *= offsetY;

		// this.offsetX is the element's own offset dimension, unlike the offsetX parameter, which
		// is a scale factor; PIXEL offsets are multiplied by it.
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

		//
		// 开始绘制
		//
		// 控件矩形底
		if(textPaint == null || this.fontStyle != 0
			|| (this.fontName != null && this.fontName.length() > 0))
			textPaint = UiStyle.fontPaint(this.fontName, fontSize, this.fontStyle);
		textPaint.setTextSize(fontSize);
		// The box is w by h and takes the Border held in this.border, not the local stroke width
		// of the same name.
		if(face != null)
			face.draw(canvas, left + bounds.left, top + bounds.top, w, h, this.border, null);

		// 文字
		if(displayText != null) {
			// 文字阴影偏移
			float shadow = border / 2;
			// The shadow offset is half the stroke width but at least one pixel, e.g. stroke 4
			// gives 2 and stroke 1 gives 1.
			shadow = shadow < 1 ? 1 : shadow;
			float textPosX = left + x;
			// The baseline sits half a line below the top, minus the negative ascent, so at
			// default height TOP-aligned text is vertically centered between th/2 and 1.5 * th.
			float textPosY = top + textOffset + y - fm.ascent;
			float arrowOffset = fontSize / 4;
			// This quarter-font-size inset is added after alignment, so RIGHT and CENTER text are
			// shifted right by it as well.
			int arrowX = (int)arrowOffset;

			// 水平对齐
			switch(this.align) {
			case CENTER:
				textPosX += (w - tw) / 2;
				break;
			case RIGHT:
				textPosX += w - tw;
				break;
			case LEFT:
			default:
				break;
			}

			// 垂直对齐
			switch(this.valign) {
			case MIDDLE:
				textPosY += (h - th) / 2;
				break;
			case BOTTOM:
				textPosY += h - th;
				break;
			default:
				break;
			}

			textPosX += arrowX;
			textPaint.setTextAlign(Paint.Align.LEFT);

			// Rotation pivots on the element's top-left corner; save and restore bracket both text
			// passes.
			if(this.angle != 0) {
				canvas.save();
				canvas.rotate(this.angle, left + x, top + y);
			}

			// 下划线样式(4)时取消描边
			if((fontStyle & 4) != 0) {
				if(border > 0)
					border = 0;
				if(border1 > 0)
					border1 = 0;
			}

			// Alpha comes from alphas[0] when present, and the hint is drawn at half of it, e.g.
			// 255 becomes 127.
			int textAlpha = (this.alphas == null || this.alphas.length <= 0) ? 255 : this.alphas[0];
			textAlpha = isInited ? textAlpha : textAlpha / 2;

			// 绘制阴影文字(描边)
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			if(foreColor != 0) {
				textPaint.setStrokeWidth(border1);
				textPaint.setColor(foreColor);
				textPaint.setAlpha(textAlpha);
				// The shadow pass goes first so that the main text is painted over it.
				canvas.drawText(displayText, textPosX + shadow, textPosY + shadow, textPaint);
			}

			// 绘制文字
			if(backColor != 0) {
				textPaint.setStrokeWidth(border);
				textPaint.setColor(backColor);
				textPaint.setAlpha(textAlpha);
				canvas.drawText(displayText, textPosX, textPosY, textPaint);
			}
			// The shared paint is left in STROKE style with the last color; only alpha is reset to
			// 255 below.
			textPaint.setStyle(Paint.Style.STROKE);

			if(this.angle != 0)
				canvas.restore();
			textPaint.setAlpha(255);
		}
	}

	/**
	 * Compares against bounds as set by updateBounds, in the same coordinates and without the
	 * left/top offset passed to draw.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		return this.bounds.contains(x, y);
	}

	/**
	 * Mirrors the sizing in draw, except that width, height and offsets are resolved against
	 * anchorX/anchorY. Sets measured and returns true, or returns false when sizes or colors are
	 * too short.
	 */
	@Override
	public boolean updateBounds(float scale, float offsetX, float offsetY, Paint textPaint) {
		// 避免空值
		if(!isInteractive())
			return false;

		float w = -1f, h = -1f;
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

		// 文字宽度、高度
		float fontSize = sizes[0] * scale;

		// 计算文本宽度、高度及缺省宽度
		if(textPaint == null)
			textPaint = UiStyle.textPaint(-1);
		textPaint.setTextSize(fontSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float th = fm.descent - fm.ascent;
		float textOffset = th / 2;
		float tw = 0;
		boolean isInited = (this.value != null && this.value.length() > 0);
		String displayText = isInited ? text : hint;
		if(displayText != null)
			tw = textPaint.measureText(displayText);
		float dw = UiStyle.textSizeFor(TextSize.NORMAL) * 3;
		tw = tw < dw ? dw : tw;

		// 计算控件宽度、高度
		if(w < 0)
			w = tw + fontSize / 2;
		if(h < 0)
			h = th + textOffset * 2;

		// 左上角位置
		PointF pt = points[0];
		float x = pt.x;
		float y = pt.y;
		x *= offsetX;
		y *= offsetY;
		float ofsX = 0;
		float ofsY = 0;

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
	 * Returns true for hint, value and ValueRefresh; the items and text branches end with false.
	 */
	@Override
	public boolean handleAction(String propertyName, String value) {
		if(propertyName != null) {
			if(propertyName.equalsIgnoreCase("hint")) {
				hint = UiStyle.currentTheme != null ? UiStyle.currentTheme.resolveString(value, null) : value;
				return true;
			} else if(propertyName.equalsIgnoreCase("items")) {
				items = (value != null) ? value.trim() : value;
				// The target encodes the current value and items as init="...";items="..."; for
				// the select action. The text is then derived again against the new list through
				// ValueRefresh, which does not fire the change action.
				onClicked.target = String.format("init=\"%s\";items=\"%s\";", this.value, this.items);
				handleAction("ValueRefresh", this.value);
			} else if(propertyName.equalsIgnoreCase("text")) {
				// Null and empty both store an empty string.
				this.text = (value == null || value.length() == 0) ? "" : value;
			} else if(propertyName.equalsIgnoreCase("value") || propertyName.equalsIgnoreCase("ValueRefresh")) {
				// value keeps the trimmed string, while text starts as the untrimmed one and stays
				// that way when no item key matches.
				String valueText = (value == null || value.length() == 0) ? "" : value;
				this.value = valueText.trim();
				this.text = valueText;

				// 每次刷新下列表项
				this.onClicked.value = String.format("%s::%s", this.ownerName, this.elementId);
				this.onClicked.target = String.format("init=\"%s\";items=\"%s\";", this.value,
					(this.items != null ? this.items : ""));

				// 通过KEY匹配显示文本
				String[] listItems = TextUtils.splitByString(items, ";");
				String listText;
				String listKey;
				if(listItems != null) {
					for(String lstItem : listItems) {
						String[] lstValue = TextUtils.splitByString(lstItem, ",");
						if(lstValue != null && lstValue.length >= 3) {
							listText = UiStyle.currentTheme != null ? UiStyle.currentTheme.resolveString(lstValue[1], null) : lstValue[1];
							listKey = UiStyle.currentTheme != null ? UiStyle.currentTheme.resolveString(lstValue[2], null) : lstValue[2];
							listText = (listText != null) ? listText.trim() : listText;
							listKey = (listKey != null) ? listKey.trim() : listKey;
							if(this.value == null && listKey == null) {
								this.text = listText;
								break;
							}
							else if(this.value != null && this.value.equalsIgnoreCase(listKey)) {
								this.text = listText;
								break;
							}
						}
					}
				}

				// 标识要重新计算坐标
				measured = false;

				// Only an explicit value change queues onChanged, tagged with
				// ownerName::elementId; a ValueRefresh after an items update does not.
				if(propertyName.equalsIgnoreCase("value") && this.onChanged != null && this.themeCache != null) {
					this.onChanged.parentId = String.format("%s::%s", this.ownerName, this.elementId);
					this.themeCache.enqueue(viewCount, this.onChanged, 0L);
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Routes hint, value, text and items through handleAction, handles font, alignment, angle,
	 * face and border here, and passes any other name to the superclass. Every name handled here
	 * returns true.
	 */
	@Override
	protected boolean applyAttribute(String name, String value) {
		if(name == null)
			return false;
		if(name.compareToIgnoreCase("hint") == 0)
			handleAction("hint", value);
		else if(name.compareToIgnoreCase("value") == 0)
			handleAction("value", value);
		else if(name.compareToIgnoreCase("text") == 0)
			handleAction("text", value);
		else if(name.compareToIgnoreCase("items") == 0)
			handleAction("items", value);
		else if(name.compareToIgnoreCase("font") == 0) {
			String[] args = TextUtils.splitByString(value, ",");
			if(args != null && args.length >= 1) {
				int argc = args.length;
				String style = args[0];
				// The style is rebuilt from scratch, and a font value without a second field keeps
				// the previous fontName. Example: "bold underline,X" gives fontStyle 1|4 = 5 and
				// fontName X.
				this.fontStyle = 0;
				if(style != null) {
					style = style.toUpperCase();
					// 粗体
					if(style.contains("BOLD"))
						this.fontStyle |= 1;
					// 斜体
					if(style.contains("ITALIC"))
						this.fontStyle |= 2;
					// 下划线
					if(style.contains("UNDERLINE"))
						this.fontStyle |= 4;
				}
				if(argc >= 2)
					this.fontName = args[1];
			}
		}
		else if(name.compareToIgnoreCase("align") == 0) {
			this.align = UiStyle.parseAlignment(value);
		}
		else if(name.compareToIgnoreCase("valign") == 0) {
			this.valign = UiStyle.parseAlignment(value);
		}
		else if(name.compareToIgnoreCase("angle") == 0) {
			this.angle = ValueParser.parseFloat(value, this.angle);
		}
		else if(name.compareToIgnoreCase("face") == 0) {
			this.face = new Background(value);
		}
		else if(name.compareToIgnoreCase("border") == 0) {
			this.border = new Border(value);
		}
		else {
			return super.applyAttribute(name, value);
		}
		return true;
	}

	/**
	 * Reads back hint, value or text; any other name yields null.
	 */
	@Override
	public String lookupText(String propertyName) {
		String result = null;
		if(propertyName != null) {
			if(propertyName.equalsIgnoreCase("hint")) {
				result = this.hint;
			} else if(propertyName.equalsIgnoreCase("value")) {
				result = this.value;
			} else if(propertyName.equalsIgnoreCase("text")) {
				result = this.text;
			}
		}
		return result;
	}

	@Override
	public boolean isInteractive() {
		// draw and updateBounds rely on this check before reading sizes[1] and colors[1]; sizes[2]
		// and sizes[3] stay optional.
		return this.sizes != null && this.sizes.length >= 2 && this.colors != null && this.colors.length >= 2;
	}

}

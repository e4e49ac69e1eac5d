package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import common.ui.Alignment;
import common.ui.Background;
import common.ui.BackgroundType;
import common.ui.Border;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.apkinfo.ActionItem;
import common.apkinfo.DateTime;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

/**
 * Date or date-time input element that draws its stored value, or a half-transparent hint when the
 * value is empty, over a background box. Attributes and the "hint"/"value" actions set its state,
 * and updateBounds fixes the box position that draw then paints at.
 */
public class DateTimeField extends ViewElement {
	protected String hint = null;
	protected Alignment horizontalAlign = Alignment.LEFT;
	protected Alignment verticalAlign = Alignment.TOP;
	protected float angle = 0f;
	/**
	 * "Date" (any case) makes handleAction keep only the date part; any other non-null value keeps
	 * the date plus hour and minute.
	 */
	protected String dateType = "DateTime";
	/**
	 * "chinese" makes draw reformat a nonempty value with 年/月/日 markers; any other value shows the
	 * stored text unchanged.
	 */
	protected String showType = "";
	protected String value = null;
	protected Background fontFace = new Background(BackgroundType.GRADIENT1, UiStyle.textSizeFor(TextSize.NORMAL) / 4f,
			UiStyle.defaultStyle.editBegin, UiStyle.defaultStyle.editBegin, UiStyle.defaultStyle.editEnd);
	protected Border border = new Border(0f, UiStyle.defaultStyle.border, null);
	private String fontName = null;
	/**
	 * Bit flags built by the font attribute: Typeface.BOLD, Typeface.ITALIC, and 4 for underline.
	 */
	private int fontStyle = 0;

	public DateTimeField() {
		this.type = ElementType.DATE;
		this.points = new PointF[]{new PointF(0, 0)};
		this.colors = new int[]{UiStyle.defaultStyle.editText, UiStyle.defaultStyle.editTextShadow};
		// handleAction("value") rebuilds this value string, so it carries the owner and id that
		// are current when a value is set.
		this.onClicked = new ActionItem("", "Edit.Date.Select", String.format("%s::%s", this.ownerName, this.elementId), "");
	}

	@Override
	public void draw(Canvas canvas, float offsetX, float offsetY, float fontAdjust, float layoutScaleX, float layoutScaleY, Paint textPaint, Paint linePaint) {
		// isInteractive guarantees at least two sizes and two colors, which the indexing below
		// relies on.
		if (!this.isInteractive() || !this.isVisible()) {
			return;
		}

		// Bounds are computed lazily, and handleAction("value") clears measured so a new value
		// re-measures before the next draw.
		if (!this.isMeasured()) {
			this.updateBounds(fontAdjust, layoutScaleX, layoutScaleY, textPaint);
		}

		float fontSize = this.sizes[0] * fontAdjust;
		float borderThickness = this.sizes[1] * fontAdjust;
		// sizes[2] defaults to sizes[1], and a negative sizes[3] becomes a tenth of the font size
		// before scaling, e.g. font size 20 gives 2, then times fontAdjust.
		float textStrokeWidth = this.sizes.length >= 3 ? this.sizes[2] * fontAdjust : borderThickness;
		float shadowBlurRadius = this.sizes.length >= 4 ? this.sizes[3] : 1;

		int textColor = this.colors[0];
		// colors[1] is used as the shadow text color; zero skips the shadow pass.
		int shadowRadius = this.colors[1];
		if (shadowBlurRadius < 0) {
			shadowBlurRadius = fontSize / 10;
		}
		shadowBlurRadius *= fontAdjust;

		// -1 means no explicit size, and it is replaced after the text is measured. Only PIXEL
		// units are multiplied by the layout scale.
		float cw = -1f;
		if (this.width != null) {
			cw = this.width.getValue();
			if (this.width.getUnit() == DimensionUnit.PIXEL) {
				cw *= layoutScaleX;
			}
		}
		float ch = -1f;
		if (this.height != null) {
			ch = this.height.getValue();
			if (this.height.getUnit() == DimensionUnit.PIXEL) {
				ch *= layoutScaleY;
			}
		}

		if (null == textPaint) {
			textPaint = UiStyle.textPaint(-1);
		}
		textPaint.setTextSize(fontSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float textHeight = fm.descent - fm.ascent;
		float halfTextHeight = textHeight / 2;

		boolean inputValue = this.value != null && this.value.length() > 0;
		String text;
		if (inputValue) {
			text = this.value;
		} else {
			text = this.hint;
		}

		// If parsing throws, the raw value is kept. Hour and minute use %2d, so single digits are
		// space-padded, not zero-padded.
		if (inputValue && this.showType != null && this.showType.equalsIgnoreCase("chinese")) {
			try {
				DateTime dt = DateTime.fromString(this.value);
				if (dateType.equalsIgnoreCase("date")) {
					text = String.format("%d年%d月%d日", dt.year, dt.month, dt.day);
				} else {
					text = String.format("%d年%d月%d日 %2d:%2d", dt.year, dt.month, dt.day, dt.hour, dt.minute);
				}
			} catch (Exception ex) {
			}
		}
		float textWidth = text != null ? textPaint.measureText(text) : 0;
		float w = textWidth;
		// The width never drops below three normal text sizes, and the automatic width adds half
		// the font size. For example, normal size 16, font size 20 and text width 30 give w = 48
		// and cw = 58. The automatic height is twice the text height.
		float minWidth = UiStyle.textSizeFor(TextSize.NORMAL) * 3;
		if (w < minWidth) {
			w = minWidth;
		}
		if (cw < 0) {
			cw = w + fontSize / 2;
		}
		if (ch < 0) {
			ch = textHeight + halfTextHeight * 2;
		}

		PointF pt = this.points[0];
		float vx = pt.x, vy = pt.y;
		vx *= layoutScaleX;
		vy *= layoutScaleY;
		if (this.offsetX != null) {
			float dx = this.offsetX.getValue();
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL) {
				dx *= layoutScaleX;
			}
			vx += dx;
		}
		if (this.offsetY != null) {
			float dy = this.offsetY.getValue();
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL) {
				dy *= layoutScaleY;
			}
			vy += dy;
		}

		// textPaint is non-null here, so a font-specific paint is fetched only when a style flag
		// or a font name is set.
		if (null == textPaint || this.fontStyle != 0 || (null != this.fontName && this.fontName.length() > 0)) {
			textPaint = UiStyle.fontPaint(this.fontName, fontSize, this.fontStyle);
		}
		textPaint.setTextSize(fontSize);

		// The box is drawn at the measured bounds plus the caller's offsets, with the size worked
		// out above.
		if (this.fontFace != null) {
			this.fontFace.draw(canvas, offsetX + this.bounds.left, offsetY + this.bounds.top,
					cw, ch, this.border, null);
		}

		if (text != null) {
			// draw text
			float shift = borderThickness / 2;
			if (shift < 1.0f) {
				shift = 1.0f;
			}
			float x = offsetX + vx;
			// The baseline sits half a text height below the top, plus the ascent, which centers
			// one line in the default height of two text heights.
			float y = offsetY + halfTextHeight + vy - fm.ascent;
			// Alignment uses w, the width padded to the minimum, not the raw text width. LEFT and
			// any other value leave x unchanged. A quarter of the font size, truncated to an
			// integer, is then added as an inset.
			switch (this.horizontalAlign) {
				case CENTER:
					x += (cw - w) / 2;
					break;
				case RIGHT:
					x += cw - w;
					break;
			}
			switch (this.verticalAlign) {
				case MIDDLE:
					// For example, ch 80 and textHeight 20 make MIDDLE add 30 and BOTTOM add 60 to
					// the half-height top padding.
					y += (ch - textHeight) / 2;
					break;
				case BOTTOM:
					y += ch - textHeight;
					break;
			}
			x += (int) (fontSize / 4);

			textPaint.setTextAlign(Paint.Align.LEFT);
			boolean isRotate = (this.angle != 0);
			// Rotation pivots on the element's origin, and the matching restore keeps it from
			// affecting later canvas drawing.
			if (isRotate) {
				canvas.save();
				canvas.rotate(this.angle, offsetX + vx, offsetY + vy);
			}
			// underline style flag
			if ((this.fontStyle & 4) != 0) {
				// 注：绘制下划线后，清除样式
				if (borderThickness > 0.0f)
					borderThickness = 0.0f;
				if (textStrokeWidth > 0.0f)
					textStrokeWidth = 0.0f;
			}

			// Alpha comes from alphas[0], or 255 if there is none. The hint is drawn at half that,
			// e.g. 255 becomes 127.
			int a = (this.alphas != null && this.alphas.length > 0 ? this.alphas[0] : 255);
			if (!inputValue) {
				a = a / 2;
			}

			// The shadow is drawn first, so the main text paints over it.
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (shadowRadius != 0) {
				textPaint.setStrokeWidth(textStrokeWidth);
				textPaint.setColor(shadowRadius);
				textPaint.setAlpha(a);
				canvas.drawText(text, x + shift, y + shift, textPaint);
			}
			if (textColor != 0) {
				textPaint.setStrokeWidth(borderThickness);
				textPaint.setColor(textColor);
				textPaint.setAlpha(a);
				canvas.drawText(text, x, y, textPaint);
			}
			// The paint may be the caller's, so it is left in STROKE style with full alpha.
			textPaint.setStyle(Paint.Style.STROKE);
			if (isRotate) {
				canvas.restore();
			}
			textPaint.setAlpha(255);
		}
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Uses the last measured bounds, which exclude the offsets passed to draw.
		return this.bounds.contains(x, y);
	}

	@Override
	public boolean updateBounds(float fontAdjust, float layoutScaleX, float layoutScaleY, Paint textPaint) {
		if (!this.isInteractive()) {
			return false;
		}

		float cw = -1f;
		if (this.width != null) {
			// This method resolves width, height and offsets against the anchors; draw uses the
			// resolved sizes. The bounds computed here fix where the background box is drawn.
			cw = this.width.resolve(this.anchorX);
			if (this.width.getUnit() == DimensionUnit.PIXEL) {
				cw *= layoutScaleX;
			}
		}
		float ch = -1f;
		if (this.height != null) {
			ch = this.height.resolve(this.anchorY);
			if (this.height.getUnit() == DimensionUnit.PIXEL) {
				ch *= layoutScaleY;
			}
		}

		// Width is measured from the stored value or hint as is. The showType reformatting happens
		// only in draw.
		float fontSize = this.sizes[0] * fontAdjust;
		if (null == textPaint) {
			textPaint = UiStyle.textPaint(-1);
		}
		textPaint.setTextSize(fontSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float textHeight = fm.descent - fm.ascent;
		float halfTextHeight = textHeight / 2;

		String text;
		boolean inputValue = this.value != null && this.value.length() > 0;
		if (inputValue) {
			text = this.value;
		} else {
			text = this.hint;
		}

		float textWidth = text != null ? textPaint.measureText(text) : 0;
		float w = textWidth;
		float minWidth = UiStyle.textSizeFor(TextSize.NORMAL) * 3;
		if (w < minWidth) {
			w = minWidth;
		}
		if (cw < 0) {
			cw = w + fontSize / 2;
		}
		if (ch < 0) {
			ch = textHeight + halfTextHeight * 2;
		}

		PointF pt = this.points[0];
		float vx = pt.x, vy = pt.y;
		vx *= layoutScaleX;
		vy *= layoutScaleY;
		if (this.offsetX != null) {
			// Offsets here go through resolve against the anchors, while draw reads them with
			// getValue.
			float dx = this.offsetX.resolve(this.anchorX);
			if (this.offsetX.getUnit() == DimensionUnit.PIXEL) {
				dx *= layoutScaleX;
			}
			vx += dx;
		}
		if (this.offsetY != null) {
			float dy = this.offsetY.resolve(this.anchorY);
			if (this.offsetY.getUnit() == DimensionUnit.PIXEL) {
				dy *= layoutScaleY;
			}
			vy += dy;
		}

		// The bounds stay valid, and measured stays true, until a value change clears it.
		this.bounds.left = vx;
		this.bounds.top = vy;
		this.bounds.right = this.bounds.left + cw;
		this.bounds.bottom = this.bounds.top + ch;
		this.measured = true;
		return true;
	}

	@Override
	public boolean handleAction(String action, String value) {
		// Returns true for the hint and value actions. It returns false for a null or unknown
		// action.
		boolean rslt = true;
		if (action != null) {
			if (action.equalsIgnoreCase("hint")) {
				if (UiStyle.currentTheme != null) {
					// When a theme is active, the hint goes through its string resolution.
					this.hint = UiStyle.currentTheme.resolveString(value, null);
				} else {
					this.hint = value;
				}
				return rslt;
			} else if (action.equalsIgnoreCase("value")) {
				if (value != null && value.length() != 0) {
					try {
						// "now" (any case) takes the current time, and other text is parsed by
						// DateTime. If dateType is null, the input string is kept unformatted. A
						// parse failure or empty input stores an empty string, so the hint shows.
						DateTime dt = (value.equalsIgnoreCase("now") ? DateTime.now() : new DateTime(value));
						if (this.dateType != null) {
							if (this.dateType.equalsIgnoreCase("Date")) {
								value = dt.formatDateIso();
							} else {
								value = dt.formatDateHourMinute();
							}
						}
					} catch (Exception ex) {
						value = "";
					}
				} else {
					value = "";
				}

				this.value = value;
				this.onClicked.value = String.format("%s::%s", this.ownerName, this.elementId);
				// The target encodes the date type and the current value, as type="…";init="…",
				// for the selection action.
				this.onClicked.target = String.format("type=\"%s\";init=\"%s\"", this.dateType, this.value);
				this.measured = false;
				// onChanged is queued with zero delay only when both it and themeCache exist, and
				// it is tagged with this element's owner::id.
				if (this.onChanged != null && this.themeCache != null) {
					this.onChanged.parentId = String.format("%s::%s", ownerName, elementId);
					this.themeCache.enqueue(this.viewCount, onChanged, 0L);
				}
				return rslt;
			}
		}

		return false;
	}

	@Override
	protected boolean applyAttribute(String attrName, String attrValue) {
		// Every attribute, whether handled here or not, is also passed to the superclass, and its
		// result is returned.
		boolean rslt = false;
		if (attrName != null) {
			if (attrName.compareToIgnoreCase("hint") == 0) {
				this.handleAction("hint", attrValue);
			} else if (attrName.compareToIgnoreCase("value") == 0) {
				this.handleAction("value", attrValue);
			} else if (attrName.compareToIgnoreCase("DateType") == 0) {
				this.dateType = attrValue;
			} else if (attrName.compareToIgnoreCase("ShowType") == 0) {
				this.showType = attrValue;
				if (null != this.showType) {
					this.showType = this.showType.trim();
				}
			} else if (attrName.compareToIgnoreCase("font") == 0) {
				// The expected form is "STYLE[,name]", with the style matched by substring in any
				// case. For example, "bold underline,serif" gives fontStyle 1|4 = 5 and fontName
				// "serif". fontStyle is reset only when there is at least one segment.
				String[] segs = TextUtils.splitByString(attrValue, ",");
				if (null != segs) {
					int count = segs.length;
					if (count >= 1) {
						String style = segs[0];
						this.fontStyle = 0;
						if (null != style) {
							style = style.toUpperCase();
							if (style.contains("BOLD"))
								this.fontStyle |= Typeface.BOLD;
							if (style.contains("ITALIC"))
								this.fontStyle |= Typeface.ITALIC;
							// underline style flag
							if (style.contains("UNDERLINE"))
								this.fontStyle |= 4;
						}
						if (count >= 2) {
							this.fontName = segs[1];
						}
					}
				}
			} else if (attrName.compareToIgnoreCase("align") == 0) {
				this.horizontalAlign = UiStyle.parseAlignment(attrValue);
			} else if (attrName.compareToIgnoreCase("valign") == 0) {
				this.verticalAlign = UiStyle.parseAlignment(attrValue);
			} else if (attrName.compareToIgnoreCase("angle") == 0) {
				// The current angle is passed as the parser's fallback value.
				this.angle = ValueParser.parseFloat(attrValue, this.angle);
			} else if (attrName.compareToIgnoreCase("face") == 0) {
				this.fontFace = new Background(attrValue);
			} else if (attrName.compareToIgnoreCase("border") == 0) {
				this.border = new Border(attrValue);
			}

			rslt = super.applyAttribute(attrName, attrValue);
		}
		return rslt;
	}

	@Override
	public String lookupText(String idText) {
		// Only "hint" and "value" are answered. Any other id, or null, yields null.
		String rslt = null;
		if (idText != null) {
			if (idText.equalsIgnoreCase("hint")) {
				rslt = this.hint;
			} else if (idText.equalsIgnoreCase("value")) {
				rslt = this.value;
			}
		}
		return rslt;
	}

	@Override
	public boolean isInteractive() {
		// Both draw and updateBounds index sizes[0..1] and colors[0..1], so fewer entries make the
		// element inert.
		return this.sizes != null && this.sizes.length >= 2
				&& this.colors != null && this.colors.length >= 2;
	}
}

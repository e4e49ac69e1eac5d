package common.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import common.apkinfo.TextUtils;

import java.util.ArrayList;

public class TextBlock {
	/** the text to be displayed in this block */
	private String text = null;

	/** break the text into lines when displaying */
	private ArrayList lines = null;

	/** [width, height] bound of the text */
	private IntOffset bounds = new IntOffset(0, 0);

	/**
	 * Constructor
	 */
	public TextBlock() { }

	public TextBlock(String textInfo) {
		super();
		if (textInfo == null) {
			this.text = null;
		} else {
			// Turns the two-character escape backslash-n from text resources into a real newline.
			this.text = textInfo.replace("\\n", "\n");
		}
	}

	public IntOffset getBounds() {
		return this.bounds;
	}

	/**
	 * Measure this block by splitting the long string into lines.
	 * 
	 * @param pixelHint
	 *            the x bound in pixel to display this block. If the input value
	 *            is less than 0, no line split will take place.
	 * @param lineSpacing
	 *            line space between lines
	 * @param textSize
	 *            text size of displaying font
	 * @param tempPaint
	 *            a temporary paint for measuring lines
	 * 
	 * @return IntOffset.offsetX = max line width in pixels, offsetY = total
	 *         height in pixels
	 */
	public IntOffset measure(float pixelHint, float lineSpacing, float textSize, Paint tempPaint) {
		// Returns the shared bounds object, so callers see later re-measures.
		IntOffset totalSize = this.bounds;
		this.bounds.offsetX = 0;
		this.bounds.offsetY = 0;

		if (this.text != null && this.text.length() != 0) {
			Paint textPaint = tempPaint;
			if (tempPaint == null) {
				textPaint = new Paint();
			}
			textPaint.setStrokeWidth(0);
			textPaint.setTextSize(textSize);
			if (pixelHint < 0) {
				this.lines = TextUtils.splitByChar(this.text, '\n');
			} else {
				// we need to split the single long line into line array
				this.lines = new ArrayList(4);
				int length = this.text.length();
				float[] widths = new float[length];
				textPaint.getTextWidths(text, 0, length, widths);
				char[] c_text = new char[this.text.length()];
				this.text.getChars(0, this.text.length(), c_text, 0);
				int lineIndex = 0;
				float width = 0;
				for (int i = 0; i < length; i++) {
					if (c_text[i] == '\n') {
						String line = this.text.substring(lineIndex, i - lineIndex + lineIndex);
						this.lines.add(line);
						lineIndex = i + 1;
						width = 0;
					} else if (widths[i] + width >= pixelHint - textSize / 2) {
						// reach the right boundary of text area, split the line
						int pos = i - lineIndex;
						// Forces at least one character per line so a glyph wider than the hint
						// cannot loop forever.
						if (pos == 0) {
							pos = 1;
						}
						String line = this.text.substring(lineIndex, lineIndex + pos);
						this.lines.add(line);
						// The breaking character is not consumed; the loop moves on, so it is
						// counted neither in the new line's width nor in the old one.
						lineIndex += pos;
						width = 0;
					} else {
						width += widths[i];
					}
				}
				// Adds the tail after the last break; a trailing newline adds no empty line.
				if (lineIndex < length) {
					String line = this.text.substring(lineIndex, length);
					this.lines.add(line);
				}
			}

			// calculate the text size with a single/multiple lines
			if (this.lines != null) {
				Paint.FontMetrics metrics = textPaint.getFontMetrics();
				float lineHeight = metrics.descent - metrics.ascent;
				int colWidth = 0;
				int rowHeight = 0;
				int count = this.lines.size();
				for (int i = 0; i < count; i++) {
					String line = (String) lines.get(i);
					float width = textPaint.measureText(line);
					if (colWidth < width) {
						colWidth = (int) width;
					}
					// Spacing is added only between lines. Example: 3 lines of height 30 with
					// spacing 4 give 98.
					rowHeight += lineHeight;
					if (i > 0) {
						rowHeight += lineSpacing;
					}
				}

				totalSize.offsetX = colWidth;
				totalSize.offsetY = rowHeight;
			}
		}
		return totalSize;
	}

	/**
	 * Display the text with specified alignment arrangement. If it has multiple
	 * lines, they'll be concatenated together in the given order.
	 * 
	 * @param c
	 *            Canvas for drawing
	 * @param textX
	 *            left boundary of target display area
	 * @param textY
	 *            top boundary of target display area
	 * @param targetWidth
	 *            if greater than 0, the width of target display area; otherwise
	 *            equal to text width
	 * @param targetHeight
	 *            if greater than 0, the height of target display area;
	 *            otherwise equal to text height
	 * @param lineSpacing
	 *            line space between lines
	 * @param textSize
	 *            Size of text
	 * @param horizontalAlign
	 *            horizontal alignment arrangement in the target display area
	 * @param verticalAlign
	 *            vertical alignment arrangement in the target display area
	 * @param textColor
	 *            ARGB int value for the text color
	 * @param textPaint
	 *            Paint to be used
	 */
	public void draw(Canvas c, float textX, float textY, float targetWidth, float targetHeight, float lineSpacing,
	        float textSize, Alignment horizontalAlign, Alignment verticalAlign, int textColor, int edgeColor,
	        float strokeWidth, float edgeWidth, Paint textPaint) {
		// draw the text with specified font: first line
		if (this.lines != null) {
			Paint tempPaint = textPaint;
			if (textPaint == null) {
				tempPaint = UiStyle.textPaint(-1.0F);
			}
			tempPaint.setTextSize(textSize);

			int count = this.lines.size();
			if (count > 0) {
				tempPaint.setTextAlign(Paint.Align.LEFT);
				Paint.FontMetrics metrics = tempPaint.getFontMetrics();
				float lineHeight = metrics.descent - metrics.ascent;

				// re-calculate the text size
				if (this.bounds.offsetX == 0 || this.bounds.offsetY == 0) {
					// Arguments are passed in the order measure takes them:
					// (pixelHint, lineSpacing, textSize).
					this.measure(targetWidth, lineSpacing, textSize, tempPaint);
				}

				float totalWidth = (targetWidth <= 0) ? this.bounds.offsetX : targetWidth;
				float totalHeight = (targetHeight <= 0) ? this.bounds.offsetY : targetHeight;

				// apply the alignment arrangement for each line
				float offsetY = 0;
				switch (verticalAlign) {
				case TOP:
					offsetY = textY;
					break;
				case BOTTOM:
					offsetY = textY + totalHeight - this.bounds.offsetY;
					break;
				default:
					offsetY = textY + (totalHeight - this.bounds.offsetY) / 2.0f;
					break;
				}

				tempPaint.setStyle(Paint.Style.FILL_AND_STROKE);

				for (int i = 0; i < count; i++) {
					String line = (String) this.lines.get(i);
					float offsetX = 0;
					switch (horizontalAlign) {
					case LEFT:
						offsetX = textX;
						break;
					case RIGHT:
						offsetX = textX + totalWidth - (int) tempPaint.measureText(line);
						break;
					default:
						offsetX = textX + (totalWidth - (int) tempPaint.measureText(line)) / 2.0f;
						break;
					}

					// draw the edge with the specified colors
					if (edgeWidth > 0) {
						tempPaint.setStrokeWidth(edgeWidth);
						tempPaint.setColor(edgeColor);
						// The edge pass is shifted by half its width, offsetting it down-right
						// behind the text.
						c.drawText(line, offsetX + edgeWidth / 2, offsetY - metrics.ascent + edgeWidth / 2, tempPaint);
					}

					// draw the text with the specified colors
					tempPaint.setStrokeWidth(strokeWidth);
					tempPaint.setColor(textColor);
					// Subtracting ascent, which is negative, moves from the line top to the
					// baseline.
					c.drawText(line, offsetX, offsetY - metrics.ascent, tempPaint);
					offsetY += lineHeight;
					// Spacing is added only between lines, as in measure.
					if (i < count - 1) {
						offsetY += lineSpacing;
					}
				}

				// Leaves the paint in STROKE style, the style the paint factories create.
				tempPaint.setStyle(Paint.Style.STROKE);
			}
		}
	}
}

/*
 * Holds the look and placement of one map overlay marker and draws it. parse starts from the
 * constructor's defaults, which are scaled from the normal text size. It then overrides only the
 * attributes the XML element carries and projects the position to the screen when a Projection is
 * given. It also attaches the element's own text and an OnLocationChanged child as actions tagged
 * with parentId. draw takes bounds relative to its x and y: it draws the location icon over
 * bounds, the smaller icon centred across its width, and the label above its top.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.w3c.dom.Element;

import common.apkinfo.ActionItem;
import common.apkinfo.DateTime;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ImageSpec;

// ---------------------------------------------------------------------------
public class OverlayStyle {
	/**
	 * Default pin image; a "locicon" attribute replaces it.
	 */
	public ImageSpec locationIcon = new ImageSpec("res:icon_location,STRETCH");
	public ImageSpec icon = null;

	public IntOffset iconSize = new IntOffset();
	public Point iconOffset = new android.graphics.Point();

	public long itemId = 0;

	public boolean enabled = false;

	public DateTime tracker = null;

	/**
	 * When parse has a projection, this holds the fixed-point map position while position holds
	 * the screen point.
	 */
	public android.graphics.Point lastPosition = new android.graphics.Point();

	public android.graphics.Point position = new android.graphics.Point();

	public ActionItem action = null;
	public ActionItem locationChangedAction = null;

	public String label = "";
	public int textColor = UiStyle.defaultStyle.text;
	public int outlineColor = UiStyle.defaultStyle.textShadow;

	public int bgColor = 0;
	/**
	 * Diameter of the circle drawn in bgColor under the pin; 0 draws none.
	 */
	public float circleSize = 0;

	public float textSize = UiStyle.textSizeFor(TextSize.MEDIUM);
	public float labelOffset = 0;

	public IntOffset padding = new IntOffset();

	/**
	 * Set outside this class and read by draw as an offset from its x and y. Its size is the size
	 * of the location icon.
	 */
	public android.graphics.Rect bounds = new android.graphics.Rect();

	public boolean visible = true;

	public boolean highlighted = false;

	// ---------------------------------------------------------------------------
	public OverlayStyle() {
		// Example: if the normal text size is 10, padding becomes 30 by 30, the icon 20 by 20, and
		// the icon offset 0,2.
		float relativeSize = UiStyle.textSizeFor(TextSize.NORMAL);
		padding.offsetX = (int) (relativeSize * 3.0f);
		padding.offsetY = (int) (relativeSize * 3.0f);

		iconSize.offsetX = (int) (relativeSize * 2.0f);
		iconSize.offsetY = (int) (relativeSize * 2.0f);

		iconOffset.x = 0;
		iconOffset.y = (int) (relativeSize * 0.2f);
	}

	// ---------------------------------------------------------------------------
	static public OverlayStyle parse(org.w3c.dom.Element element, String parentId, Projection proj) {
		OverlayStyle result = new OverlayStyle();

		try {
			// parseLong is given 0 as its fallback, so itemId is 0 when the attribute does not
			// parse.
			result.itemId = common.apkinfo.ValueParser.parseLong(element.getAttribute("id"), 0);
			result.enabled = common.apkinfo.ValueParser.parseBooleanValue(element.getAttribute("enabled"));

			if (element.hasAttribute("position")) {
				result.parsePosition(element.getAttribute("position"));
				// Without a projection, position stays in the fixed-point map units that
				// parsePosition produced.
				if (proj != null) {
					result.lastPosition.x = result.position.x;
					result.lastPosition.y = result.position.y;
					Point screenLoc = proj.toScreen(result.lastPosition.x, result.lastPosition.y);
					result.position.x = screenLoc.x;
					result.position.y = screenLoc.y;
				}
			}

			if (element.hasAttribute("label")) {
				result.label = element.getAttribute("label");
			}

			if (element.hasAttribute("colors")) {
				// Entries are read in the order background, text, outline. Missing entries keep
				// their defaults, so two entries set only bgColor and textColor.
				String[] colorValues = common.apkinfo.TextUtils.splitByString(element.getAttribute("colors"), ",");
				if (colorValues != null) {
					int count = colorValues.length;

					if (count >= 1) {
						result.bgColor = common.apkinfo.ValueParser.parseIntOrColor(colorValues[0], result.bgColor);

						if (count >= 2) {
							result.textColor = common.apkinfo.ValueParser.parseIntOrColor(colorValues[1], result.textColor);

							if (count >= 3) {
								result.outlineColor = common.apkinfo.ValueParser.parseIntOrColor(colorValues[2], result.outlineColor);
							}
						}
					}
				}
			}

			// Entries are read as text size, label offset, then padding x and y.
			if (element.hasAttribute("sizes")) {
				String[] textSizes = common.apkinfo.TextUtils.splitByString(element.getAttribute("sizes"), ",");
				if (textSizes != null) {
					int count = textSizes.length;

					if (count >= 1) {
						result.textSize = common.apkinfo.ValueParser.parseFloatOrPercent(textSizes[0], result.textSize);
						if (count >= 2) {
							result.labelOffset = common.apkinfo.ValueParser.parseFloatOrPercent(textSizes[1], result.labelOffset);
							// Padding is read only when all four entries are present, so a list of
							// three leaves padding at its defaults.
							if (count >= 4) {
								result.padding.offsetX = (int) common.apkinfo.ValueParser.parseFloatOrPercent(textSizes[2], result.padding.offsetX);
								result.padding.offsetY = (int) common.apkinfo.ValueParser.parseFloatOrPercent(textSizes[3], result.padding.offsetY);
							}
						}
					}
				}
			}

			if (element.hasAttribute("locicon")) {
				result.locationIcon = new ImageSpec(element.getAttribute("locicon"));
			}

			if (element.hasAttribute("icon")) {
				result.icon = new ImageSpec(element.getAttribute("icon"));
			}

			if (element.hasAttribute("iconsize")) {
				String sizes = element.getAttribute("iconsize");
				String[] vals = common.apkinfo.TextUtils.splitByString(sizes, ",");
				// Both width and height are required; a single value is ignored and the
				// constructor size stays.
				if ((vals != null) && (vals.length >= 2)) {
					result.iconSize.offsetX = (int) common.apkinfo.ValueParser.parseFloatOrPercent(vals[0], result.iconSize.offsetX);
					result.iconSize.offsetY = (int) common.apkinfo.ValueParser.parseFloatOrPercent(vals[1], result.iconSize.offsetY);
				}
			}

			if (element.hasAttribute("iconoffset")) {
				String offsets = element.getAttribute("iconoffset");
				String[] vals = common.apkinfo.TextUtils.splitByString(offsets, ",");
				if ((vals != null) && (vals.length >= 2)) {
					result.iconOffset.x = (int) common.apkinfo.ValueParser.parseFloatOrPercent(vals[0], result.iconOffset.x);
					result.iconOffset.y = (int) common.apkinfo.ValueParser.parseFloatOrPercent(vals[1], result.iconOffset.y);
				}
			}

			// Only direct text is used here, so text inside child elements such as
			// OnLocationChanged does not become part of the main action.
			String ownText = directText(element);
			if (ownText != null) {
				result.action = ActionItem.parseSingle(ownText);
				if (result.action != null) {
					result.action.parentId = parentId;
				}
			}

			// optional <OnLocationChanged> child holds the action run when the location changes
			Element locationEvent = (Element) element.getElementsByTagName("OnLocationChanged").item(0);
			if (locationEvent != null) {
				result.locationChangedAction = ActionItem.parseSingle(locationEvent.getTextContent());
				if (result.locationChangedAction != null) {
					result.locationChangedAction.parentId = parentId;
				}
			}

		} catch (Exception ex) {
			// Any failure discards the whole style, so the caller gets null instead of a partly
			// filled object.
			result = null;

			ex.printStackTrace();
		}

		return result;
	}

	// ---------------------------------------------------------------------------
	private static String directText(Element element) {
		// Concatenates the text and CDATA nodes among the direct children, skipping nested
		// elements. The result is an empty string when there are none.
		StringBuilder text = new StringBuilder();
		for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ((child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) || (child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	// --------------------------------------------------------------------------------------------------------
	public void draw(Canvas canvas, int x, int y, int zoom) {
		int width = bounds.width();
		int height = bounds.height();

		if (highlighted) {
			// Example: for 40 by 40 bounds, the drawn size becomes 60 by 60 and left and top move
			// back by 15. The shift is written into bounds, so every highlighted call moves it
			// again.
			width *= 1.5f;
			height *= 1.5f;
			bounds.left -= (int) (0.25f * width);
			bounds.top -= (int) (0.25f * height);
		}

		// With empty bounds no icon is drawn, but the label below can still be.
		if ((width > 0) && (height > 0)) {
			Rect dest = new android.graphics.Rect();

			if ((locationIcon != null) && locationIcon.hasSource()) {
				int cornerX = x + bounds.left;
				int cornerY = y + bounds.top;
				// A source without an intrinsic size is measured to the target box before it is
				// drawn.
				if (locationIcon.hasIntrinsicSize()) {
					locationIcon.draw(canvas, cornerX, cornerY, width, height, 1, 1, null, dest);
				} else {
					IntOffset oldSize = new IntOffset();
					locationIcon.measure(width, height, 1, 1, oldSize);
					locationIcon.draw(canvas, cornerX, cornerY, width, height, 1, 1, null, dest);
				}
			}

			if ((icon != null) && icon.hasSource()) {
				// Example: with a width of 60 and an icon width of 20, the icon starts 20 pixels
				// in from bounds.left, plus iconOffset.x.
				int iconX = x + bounds.left + iconOffset.x + ((width - iconSize.offsetX) / 2);
				int iconY = y + bounds.top + iconOffset.y;

				if (icon.hasIntrinsicSize()) {
					icon.draw(canvas, iconX, iconY, iconSize.offsetX, iconSize.offsetY, 1, 1, null, dest);
				} else {
					IntOffset oldSize = new IntOffset();
					icon.measure(iconSize.offsetX, iconSize.offsetY, 1, 1, oldSize);
					icon.draw(canvas, iconX, iconY, iconSize.offsetX, iconSize.offsetY, 1, 1, null, dest);
				}
			}
		}

		// A textColor of 0 counts as no colour, so the label is skipped.
		if ((label != null) && (label.length() > 0) && (textColor != 0) && (textSize > 0)) {
			Paint paint = UiStyle.textPaint(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics metrics = paint.getFontMetrics();

			int textX = x + bounds.left + (width / 2);
			// Example: with textSize 20 and ascent -18, the baseline is at top-20+18-2, which is 4
			// pixels above the top of bounds.
			int textY = y + bounds.top - (int) textSize - (int) metrics.ascent - 2;
			// The outline is drawn one pixel down and right before the main text, so the text
			// paints over it as a shadow.
			if (outlineColor != 0) {
				paint.setColor(outlineColor);
				canvas.drawText(label, textX + 1, textY + 1, paint);
			}

			paint.setColor(textColor);
			canvas.drawText(label, textX, textY, paint);
		}
	}

	// ---------------------------------------------------------------------------
	public boolean parsePosition(String position) {
		// Reads "x,y" decimals: x through doubleToFixed and y through doubleToFixedInt. It returns
		// true only when both results are nonzero. Requiring index>0 rejects an empty x part. If y
		// fails to parse, x may already be overwritten.
		boolean result = false;

		try {
			if ((position != null) && (position.length() > 0)) {
				int index = position.indexOf(',');
				if (index > 0) {
					this.position.x = TileScaleGrid.doubleToFixed(common.apkinfo.ValueParser.parseDouble(position.substring(0, index)));
					this.position.y = TileScaleGrid.doubleToFixedInt(common.apkinfo.ValueParser.parseDouble(position.substring(index + 1)));
					result = (this.position.x != 0) && (this.position.y != 0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

}

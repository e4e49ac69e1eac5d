/*
 * Keeps a form loaded from XML: named values, event handlers, and ElementHolder slots, each
 * pairing a FormElement with its view. Values come from the XML, instance parameters and styles;
 * expandTokens and getValues read them back, and the view-property methods pass requests on to
 * each slot's PropertyHolder. layout measures every visible element against the form's own size
 * providers, then places each one in slot order by its layout mode. A running cursor advances
 * through flow rows, while anchored elements read the placed rects of elements found by name.
 * Fields such as freeWidth and lineHeight keep the state left by the last placed element.
 */
package cc.ui;

import android.graphics.Paint;
import android.graphics.Rect;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.ObjectPair;
import common.apkinfo.TextUtils;
import common.apkinfo.XmlTreeParser;
import common.ui.Margin;
import common.ui.view.PropertyHolder;
import common.ui.view.SizeProvider;

import java.util.ArrayList;

/**
 * A form read from its XML: values, event handlers and view slots, laid out inside maxWidth x
 * maxHeight the way common.ui.view.Page lays out its elements.
 */
public class FormLayout {
	public String name;
	// <form title=..>
	public String sourcePath = null;
	// ElementHolder, in XML order
	public ArrayList slots = new ArrayList(10);
	// ObjectPair(EventType, ActionItem)
	public ArrayList handlers = new ArrayList(10);
	// NamedValue
	public ArrayList values = new ArrayList(10);
	/**
	 * FLOW rows wrap and right or centre alignment is worked out against maxWidth; at the default
	 * 0, every flow element that finds the cursor past 0 wraps.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
	public Rect bounds = new Rect();
	/**
	 * Left, top, right and bottom pad the content area, and the offset point supplies the
	 * horizontal and vertical gaps between elements.
	 */
	public Margin padding = new Margin(0, 0, 0, 0, 0, 0);
	// space left after the last laid-out slot, and that slot's size
	public int freeWidth = 0;
	public int freeHeight = 0;
	public int lineWidth = 0;
	public int lineHeight = 0;
	public int lineOffset = 0;
	/**
	 * Built around this form and handed to every element by layout, so relative sizes resolve
	 * against this form.
	 */
	protected SizeProvider horizontalMetrics = new HorizontalMetrics(this);
	protected SizeProvider verticalMetrics = new VerticalMetrics(this);

	public FormLayout(String id) {
		this.name = id;
	}

	/** Case-insensitive event name; anything else gives EventType.Null. */
	public static EventType parseMode(String text) {
		// A null text matches no constant, because equalsIgnoreCase returns false for null, and so
		// also gives EventType.Null.
		for (EventType type : EventType.values())
			if (type.name().equalsIgnoreCase(text))
				return type;
		return EventType.Null;
	}

	/** Parses the form XML, then takes the instance parameters in name as form values. */
	public boolean loadForm(String xml, String name) {
		if (xml == null || xml.length() == 0)
			return false;
		String error = new XmlTreeParser().parse(xml, new FormXmlHandler(this), this);
		// Only an empty error string counts as success; a null error is treated as a failure as
		// well.
		if (error == null || error.length() > 0)
			return false;
		// The parameter shadows the name field; it carries instance parameters, and replace is
		// true, so they override values of the same key set by the XML.
		putValueFromText(name, true);
		return true;
	}

	public boolean isName(String id) {
		return name != null && name.equalsIgnoreCase(id);
	}

	/** Instance parameters: "key[!attr!]value[!item!]..." */
	public void putKey(String text) {
		putValueFromText(text, true);
	}

	public void putValueFromText(String text, boolean replace) {
		// With replace false, existing keys are kept, and among duplicate keys within the text the
		// first one wins; with replace true, the last one wins.
		NamedValue[] items = TextUtils.parseItems(text);
		if (items != null)
			for (NamedValue item : items)
				if (item.key != null && (replace || findValue(item.key) == null))
					addValue(item.key, item.value);
	}

	public void addValue(String id, String text) {
		// An existing key is updated in place and keeps its position in values; only a new key is
		// appended.
		NamedValue found = findValue(id);
		if (found != null)
			found.value = text;
		else
			values.add(new NamedValue(id, text));
	}

	public NamedValue findValue(String key) {
		// Linear scan that returns the first match, so later entries with an equal key stay
		// hidden.
		for (Object o : values)
			if (((NamedValue) o).matchesKey(key))
				return (NamedValue) o;
		return null;
	}

	/** The form's values, then each view's "PostbackValues" (keys "page::element"): what the form posts. */
	public NamedValue[] getValues() {
		// Copies the list, so adding view values never changes the form's own values; keys that
		// repeat across the form and its views are not merged.
		ArrayList result = new ArrayList(values);
		for (Object o : slots) {
			Object view = ((ElementHolder) o).view;
			Object posted = view instanceof PropertyHolder ? ((PropertyHolder) view).getProperty("PostbackValues") : null;
			if (posted instanceof NamedValue[])
				result.addAll(java.util.Arrays.asList((NamedValue[]) posted));
		}
		return (NamedValue[]) result.toArray(new NamedValue[result.size()]);
	}

	/** Replaces each "{#Value:key#}" with that form value; other tokens are left as they are. */
	public String expandTokens(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		int pos = 0;
		while (true) {
			// "{#Value:" is 8 characters long, hence start + 8 for the key; with k = "1",
			// "a{#Value:k#}b" expands to "a1b", and a token that has no closing "#}" ends the loop
			// and is copied unchanged.
			int start = text.indexOf("{#Value:", pos);
			int end = start < 0 ? -1 : text.indexOf("#}", start);
			if (end < 0)
				break;
			NamedValue value = findValue(text.substring(start + 8, end));
			sb.append(text, pos, start);
			if (value != null)
				sb.append(value.value != null ? value.value : "");
			else
				sb.append(text, start, end + 2);
			// Scanning resumes past the "#}", so the replaced text is never scanned again for
			// tokens.
			pos = end + 2;
		}
		sb.append(text, pos, text.length());
		return sb.toString();
	}

	public ActionItem findStyle(EventType type) {
		// Returns the first handler registered for the type, or null when there is none.
		for (Object o : handlers) {
			ObjectPair pair = (ObjectPair) o;
			if (pair.first == type)
				return (ActionItem) pair.second;
		}
		return null;
	}

	public FormElement findBox(String id) {
		for (Object o : slots) {
			FormElement element = ((ElementHolder) o).element;
			if (element.matchesName(id))
				return element;
		}
		return null;
	}

	/**
	 * "view::property" asks that view; a bare property name asks each view in turn and gives the
	 * first answer.
	 */
	public String getViewValue(String id) {
		if (id == null)
			return null;
		String viewName = null;
		String property = id;
		// Splits at the first "::", so "a::b::c" asks view "a" for the property "b::c".
		int pos = id.indexOf("::");
		if (pos >= 0) {
			viewName = id.substring(0, pos);
			property = id.substring(pos + 2);
		}
		for (Object o : slots) {
			ElementHolder holder = (ElementHolder) o;
			// Several slots may share a name; each of them is asked in order until one gives a
			// non-null value.
			if (viewName != null && !holder.element.matchesName(viewName))
				continue;
			if (holder.view instanceof PropertyHolder) {
				Object value = ((PropertyHolder) holder.view).getProperty(property);
				if (value != null)
					return value.toString();
			}
		}
		return null;
	}

	/**
	 * "view::key" hands the view a "ControlValue" of (key, value); a key that names no view (e.g.
	 * "#action#view.set.page", which the page's id places) goes to each view in turn.
	 */
	public boolean setControlValue(String id, String value) {
		if (id == null)
			return false;
		int pos = id.indexOf("::");
		if (pos < 0) {
			// The compound |= always evaluates its right side, so every view receives the value
			// even after one has accepted it.
			boolean solved = false;
			for (Object o : slots)
				if (((ElementHolder) o).view instanceof PropertyHolder)
					solved |= ((PropertyHolder) ((ElementHolder) o).view).setProperty("ControlValue", new NamedValue(id, value));
			return solved;
		}
		ElementHolder holder = findHolder(id.substring(0, pos));
		if (holder == null || !(holder.view instanceof PropertyHolder))
			return false;
		// Only the first slot with that name is given the value, unlike the bare-key path above.
		return ((PropertyHolder) holder.view).setProperty("ControlValue", new NamedValue(id.substring(pos + 2), value));
	}

	protected ElementHolder findHolder(String id) {
		for (Object o : slots)
			if (((ElementHolder) o).element.matchesName(id))
				return (ElementHolder) o;
		return null;
	}

	/** "key=value;..." styles become form values; the offset is returned unchanged. */
	public int applyStyles(String styles, int offset) {
		String[] pairs = TextUtils.splitByString(styles, ";");
		if (pairs != null)
			for (String pair : pairs) {
				int pos = pair.indexOf('=');
				// Entries with no '=' or with it at position 0 are skipped; the key is trimmed but
				// the value is kept as written.
				if (pos > 0)
					addValue(pair.substring(0, pos).trim(), pair.substring(pos + 1));
			}
		return offset;
	}

	/**
	 * Places every visible slot by its layout mode (Page.layout's rules); the offset goes to
	 * paddingLeft/paddingTop and bounds becomes the union of the placed rects.
	 */
	public void layout(Paint textPaint) {
		// l and t form the flow cursor; maxT is the tallest height in the current row, including
		// the element being placed.
		int l = padding.left, t = padding.top, maxT = 0;
		int minL = 0, minT = 0, maxR = 0, maxB = 0;
		final int gapX = padding.offset.pointX, gapY = padding.offset.pointY;
		boolean first = true;
		final Rect anchorRect = new Rect();
		for (Object o : slots) {
			FormElement e = ((ElementHolder) o).element;
			// The providers are assigned before the first measure pass, so every element resolves
			// its size against this form even if it was never laid out.
			e.widthProvider = horizontalMetrics;
			e.heightProvider = verticalMetrics;
			if (e.visible)
				e.measure(e.paddingLeft, e.paddingTop, textPaint);
		}
		for (Object o : slots) {
			FormElement e = ((ElementHolder) o).element;
			if (!e.visible)
				continue;
			// Elements with relative sizes are measured once more just before placement, after
			// every visible element has had its first measure.
			if ((e.widthSpec != null && e.widthSpec.isRelative()) || (e.heightSpec != null && e.heightSpec.isRelative()))
				e.measure(e.paddingLeft, e.paddingTop, textPaint);
			int width = e.bounds.width(), height = e.bounds.height();
			// The row height as it stood before this element; a wrap moves the element down by it.
			final int rowHeight = maxT;
			if (maxT < height)
				maxT = height;
			lineWidth = width;
			lineHeight = height;
			switch (e.layoutMode) {
			case ABSOLUTE:
				e.paddingLeft = 0;
				e.paddingTop = 0;
				break;
			case FLOW:
			case FLOW_LEFT:
			case FLOW_CENTER:
			case FLOW_RIGHT:
			case FLOW_TOP:
			case FLOW_MIDDLE:
			case FLOW_BOTTOM:
				// The first element of a row never wraps while the cursor is still 0; with
				// maxWidth 300, padding.right 10, l 250 and width 60, the total is 320 > 300, so
				// the element wraps and the alignment code below is skipped.
				if (l > 0 && l + width + padding.right > maxWidth) {
					e.paddingLeft = padding.left;
					e.paddingTop = rowHeight + gapY + t;
					maxT = height;
					break;
				}
				e.paddingLeft = l;
				e.paddingTop = t;
				// With maxWidth 200, l 20, width 60 and padding.right 0, FLOW_CENTER puts the
				// element at 20 + (200 - 20 - 60) / 2 = 80; FLOW_MIDDLE and FLOW_BOTTOM use maxT,
				// which already includes this element.
				if (e.layoutMode == common.ui.view.LayoutPosition.FLOW_RIGHT)
					e.paddingLeft = maxWidth - width - padding.right;
				else if (e.layoutMode == common.ui.view.LayoutPosition.FLOW_CENTER)
					e.paddingLeft = l + (maxWidth - l - width - padding.right) / 2;
				else if (e.layoutMode == common.ui.view.LayoutPosition.FLOW_MIDDLE)
					e.paddingTop = t + (maxT - height) / 2;
				else if (e.layoutMode == common.ui.view.LayoutPosition.FLOW_BOTTOM)
					e.paddingTop = t + maxT - height;
				break;
			case TO_LEFT_TOP:
			case TO_LEFT_MIDDLE:
			case TO_LEFT_BOTTOM:
			case TO_RIGHT_TOP:
			case TO_RIGHT_MIDDLE:
			case TO_RIGHT_BOTTOM:
			case ABOVE_LEFT:
			case ABOVE_CENTER:
			case ABOVE_RIGHT:
			case BELOW_LEFT:
			case BELOW_CENTER:
			case BELOW_RIGHT: {
				FormElement anchor = e.format != null ? findBox(e.format) : null;
				// With no anchor found, the element keeps the paddings it already had, either from
				// an earlier layout or from construction.
				if (anchor == null)
					break;
				anchorRect.set(anchor.bounds);
				// The anchor's placed rect is read from its current paddings, so an anchor later
				// in slot order is read at the place it had before this pass.
				anchorRect.offset(anchor.paddingLeft, anchor.paddingTop);
				switch (e.layoutMode) {
				case TO_LEFT_TOP: e.paddingLeft = anchorRect.left - width - gapX; e.paddingTop = anchorRect.top; break;
				case TO_LEFT_MIDDLE: e.paddingLeft = anchorRect.left - width - gapX; e.paddingTop = anchorRect.top + (anchorRect.height() - height) / 2; break;
				case TO_LEFT_BOTTOM: e.paddingLeft = anchorRect.left - width - gapX; e.paddingTop = anchorRect.bottom - height; break;
				case TO_RIGHT_TOP: e.paddingLeft = anchorRect.right + gapX; e.paddingTop = anchorRect.top; break;
				case TO_RIGHT_MIDDLE: e.paddingLeft = anchorRect.right + gapX; e.paddingTop = anchorRect.top + (anchorRect.height() - height) / 2; break;
				case TO_RIGHT_BOTTOM: e.paddingLeft = anchorRect.right + gapX; e.paddingTop = anchorRect.bottom - height; break;
				case ABOVE_LEFT: e.paddingLeft = anchorRect.left; e.paddingTop = anchorRect.top - height - gapY; break;
				case ABOVE_CENTER: e.paddingLeft = anchorRect.left + (anchorRect.width() - width) / 2; e.paddingTop = anchorRect.top - height - gapY; break;
				case ABOVE_RIGHT: e.paddingLeft = anchorRect.right - width; e.paddingTop = anchorRect.top - height - gapY; break;
				case BELOW_LEFT: e.paddingLeft = anchorRect.left; e.paddingTop = anchorRect.bottom + gapY; break;
				case BELOW_CENTER: e.paddingLeft = anchorRect.left + (anchorRect.width() - width) / 2; e.paddingTop = anchorRect.bottom + gapY; break;
				// This branch covers BELOW_RIGHT.
				default: e.paddingLeft = anchorRect.right - width; e.paddingTop = anchorRect.bottom + gapY; break;
				}
				break;
			}
			default: {
				FormElement anchor = e.format != null ? findBox(e.format) : null;
				if (anchor != null) {
					anchorRect.set(anchor.bounds);
					anchorRect.offset(anchor.paddingLeft, anchor.paddingTop);
					// Shrinking the anchor by the gaps keeps aligned elements that far inside its
					// edges.
					anchorRect.inset(gapX, gapY);
				} else if (e.format == null) {
					// A format that names no element leaves anchorRect as the previous anchored
					// element set it, or empty if no element has set it yet.
					anchorRect.set(padding.left, padding.top, maxWidth - padding.right, maxHeight - padding.bottom);
				}
				// left and top measure from the anchor's left and top, centre and right/bottom
				// from its middle and far edge
				switch (e.layoutMode) {
				case LEFT_TOP: case LEFT_MIDDLE: case LEFT_BOTTOM: e.paddingLeft = anchorRect.left; break;
				case CENTER_TOP: case CENTER_MIDDLE: case CENTER_BOTTOM: e.paddingLeft = anchorRect.left + (anchorRect.width() - width) / 2; break;
				default: e.paddingLeft = anchorRect.right - width; break;
				}
				switch (e.layoutMode) {
				case LEFT_TOP: case CENTER_TOP: case RIGHT_TOP: e.paddingTop = anchorRect.top; break;
				case LEFT_MIDDLE: case CENTER_MIDDLE: case RIGHT_MIDDLE: e.paddingTop = anchorRect.top + (anchorRect.height() - height) / 2; break;
				default: e.paddingTop = anchorRect.bottom - height; break;
				}
				break;
			}
			}
			// The cursor moves past this element plus the horizontal gap; t becomes this element's
			// top, which is how a wrapped element starts the next row.
			l = e.paddingLeft + e.bounds.left + width + gapX;
			t = e.paddingTop + e.bounds.top;
			freeWidth = maxWidth - l - padding.right;
			freeHeight = maxHeight - t - gapY - height - padding.bottom;
			// The placed rect is added into the running union; the first visible element sets it
			// outright.
			int left = e.bounds.left + e.paddingLeft, top = e.bounds.top + e.paddingTop;
			if (first || minL > left) minL = left;
			if (first || minT > top) minT = top;
			if (first || maxR < left + width) maxR = left + width;
			if (first || maxB < top + height) maxB = top + height;
			first = false;
		}
		// Only right and bottom get padding added; with no visible slot the result is (0, 0,
		// padding.right, padding.bottom).
		bounds.set(minL, minT, maxR + padding.right, maxB + padding.bottom);
	}
}

/*
 * Builds a page from a text definition, places its elements on a layout area and paints them onto
 * a canvas. parsePages splits several definitions apart, and load turns one into elements plus
 * page settings taken from a KEYWORDS entity. The first draw runs layout, which measures elements
 * and writes their positions into each element's scroll offsets; draw and findElementAt then read
 * those offsets. Layout also leaves per-element state (last size, remaining right and bottom
 * space) that the HorizontalMetrics and VerticalMetrics providers hand to elements when they size
 * themselves relative to the page.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Margin;
import common.ui.UiStyle;

/**
 *	Page - a list of view elements parsed from a text definition, laid out and drawn on a canvas.
 */
public class Page {
	/**
	 * Elements in definition order. Layout places them in this order, draw paints them in it, and
	 * findElementAt scans it backwards; null until load finds entities.
	 */
	protected ViewElement[] elements= null;
	protected ViewElement focusedElement= null; // the focused part of page (ideally only one)
	protected ViewElement selectedElement= null; // the selected part of page (ideally only one)
	protected String pageType= "";
	protected String pageId= "";
	/**
	 * Read from the LifeTime keyword; stays -1 when none is given.
	 */
	protected long lifeTime= -1;
	protected boolean visible= true; // initial value
	// layout area size
	protected int width= 0;
	protected int height= 0;
	/**
	 * Left and top set where placement starts, right and bottom trim the area and are added to the
	 * computed bounds; its offset point gives the horizontal and vertical gap between elements.
	 */
	protected Margin padding= new Margin(0,0,0,0,0,0);
	// internal states
	protected int lastWidth= 0; // last layout item size
	protected int lastHeight= 0; // last layout item size
	protected int rightMargin= 0; // space left to the right of the last laid-out element
	protected int bottomMargin= 0;// space left below the last laid-out element

	/**
	 * Set by each draw call and subtracted in isInside, so hit tests on the page follow where it
	 * was last painted.
	 */
	protected int offsetX= 0; // last drawing offset
	protected int offsetY= 0; // last drawing offset
	/**
	 * Compared with the draw offset to grow the area in which elements are painted, see draw.
	 */
	protected int anchorX= 0;
	protected int anchorY= 0;
	/**
	 * ARGB color filled behind the selected element when it shows a pressed state.
	 */
	protected int selectionColor= 0xa0ff9000;
	protected int focusColor= UiStyle.defaultStyle.focusBox;
	protected float strokeWidth= UiStyle.smallGap;
	protected Rect bounds= new Rect();
	/**
	 * Set once layout finishes; draw lays the page out only while this is false.
	 */
	protected boolean laidOut= false;
	protected ActionItem gotFocusActions= null;
	protected ActionItem lostFocusActions= null;
	protected String value= null;
	protected Object tag= null;

	public Page() {
	}
	public Page(final String resId, final String sz) {
		load(resId, sz);
	}
	/**
	 * Splits on the [!page!] marker, skips empty pieces and builds one Page from each remaining
	 * piece with the same resId; returns null, not an empty array, when no piece is left.
	 */
	public static Page[] parsePages(final String resId, final String sz) {
		Page[] items= null;
		// unnested page list separated by "[!page!]"
		final ArrayList<Page> list= new ArrayList<Page>(5);
		// split unnested page text
		final String[] defs= TextUtils.splitByString(sz, "[!page!]");
		if (defs != null)
			for (final String def : defs)
				if (def != null && def.length() != 0)
					list.add(new Page(resId, def));
		// add to array
		final int c= list.size();
		if (c > 0) {
			items= new Page[c];
			for (int i= 0; i < c; i++)
				items[i]= list.get(i);
		}
		return items;
	}
	// smallest interactive, visible element at (x, y), preferring elements with an action for the event
	public ViewElement findElementAt(final TouchEvent evt, final int x, final int y) {
		ViewElement element, res= null;
		ActionItem a, ra= null; // responsive action
		int size, rsize= 0; // area
		if (elements != null) {
			// Scans from the last element to the first, keeping the first hit unless a later
			// candidate beats it, so on equal terms the element later in the list wins.
			for (int i= elements.length-1; i >= 0; i--) {
				element= elements[i];
				if (!element.isInteractive())
					continue;
				if (!element.isVisible())
					continue;
				// Subtracting the scroll offsets set by layout maps the point onto the element's
				// unpositioned bounds, so x and y are in page layout coordinates, without the draw
				// offset.
				if (element.hitTest(x-element.scrollX, y-element.scrollY)) {
					switch (evt) {
					case CLICK: a= element.onClicked; break;
					case LONGPRESSED: a= element.onLongPressed; break;
					default: a= null; break;
					}
					// Area truncated to int, used to prefer the smaller of two overlapping
					// targets.
					size= (int)(element.bounds.width() * element.bounds.height());
					// The first hit is always kept. A later hit replaces it only if it has an
					// action for this event and the current one has none, or both have actions and
					// it is smaller; e.g. a 100x40 button with onClicked over a 300x200 panel with
					// one is chosen for CLICK, but an actionless button never displaces an
					// actionable panel.
					if (res == null) {
						ra= a;
						rsize= size;
						res= element;
					}
					else if ((size < rsize && a != null && ra != null) ||
							(ra == null && a != null)) {
						ra= a;
						rsize= size;
						res= element;
					}
				}
			}
		}
		return res;
	}
	/**
	 * Returns the first element in list order whose matchesId accepts target, or null; with
	 * duplicate ids the later ones are never found.
	 */
	public ViewElement findElement(final String target) {
		if (elements != null)
			for (final ViewElement element : elements)
				if (element.matchesId(target))
					return element;
		return null;
	}
	public Object getValue() {
		return this.value;
	}
	/**
	 * Does not clear laidOut, so an already laid-out page keeps its old positions until layout is
	 * called again.
	 */
	public void setWidth(final int newWidth) {
		this.width= newWidth;
	}
	public void setHeight(final int newHeight) {
		this.height= newHeight;
	}
	public void draw(final Canvas canvas, final int x, final int y, final float minZoom, final float maxZoom,
			final Paint textPaint, final Paint gfxPaint)
	{
		int c, t;
		ViewElement element;
		boolean bLayout;
		// Lays the page out on first use, then paints each interactive, visible element in list
		// order at its layout position shifted by (x, y); any exception is printed and ends the
		// draw.
		try {
			bLayout= laidOut;
			this.offsetX= x;
			this.offsetY= y;
			if (!bLayout)
				layout(minZoom, maxZoom, textPaint);
			// Midpoint of the zoom range, e.g. 0.5 and 1.5 give 1.0; layout uses the same value.
			final float iconZoom= (minZoom + maxZoom) /2.0f;
			if (laidOut && elements != null) {
				// Visible area starts at the canvas origin and extends by the page size plus the
				// distance between anchor and draw offset; e.g. anchorX 0, offsetX -50 and width
				// 300 give 350 wide. Elements whose drawn rect misses it are skipped.
				c= Math.abs(this.anchorX - this.offsetX) + this.width;
				t= Math.abs(this.anchorY - this.offsetY) + this.height;
				final Rect page= new Rect(0, 0, c, t);
				final Rect draw= new Rect();
				for (final ViewElement ve2 : elements) {
					element= ve2;
					if (!element.isInteractive())
						continue;
					if (!element.isVisible())
						continue;
					// Enabled elements not measured yet are measured here and skipped if that
					// fails; disabled unmeasured ones go on with their current bounds.
					if (element.isEnabled() && !element.isMeasured()) {
						element.updateBounds(iconZoom, minZoom, maxZoom, textPaint);
						if (!element.isMeasured())
							continue;
					}
					if (!element.inScaleRange(minZoom, maxZoom))
						continue;
					// Screen position is the laid-out scroll offset plus the page offset; draw
					// holds the rect used for culling and highlights.
					c= x+element.scrollX; // scroll
					t= y+element.scrollY; // scroll
					draw.left= (int)element.bounds.left + c;
					draw.top= (int)element.bounds.top + t;
					draw.right= draw.left + (int)element.bounds.width();
					draw.bottom= draw.top + (int)element.bounds.height();
					if (Rect.intersects(page, draw)) {
						// draw focused and/or selected view and border
						if (selectedElement != null && element == selectedElement && element.showPressed) {
							gfxPaint.setColor(this.selectionColor);
							canvas.drawRect(draw, gfxPaint);
						}
						element.draw(canvas, c, t, iconZoom, minZoom, maxZoom, textPaint, gfxPaint);
						if (focusedElement != null && element == focusedElement && element.showFocus) {
							// The focus frame is stroked with textPaint, so its color and stroke
							// width remain set on that paint after this call.
							textPaint.setColor(this.focusColor);
							textPaint.setStrokeWidth(this.strokeWidth);
							canvas.drawRect(draw, textPaint);
						}
					}
				}
			}
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
	public void setPadding(final Margin newPadding) {
		this.padding.copyFrom(newPadding);
	}
	public void setFocusedElement(final ViewElement element) {
		// Focus is shown through the element's selected flag: the previous holder is deselected
		// and the new one selected; null just clears it.
		if (this.focusedElement != null)
			this.focusedElement.setSelected(false);
		this.focusedElement= element;
		if (this.focusedElement != null)
			this.focusedElement.setSelected(true);
		return ;
	}
	public void setSelectedElement(final ViewElement element) {
		// Only records the element; no flag on it changes, and draw uses it for the pressed fill.
		this.selectedElement= element;
		return ;
	}
	// load: parses the entities of a page; the KEYWORDS entity holds the page settings.
	public void load(final String resId, final String sz) {
		ElementType type;
		String value, pt= "", pi= "";
		long lifeTime= -1;
		ViewElement element;
		ArrayList<ViewElement> temp= null;
		// split into entities
		final String[] layouts= TextUtils.splitByString(sz, "[!entity!]");
		if (layouts != null) {
			final String parent= resId != null ? resId : "";
			temp= new ArrayList<ViewElement>(layouts.length);
			for (final String layout : layouts) {
				// Id prefix is resId::PageId using the PageId seen so far, so elements before the
				// KEYWORDS entity get an empty page id part; e.g. resId main and PageId home give
				// main::home.
				element= ViewElement.parse(String.format("%s::%s", parent, pi), layout);
				if (element == null)
					continue;
				type= element.type;
				// Settings entities do not become elements; if several appear, later values
				// overwrite earlier ones.
				if (type == ElementType.KEYWORDS) {
					final KeywordsElement sb= (KeywordsElement)element;
					if (sb.keywords != null)
						for (final NamedValue nv : sb.keywords) {
							value= nv.value;
							if (nv.matchesKey("PageType"))
								pt= value;
							else if (nv.matchesKey("PageId"))
								pi= value;
							else if (nv.matchesKey("LifeTime"))
								lifeTime= ValueParser.parseLong(nv.value, lifeTime);
							else if (nv.matchesKey("GotFocusActions"))
								this.gotFocusActions= ActionItem.parseSingle(nv.value);
							else if (nv.matchesKey("LostFocusActions"))
								this.lostFocusActions= ActionItem.parseSingle(nv.value);
							else if (nv.matchesKey("Value"))
								this.value= nv.value;
						}
				}
				else {
					// Every element gets the page's width and height providers, so relative sizes
					// resolve against this page during updateBounds.
					element.anchorX= this.horizontalMetrics;
					element.anchorY= this.verticalMetrics;
					temp.add(element);
				}
			}
		}
		// Replaces all earlier content: with no entities, elements ends null and page type and id
		// become empty strings.
		this.elements= null;
		this.pageType= pt;
		this.pageId= pi;
		this.lifeTime= lifeTime;
		if (temp != null) {
			final int c= temp.size();
			this.elements= new ViewElement[c];
			for (int i= 0; i < c; i++)
				this.elements[i]= temp.get(i);
		}
	}
	// layout: positions all interactive, visible elements by their layout mode and computes the page bounds.
	public boolean layout(final float minZoom, final float maxZoom, Paint textPaint) {
		boolean res= false;
		int width= 0, height= 0, // size of the current element
			maxT= 0, minL= -1, minT= -1, maxR= -1, maxB= -1, // line height and bounds of all elements
			l= 0, t= 0;
		float z;
		ViewElement element;
		final ViewElement[] layout= this.elements;
		boolean bFirst= true;
		// Exceptions are printed and swallowed; laidOut then stays false, so the next draw tries
		// again.
		try {
		if (layout != null) {
			// Local copies of the area; the method's own width and height shadow the fields and
			// hold the current element's size.
			final int maxWidth= this.width, maxHeight= this.height;
			if (textPaint == null)
				textPaint= UiStyle.defaultPaint();
			z= (minZoom + maxZoom) / 2.0f;
			// Placement cursor starts at the top-left padding corner.
			l= this.padding.left;
			t= this.padding.top;
			// element spacing
			final int gapX= this.padding.offset.pointX;
			final int gapY= this.padding.offset.pointY;
			// first: measure all elements
			for (final ViewElement element2 : layout) {
				element= element2;
				if (!element.isInteractive())
					continue;
				if (!element.isVisible())
					continue;
				element.updateBounds(z, minZoom, maxZoom, textPaint);
			}
			final Rect anchorRecct= new Rect();
			for (final ViewElement element2 : layout) {
				element= element2;
				if (!element.isInteractive())
					continue;
				if (!element.isVisible())
					continue;
				boolean bUpdate= false;
				// re-measure elements with a dynamic width or height
				if (element.width != null) {
					if (element.width.isRelative()) {
						bUpdate= true;
					}
				}
				if (element.height != null)
					if (element.height.isRelative()) {
						bUpdate= true;
					}
				if (bUpdate)
					element.updateBounds(z, minZoom, maxZoom, textPaint);
				width= (int)element.bounds.width();
				height= (int)element.bounds.height();
				// Height of the current line before this element, used as the step down when this
				// element wraps.
				final int lineHeight= maxT;
				if (maxT < height)
					maxT= height;
				this.lastWidth= width;
				this.lastHeight= height;
				switch (element.layoutMode) {
				case ABSOLUTE:
					// Absolute elements stay at their own bounds with no offset.
					element.scrollX= 0;
					element.scrollY= 0;
					break;
				case FLOW:
				case FLOW_LEFT:
				case FLOW_CENTER:
				case FLOW_RIGHT:
				case FLOW_TOP:
				case FLOW_MIDDLE:
				case FLOW_BOTTOM:
					// Wraps when the element would cross the right padding, unless the cursor is
					// at 0; e.g. maxWidth 300, right padding 10, l 220 and width 100 give 330 >
					// 300, so it moves to the left padding one line height plus gapY below t.
					if (l > 0 && l + width + this.padding.right > maxWidth) {
						// overflowed: start a new line
						element.scrollX= this.padding.left;
						element.scrollY= lineHeight + gapY + t;
						// New line starts with this element's height.
						maxT= height;
						break;
					}
					switch (element.layoutMode) {
					case FLOW_LEFT:
						element.scrollX= l;
						element.scrollY= t;
						break;
					case FLOW_RIGHT:
						element.scrollX= maxWidth - width - this.padding.right;
						element.scrollY= t;
						break;
					case FLOW_CENTER:
						// Centers in the space left on the line; e.g. l 20, maxWidth 300, width
						// 100 and right padding 10 put it at 20 + 170/2 = 105.
						element.scrollX= l + (maxWidth - l - width - this.padding.right) / 2;
						element.scrollY= t;
						break;
					case FLOW_TOP:
						element.scrollX= l;
						element.scrollY= t;
						break;
					case FLOW_MIDDLE:
						element.scrollX= l;
						// Aligns against the tallest height on the line so far, including this
						// element; earlier elements on the line are not moved.
						element.scrollY= t + (maxT - height) / 2;
						break;
					case FLOW_BOTTOM:
						element.scrollX= l;
						element.scrollY= t + maxT - height;
						break;
					default:
						element.scrollX= l;
						element.scrollY= t;
						break;
					}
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
				case BELOW_RIGHT:
					// Places the element beside the named anchor's laid-out rect, gapX or gapY
					// apart. The anchor must come earlier in the list to have its final position;
					// with no anchor name or no match the element keeps its previous offsets.
					if (element.layoutAnchor != null) {
						final ViewElement anchor= this.findElement(element.layoutAnchor);
						if (anchor != null) {
							anchorRecct.left= (int)anchor.bounds.left + anchor.scrollX;
							anchorRecct.top= (int)anchor.bounds.top + anchor.scrollY;
							anchorRecct.right= (int)anchor.bounds.right + anchor.scrollX;
							anchorRecct.bottom= (int)anchor.bounds.bottom + anchor.scrollY;
							switch (element.layoutMode)	{
							case TO_LEFT_TOP:
								// E.g. anchor left 200, width 50 and gapX 8 give 142.
								element.scrollX= anchorRecct.left - width - gapX;
								element.scrollY= anchorRecct.top;
								break;
							case TO_LEFT_MIDDLE:
								element.scrollX= anchorRecct.left - width - gapX;
								element.scrollY= anchorRecct.top + (anchorRecct.height() - height)/2;
								break;
							case TO_LEFT_BOTTOM:
								element.scrollX= anchorRecct.left - width - gapX;
								element.scrollY= anchorRecct.bottom - height;
								break;
							case TO_RIGHT_TOP:
								element.scrollX= anchorRecct.right + gapX;
								element.scrollY= anchorRecct.top;
								break;
							case TO_RIGHT_MIDDLE:
								element.scrollX= anchorRecct.right + gapX;
								element.scrollY= anchorRecct.top + (anchorRecct.height() - height)/2;
								break;
							case TO_RIGHT_BOTTOM:
								element.scrollX= anchorRecct.right + gapX;
								element.scrollY= anchorRecct.bottom - height;
								break;
							case ABOVE_LEFT:
								element.scrollX= anchorRecct.left;
								element.scrollY= anchorRecct.top - height - gapY;
								break;
							case ABOVE_CENTER:
								element.scrollX= anchorRecct.left + (anchorRecct.width() - width)/2;
								element.scrollY= anchorRecct.top - height - gapY;
								break;
							case ABOVE_RIGHT:
								element.scrollX= anchorRecct.right - width;
								element.scrollY= anchorRecct.top - height - gapY;
								break;
							case BELOW_LEFT:
								element.scrollX= anchorRecct.left;
								element.scrollY= anchorRecct.bottom + gapY;
								break;
							case BELOW_CENTER:
								element.scrollX= anchorRecct.left + (anchorRecct.width() - width)/2;
								element.scrollY= anchorRecct.bottom + gapY;
								break;
							case BELOW_RIGHT:
								element.scrollX= anchorRecct.right - width;
								element.scrollY= anchorRecct.bottom + gapY;
								break;
							default:
								break;
							}
						}
					}
					break;
				default:
					// Edge and center modes align inside a box: the anchor's rect shrunk by the
					// gaps on each side, or the padded page area when no anchor is named.
					if (element.layoutAnchor != null) {
						final ViewElement anchor= this.findElement(element.layoutAnchor);
						if (anchor != null) {
							anchorRecct.left= (int)anchor.bounds.left + gapX + anchor.scrollX;
							anchorRecct.top= (int)anchor.bounds.top + gapY + anchor.scrollY;
							anchorRecct.right= (int)anchor.bounds.right - gapX + anchor.scrollX;
							anchorRecct.bottom= (int)anchor.bounds.bottom - gapY + anchor.scrollY;
						}
					}
					else {
						anchorRecct.left= padding.left;
						anchorRecct.right= this.width - padding.right;
						anchorRecct.top= padding.top;
						anchorRecct.bottom= this.height - padding.bottom;
					}
					switch (element.layoutMode)	{
					case LEFT_TOP:
						element.scrollX= anchorRecct.left;
						element.scrollY= anchorRecct.top;
						break;
					case CENTER_TOP:
						// E.g. a box spanning 0 to 300 and width 100 give left 100.
						element.scrollX= anchorRecct.left + (anchorRecct.width() - width)/2;
						element.scrollY= anchorRecct.top;
						break;
					case RIGHT_TOP:
						element.scrollX= anchorRecct.right - width;
						element.scrollY= anchorRecct.top;
						break;
					case LEFT_MIDDLE:
						element.scrollX= anchorRecct.left;
						element.scrollY= anchorRecct.top + (anchorRecct.height() - height)/2;
						break;
					case CENTER_MIDDLE:
						element.scrollX= anchorRecct.left + (anchorRecct.width() - width)/2;
						element.scrollY= anchorRecct.top + (anchorRecct.height() - height)/2;
						break;
					case RIGHT_MIDDLE:
						element.scrollX= anchorRecct.right - width;
						element.scrollY= anchorRecct.top + (anchorRecct.height() - height)/2;
						break;
					case LEFT_BOTTOM:
						element.scrollX= anchorRecct.left;
						element.scrollY= anchorRecct.bottom - height;
						break;
					case CENTER_BOTTOM:
						element.scrollX= anchorRecct.left + (anchorRecct.width() - width)/2;
						element.scrollY= anchorRecct.bottom - height;
						break;
					case RIGHT_BOTTOM:
						element.scrollX= anchorRecct.right - width;
						element.scrollY= anchorRecct.bottom - height;
						break;
					default:
						break;
					}
					break;
				}
				// Cursor moves past this element in every mode, so a flow element continues after
				// whatever was placed last.
				l= (int)(element.scrollX + element.bounds.left);
				t= (int)(element.scrollY + element.bounds.top);
				l= l + width + gapX;
				// E.g. maxWidth 300, right padding 10 and cursor 250 leave 40; the value can go
				// negative.
				this.rightMargin= maxWidth - l - this.padding.right;
				this.bottomMargin= maxHeight - t - gapY - height - this.padding.bottom;
				// Page bounds are the union of all placed elements.
				if (bFirst) {
					// bounding rect of all laid-out elements
					minL= (int)element.bounds.left + element.scrollX;
					maxR= (int)element.bounds.right + element.scrollX;
					minT= (int)element.bounds.top + element.scrollY;
					maxB= (int)element.bounds.bottom + element.scrollY;
					bFirst= false;
				}
				else {
					if (minL > element.bounds.left + element.scrollX)
						minL= (int)element.bounds.left + element.scrollX;
					if (maxR < element.bounds.right + element.scrollX)
						maxR= (int)element.bounds.right + element.scrollX;
					if (minT > element.bounds.top + element.scrollY)
						minT= (int)element.bounds.top + element.scrollY;
					if (maxB < element.bounds.bottom + element.scrollY)
						maxB= (int)element.bounds.bottom + element.scrollY;
				}
			}
			// With no element placed, the min and max stay -1. Right and bottom add padding; left
			// and top start at the first element, not at zero.
			this.bounds.left= minL;
			this.bounds.top= minT;
			this.bounds.right= maxR+this.padding.right;
			this.bounds.bottom= maxB+this.padding.bottom;
			this.laidOut= true;
		}} catch (final Exception ex) {ex.printStackTrace();}
		return res;
	}
	public boolean isInside(final int x, final int y) {
		// Point is taken relative to the last draw offset and tested against the bounds from
		// layout.
		return this.bounds.contains(x-this.offsetX, y-this.offsetY);
	}
	public void setOffsetX(final int oX) {
		this.offsetX= oX;
	}
	public void setOffsetY(final int oY) {
		this.offsetY= oY;
	}
	public void setAnchorY(final int ay) {
		this.anchorY= ay;
	}
	public boolean isVisible() {
		return visible;
	}
	public boolean matchesPageType(final String type) {
		// Case-insensitive; false when either side is null.
		if (this.pageType != null && type != null)
			return this.pageType.equalsIgnoreCase(type);
		return false;
	}
	public boolean isLaidOut() {
		return this.laidOut;
	}
	public boolean matchesPageId(final String id) {
		// Same rule as matchesPageType.
		if (this.pageId != null && id != null)
			return this.pageId.equalsIgnoreCase(id);
		return false;
	}
	public ViewElement[] getElements() {
		return this.elements;
	}
	public String getPageId() {
		return this.pageId;
	}
	public String getPageType() {
		return this.pageType;
	}
	public int getContentWidth() {
		// Zero before the first layout, since bounds starts empty.
		return bounds.width();
	}
	public int getContentHeight() {
		return bounds.height();
	}
	public int getAnchorX() {
		return this.anchorX;
	}
	public int getAnchorY() {
		return this.anchorY;
	}
	/**
	 * Instance field initializers run before any constructor body, so these exist when the
	 * constructor calls load, though declared last.
	 */
	public SizeProvider horizontalMetrics= new HorizontalMetrics(this);
	public SizeProvider verticalMetrics= new VerticalMetrics(this);
}

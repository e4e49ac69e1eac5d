/*
 * Base for every layout element: parse reads a quoted attribute string, picks the concrete
 * subclass from its type attribute, then fills the shared layout, style, action and mark fields
 * and passes any unknown key to that subclass's applyAttribute. Subclasses supply draw and
 * isInteractive and usually override updateBounds and hitTest; updateBounds fills bounds and sets
 * measured, which getBounds and hit testing then read. The static themeCache and viewCount are
 * shared by all elements, and PictureElement queues downloads on themeCache under viewCount.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.UiStyle;

public abstract class ViewElement {
    /**
     * Shared by every element and null until assigned from outside this class; code that posts to
     * it checks for null first, as PictureElement does, and skips the post otherwise.
     */
    public static DelayedHandler themeCache = null;
    /**
     * Sent as the first argument whenever an item is queued on themeCache.
     */
    public static int viewCount = 0;
    public static String defaultText = "";
    /**
     * Empty by default, which getQualifiedId turns into an empty part after the "::".
     */
    protected String elementId = "";            //<ID> name of view
    protected String ownerName = "";            //owner name passed to parse
    protected ElementType type = ElementType.UNKNOWN;  //<TYPE>
    protected LayoutPosition layoutMode = LayoutPosition.ABSOLUTE; //<LAYOUT> part before ':'
    /**
     * Stays null unless the layout value has exactly two colon-separated parts.
     */
    protected String layoutAnchor = null;   //<LAYOUT> part after ':'
    /**
     * Handed to Dimension.resolve for horizontal and vertical sizes and offsets respectively; this
     * class never assigns them.
     */
    protected SizeProvider anchorX = null;
    protected SizeProvider anchorY = null;
    /**
     * Null means the attribute was absent; NativeViewElement and PictureElement treat a missing
     * width or height as not interactive.
     */
    protected Dimension width = null;       //<WIDTH>
    protected Dimension height = null;      //<HEIGHT>
    protected Dimension offsetX = null;     //<OFFSETX>
    protected Dimension offsetY = null;     //<OFFSETY>
    protected boolean scrollLockedX = false;//<SCROLLLOCKED>
    protected boolean scrollLockedY = false;//<SCROLLLOCKED>
    /**
     * Each list is replaced whole when its attribute appears with at least one value, and its
     * length always equals the number of comma-separated entries.
     */
    protected int[] colors = null;          //<COLORS> color0, color1 ...
    protected float[] sizes = null;         //<SIZES> size0, size1, size2 ...
    protected float dash[] = null;          //<DASH>
    /**
     * Only read back by getScrollX and getScrollY; this class never changes them from 0.
     */
    protected int scrollX = 0;
    protected int scrollY = 0;
    /**
     * Changed through setSelected; PictureElement draws its focused picture while this is true.
     */
    protected boolean selected = false;
    protected boolean showFocus = false;    //<SHOWFOCUS> default false;
    protected boolean showPressed = false;  //<SHOWPRESSED> default false;
    protected boolean pointsIsPercent = false;//<POINTSISPERCENT>
    /**
     * Parse stores the numbers as written, without looking at pointsIsPercent.
     */
    protected PointF[] points = null;       //<POINTS> x1,y1, x2,y2 ...
    protected float[] lengths = null;       //<LENGTHS>
    protected int[] alphas = null;          //<ALPHAS> default 255 per entry
    protected ActionItem onClicked = null;      //<ONCLICKED>
    protected ActionItem onLongPressed = null;  //<ONLONGPRESSED>
    protected ActionItem onPressed = null;      //<ONPRESSED>
    protected ActionItem onUp = null;           //<ONUP>
    protected ActionItem onChanged = null;      //<ONCHANGED>

    /**
     * Filled by updateBounds and read by getBounds and the subclasses' hitTest.
     */
    protected RectF bounds = new RectF(0, 0, 0, 0);
    protected Region clipRegion = null;
    protected Path clipPath = null;
    protected float lastX = 0;
    protected float lastY = 0;

    protected boolean visible = true;      // show or hide
    /**
     * Starts false, unlike visible, so an element stays disabled unless its enabled attribute
     * parses as true.
     */
    protected boolean enabled = false;
    protected boolean measured = false;    //set once the bounds have been computed.
    protected float minScale = -1;         //<SCALERANGE> lower bound
    protected float maxScale = -1;         //<SCALERANGE> upper bound
    protected String markType = null;   //<MARKTYPE>
    protected String markName = null;   //<MARKNAME>
    protected String markValue = null;  //<MARKVALUE>
    protected String markStatus = null; //<MARKSTATUS>
    /**
     * Read back through getGroup and getItem; 0 when the attribute is absent or not a number.
     */
    protected int group = 0;            //<GROUP>
    protected int item = 0;             //<ITEM>

    /**
     * The float is widened to double before the multiply, so 180 gives Math.PI and 90 gives half
     * of it.
     */
    public static double toRadians(float angdeg) {
        return angdeg * Math.PI / 180.0;
    }

    /**
     * Builds a view from a quoted attribute list. Returns null when the text is null, when there
     * is no "type" attribute, or when the type names no known element, so callers must check for
     * null.
     */
    public static ViewElement parse(String ownerName, String text) {
        ViewElement elem = null;
        if (text == null)
            return elem;
        // UNKNOWN doubles as the not-found marker returned by parseType.
        ElementType type = ElementType.UNKNOWN;
        // When no attributes come back, type stays UNKNOWN and parse returns null.
        NamedValue[] pairs = TextUtils.parseQuotedAttributes(text);
        if (pairs != null) {
            // Only the first "type" attribute counts; any later one is still walked by the main
            // loop below and handed to applyAttribute.
            for (NamedValue value : pairs) {
                if (value.matchesKey("type")) {
                    type = parseType(value.value);
                    break;
                }
            }
        }
        // This guard and the switch default together keep attributes from being read when no
        // subclass can be built.
        if (type != ElementType.UNKNOWN) {
            switch (type) {
                case BUTTON:
                    elem = new PictureButton();
                    break;
                case PICTURE:
                    elem = new PictureElement();
                    break;
                case SLIDER:
                    elem = new Slider();
                    break;
                case CAMERA:
                    elem = new CameraCaptureView();
                    break;
                case VOICERECORDER:
                    elem = new VoiceRecorderView();
                    break;
                case FILE:
                    elem = new FileViewElement();
                    break;
                case TEXT:
                    elem = new TextElement();
                    break;
                case SECTOR:
                    elem = new SectorShape();
                    break;
                case LINES:
                    elem = new LinesElement();
                    break;
                case POINTS:
                    elem = new PointsShape();
                    break;
                case POLYGON:
                    elem = new PolygonShape();
                    break;
                case TETRAGON:
                    elem = new RoundedTetragon();
                    break;
                case TEXTSECTION:
                    elem = new TextSectionElement();
                    break;
                case MESSAGE:
                    elem = new ArrowBubble();
                    break;
                case POINTER:
                    elem = new PointerShape();
                    break;
                case RECT:
                    elem = new RectShape();
                    break;
                case VIEW:
                    elem = new NativeViewElement();
                    break;
                case DROPLIST:
                    elem = new DropList();
                    break;
                case EDIT:
                    elem = new EditField();
                    break;
                case KEYWORDS:
                    KeywordsElement kewe = new KeywordsElement();
                    elem = kewe;
                    // Keywords elements keep the whole attribute array, including the "type" pair
                    // and every attribute the loop below also applies.
                    kewe.keywords = pairs;
                    break;
                case DATE:
                    elem = new DateTimeField();
                    break;
                case HLINE:
                    elem = new HorizontalLine();
                    break;
                default:
                    elem = null;
                    break;
            }
            if (elem != null) {
                // A null owner becomes "" so getQualifiedId and the recorder's parent id never
                // embed "null".
                elem.ownerName = (ownerName == null ? "" : ownerName);
                // Pairs are applied in text order, so applyAttribute for one key sees only fields
                // set by earlier pairs, and every type pair also reaches applyAttribute as an
                // unknown key.
                for (NamedValue value : pairs) {
                    // Keys are matched case-insensitively and with surrounding spaces removed. The
                    // same key given twice is applied twice, so the last one wins.
                    String key = value.key.toLowerCase().trim();
                    if (key.equals("id")) {
                        // Stored as given, case and all; matchesId later compares it ignoring
                        // case.
                        elem.elementId = value.value;
                    } else if (key.equals("showfocus")) {
                        // For showfocus, showpressed, visible, enabled and pointsispercent, an
                        // unreadable value keeps the field's current setting, so defaults and
                        // earlier pairs survive.
                        elem.showFocus = ValueParser.parseBoolean(value.value, elem.showFocus);
                    } else if (key.equals("showpressed")) {
                        elem.showPressed = ValueParser.parseBoolean(value.value, elem.showPressed);
                    } else if (key.equals("layout")) {
                        // "anchor:target" sets both parts. A bare "anchor" leaves layoutAnchor as
                        // it was, and three or more parts keep only the mode.
                        String[] parts = TextUtils.splitByString(value.value, ":");
                        if (parts != null && parts.length > 0) {
                            elem.layoutMode = UiStyle.parseAnchor(parts[0]);
                            if (parts.length == 2)
                                elem.layoutAnchor = parts[1];
                        }
                    } else if (key.equals("width")) {
                        // Every size or offset key builds a fresh Dimension from the raw text, so
                        // a repeated key replaces the earlier one.
                        elem.width = new Dimension(value.value);
                    } else if (key.equals("height")) {
                        elem.height = new Dimension(value.value);
                    } else if (key.equals("offsetx")) {
                        elem.offsetX = new Dimension(value.value);
                    } else if (key.equals("offsety")) {
                        elem.offsetY = new Dimension(value.value);
                    } else if (key.equals("visible")) {
                        elem.visible = ValueParser.parseBoolean(value.value, elem.visible);
                    } else if (key.equals("enabled")) {
                        elem.enabled = ValueParser.parseBoolean(value.value, elem.enabled);
                    } else if (key.equals("scalerange")) {
                        String[] values = TextUtils.splitByString(value.value, ",");
                        // Needs exactly two values, for example "0.5,2". Any other count leaves
                        // both bounds at -1, which inScaleRange treats as unbounded.
                        if (values != null && values.length == 2) {
                            // Each bound falls back to its current value when unreadable, so
                            // "abc,2" sets only maxScale to 2.
                            elem.minScale = ValueParser.parseFloat(values[0], elem.minScale);
                            elem.maxScale = ValueParser.parseFloat(values[1], elem.maxScale);
                        }
                    } else if (key.equals("scrolllocked")) {
                        String[] values = TextUtils.splitByString(value.value, ",");
                        if (values != null) {
                            // Two values set each axis separately, each keeping its old value when
                            // unreadable; three or more values change nothing.
                            if (values.length == 2) {
                                elem.scrollLockedX = ValueParser.parseBoolean(values[0], elem.scrollLockedX);
                                elem.scrollLockedY = ValueParser.parseBoolean(values[1], elem.scrollLockedY);
                            } else if (values.length == 1) {
                                // A single value locks both axes at once. An unparsable single
                                // value unlocks both, instead of keeping the earlier setting as
                                // the two-value form does.
                                elem.scrollLockedX = elem.scrollLockedY = ValueParser.parseBoolean(values[0], false);
                            }
                        }
                    } else if (key.equals("colors")) {
                        String[] values = TextUtils.splitByString(value.value, ",");
                        if (values != null) {
                            int count = values.length;
                            if (count > 0) {
                                elem.colors = new int[count];
                                for (int i = 0; i < count; i++) {
                                    // Entries parseIntOrColor cannot read become 0.
                                    elem.colors[i] = ValueParser.parseIntOrColor(values[i], 0);
                                }
                            }
                        }
                    } else if (key.equals("sizes")) {
                        String[] values = TextUtils.splitByString(value.value, ",");
                        if (values != null) {
                            int count = values.length;
                            if (count > 0) {
                                elem.sizes = new float[count];
                                for (int i = 0; i < count; i++) {
                                    // Sizes, dash and lengths all use parseFloatOrPercent with 0
                                    // for unreadable entries.
                                    elem.sizes[i] = ValueParser.parseFloatOrPercent(values[i], 0.0F);
                                }
                            }
                        }
                    } else if (key.equals("dash")) {
                        String[] values = TextUtils.splitByString(value.value, ",");
                        if (values != null) {
                            int count = values.length;
                            if (count > 0) {
                                elem.dash = new float[count];
                                for (int i = 0; i < count; i++) {
                                    elem.dash[i] = ValueParser.parseFloatOrPercent(values[i], 0.0F);
                                }
                            }
                        }
                    } else if (key.equals("pointsispercent")) {
                        elem.pointsIsPercent = ValueParser.parseBoolean(value.value, elem.pointsIsPercent);
                    } else if (key.equals("points")) {
                        // Entries are read with parseFloatValue, which takes no fallback, unlike
                        // the other lists.
                        String[] values = TextUtils.splitByString(value.value, ",");
                        if (values != null) {
                            // Values are read as x,y pairs, so an odd trailing value is dropped:
                            // "1,2,3" gives one point (1,2). Fewer than two values leaves points
                            // null.
                            int count = values.length / 2;
                            if (count > 0) {
                                elem.points = new PointF[count];
                                for (int i = 0; i < count; i++) {
                                    // Entry i*2 is x and i*2+1 is y, so "1,2,5,6" gives (1,2) and
                                    // (5,6).
                                    elem.points[i] = new PointF(ValueParser.parseFloatValue(values[i * 2]),
                                            ValueParser.parseFloatValue(values[i * 2 + 1]));
                                }
                            }
                        }
                    } else if (key.equals("lengths")) {
                        String[] values = TextUtils.splitByString(value.value, ",");
                        if (values != null) {
                            int count = values.length;
                            if (count > 0) {
                                elem.lengths = new float[count];
                                for (int i = 0; i < count; i++) {
                                    elem.lengths[i] = ValueParser.parseFloatOrPercent(values[i], 0.0F);
                                }
                            }
                        }
                    } else if (key.equals("alphas")) {
                        String[] values = TextUtils.splitByString(value.value, ",");
                        if (values != null) {
                            int count = values.length;
                            if (count > 0) {
                                elem.alphas = new int[count];
                                for (int i = 0; i < count; i++) {
                                    // An unparsable entry falls back to 255; other entries keep
                                    // their own values.
                                    elem.alphas[i] = ValueParser.parseInt(values[i], 255);
                                }
                            }
                        }
                    } else if (key.equals("onclicked")) {
                        // Each handler text is parsed on its own by ActionItem.parseSingle; a
                        // repeated key replaces the earlier item.
                        elem.onClicked = ActionItem.parseSingle(value.value);
                    } else if (key.equals("onlongpressed")) {
                        elem.onLongPressed = ActionItem.parseSingle(value.value);
                    } else if (key.equals("onpressed")) {
                        elem.onPressed = ActionItem.parseSingle(value.value);
                    } else if (key.equals("onup")) {
                        elem.onUp = ActionItem.parseSingle(value.value);
                    } else if (key.equals("onchanged")) {
                        elem.onChanged = ActionItem.parseSingle(value.value);
                    } else if (key.equals("marktype")) {
                        // The four mark keys store the raw text without parsing; absent keys leave
                        // them null.
                        elem.markType = value.value;
                    } else if (key.equals("markname")) {
                        elem.markName = value.value;
                    } else if (key.equals("markvalue")) {
                        elem.markValue = value.value;
                    } else if (key.equals("markstatus")) {
                        elem.markStatus = value.value;
                    } else if (key.equals("group")) {
                        // Unlike the boolean keys, an unreadable group or item resets to 0 instead
                        // of keeping an earlier value.
                        elem.group = ValueParser.parseInt(value.value, 0);
                    } else if (key.equals("item")) {
                        elem.item = ValueParser.parseInt(value.value, 0);
                    } else {
                        // Unknown keys go to the subclass with their original case, not the
                        // lowercased key.
                        elem.applyAttribute(value.key, value.value);
                    }
                }    //end of parsing all property.
            }    //end of allocating new object for different type.
        }
        return elem;
    }    //end of parse PARSE FUNCTION.

    //matches the enum name, ignoring case.
    public static ElementType parseType(String text) {
        ElementType type = ElementType.UNKNOWN;
        // Walks ElementType.values() in declaration order and stops at the first name equal
        // ignoring case, so "Picture" and "PICTURE" both give PICTURE; null or no match gives
        // UNKNOWN, which parse treats as failure.
        if (text != null) {
            for (ElementType item : ElementType.values()) {
                if (text.compareToIgnoreCase(item.name()) == 0) {
                    type = item;
                    break;
                }
            }
        }
        return type;
    }

    //Overridable properties.
    public int measure(TouchEvent lastTouch, TouchDetector mouseDetector,
                       boolean forceRedraw, int scrollX, int scrollY) {
        // The base version ignores every argument and returns 0.
        return 0;
    }

    public ElementType getType() {
        // Set in subclass constructors, as NativeViewElement and PictureElement do; otherwise it
        // stays UNKNOWN.
        return this.type;
    }

    /**
     * NativeViewElement and PictureElement read the first two numbers as a translation, the third
     * as a scale and the last two as the x and y scale factors.
     */
    public abstract void draw(Canvas canvas, float width, float height, float progress, float scaleX, float scaleY, Paint paint, Paint paintFill);

    public void setSelected(boolean yesno) {
        this.selected = yesno;
    }


    //precise hit test; misses by default.
    public boolean hitTest(float x, float y) {
        return false;
    }

    /**
     * Base bounds are the axis-aligned box around the scaled points, for example points (1,4) and
     * (3,2) at scale 2 give left 2, top 4, right 6, bottom 8. Without points the box collapses to
     * zero.
     */
    public boolean updateBounds(float progress, float scaleX, float scaleY, Paint paint) {
        float l = 0;
        float b = 0;
        float r = 0;
        float t = 0;
        // Only scaleX and scaleY shape the box here; progress and paint are not used by this base
        // version.
        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                float px = points[i].x * scaleX;
                float py = points[i].y * scaleY;
                if (i == 0) {
                    // The first point seeds all four edges, e.g. (3,2) at scale 1 gives a
                    // zero-size box at 3,2 that later points widen.
                    l = r = px;
                    t = b = py;
                } else {
                    // The else-if is safe because l and r both start at the first point, so one
                    // value cannot be both below l and above r.
                    if (px < l) l = px;
                    else if (px > r) r = px;
                    if (py < t) t = py;
                    else if (py > b) b = py;
                }
            }
        }
        // The whole box is overwritten, so no part of an earlier, larger box survives a new
        // measure.
        this.bounds.left = l;
        this.bounds.right = r;
        this.bounds.top = t;
        this.bounds.bottom = b;
        // Marked as measured even when there are no points, so isMeasured does not mean the bounds
        // are non-empty.
        measured = true;
        // Always returns true, even for an element without points.
        return true;
    }

    public boolean matchesId(String id) {
        // A null on either side never matches; otherwise ids compare ignoring case, so "OK"
        // matches "ok".
        return elementId != null && id != null && elementId.equalsIgnoreCase(id);
    }

    /**
     * Coordinates are truncated toward zero, not rounded.
     */
    public Rect getBounds() {
        // For example left 2.9 becomes 2 and left -1.5 becomes -1.
        return new Rect((int) this.bounds.left, (int) this.bounds.top,
                (int) this.bounds.right, (int) this.bounds.bottom);
    }

    //check whether the scale satisfies <SCALERANGE>.
    public boolean inScaleRange(float scaleX, float scaleY) {
        // The smaller axis scale decides. A bound of zero or below, including the default -1,
        // disables that side of the check.
        float scale = Math.min(scaleX, scaleY);
        if (minScale > 0 && scale < minScale)
            return false;
        if (maxScale > 0 && scale > maxScale)
            return false;
        return true;
    }

    public boolean handleAction(String action, String target) {
        // The base version handles no action and returns false.
        return false;
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setMarkStatus(String status) {
        // The one mark field with a public setter; parse sets it first from markstatus.
        markStatus = status;
    }

    /**
     * Hook for attributes that parse does not handle itself.
     */
    protected boolean applyAttribute(String key, String value) {
        // Accepts any key by returning true without storing it; parse ignores the result either
        // way.
        return true;
    }

    public int getScrollY() {
        return scrollY;
    }

    public String lookupText(String path) {
        return null;
    }

    public String getElementId() {
        return elementId;
    }

    public String getQualifiedId() {
        // Uses the same "owner::id" form as the recorder thread's parent id; nulls become empty
        // strings.
        return String.format("%s::%s", (ownerName != null ? ownerName : ""),
                (elementId != null ? elementId : ""));
    }

    public String getMarkType() {
        return markType;
    }

    public String getMarkStatus() {
        return markStatus;
    }

    public String getMarkValue() {
        return markValue;
    }

    public String getMarkName() {
        return markName;
    }

    public int getItem() {
        return item;
    }

    public int getGroup() {
        return group;
    }

    public boolean isVisible() {
        // Reflects the visible attribute; this class has no setter for it.
        return visible;
    }

    public boolean isEnabled() {
        // False unless the enabled attribute parsed as true.
        return enabled;
    }

    public boolean isMeasured() {
        // True after any successful updateBounds; nothing in this class sets it back to false.
        return measured;
    }

    /**
     * Checked first by the draw and updateBounds of NativeViewElement and PictureElement, which do
     * nothing while it returns false.
     */
    public abstract boolean isInteractive();
}

/*
 * Holds one map marker's display state and loads it from an XML element. fromXml reads optional
 * attributes, and each one is handled by a parse method that splits a comma-separated value, fills
 * fields in order and catches its own errors. It then reads the <text> body and the <cmd> actions.
 * parseFont and parseColor rebuild textPaint through initPaint, so the paint follows font changes
 * made through them.
 */
package map.view;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import common.ui.TextSize;
import common.ui.UiStyle;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

public class Marker {

    public boolean visible = false;
    public boolean selected = false;
    public MergeMode change = MergeMode.ADD;
    public long id = -1;
    public int level = 3;

    public Icon icon = null;
    public String iconName = null;
    /**
     * Both offsets stay -1 until an icon value with at least three fields sets them.
     */
    public int iconOffsetX = -1;
    public int iconOffsetY = -1;
    public int alpha = 255;
    public float anchorX = 0;
    public float anchorY = 0;

    public int fillColor = 0xf0faf820;
    public int strokeColor = 0xa0faf820;
    public int shadowColor = 0xa0000000;

    public int textColor = 0xf0000000;
    public int textHaloColor = 0x98a0a0a0;

    /**
     * Set from the "size" attribute by parseDash.
     */
    public float dashOn = 0.0f;
    public float dashOff = 0.0f;
    public float dashPhase = 3.0f;

    public float textSize = UiStyle.textSizeFor(TextSize.MEDIUM);
    public String fontFamily = null;
    public int fontStyle = Typeface.NORMAL;
    public Paint textPaint = null;

    /**
     * Holds the parsed position. When fromXml is given a projection, this becomes the projected
     * screen coordinates and lastPos keeps the unprojected value.
     */
    public Point screenPos = new Point(0, 0);
    public Point lastPos = new Point(0, 0);
    public Point origin = new Point(0, 0);
    public Rect bounds = new Rect(0, 0, 0, 0);
    public boolean removed = false;

    public Object userData = null;

    public String label = null;
    public String bodyText = null;
    public ActionItem[] commands = null;

    /**
     * Builds textPaint from the field initialisers, so textPaint is non-null before any parse
     * call.
     */
    public Marker() {
        initPaint();
    }

    /**
     * load marker data from an XML element
     * @param xml data node to load data from
     * @param projection converts the parsed position to screen coordinates; may be null
     * @return new marker instance constructed from the data node, or null on error
     */
    public static Marker fromXml(Element xml, Projection projection)
    {
        Marker marker = new Marker();
        try
        {
            marker.id = ValueParser.parseLong(xml.getAttribute("id"), -1L);

            // Only attributes that are present are read; absent ones keep the field initialisers.
            if (xml.hasAttribute("merge"))
                marker.change = Scene.parseMergeMode(xml.getAttribute("merge"));
            if (xml.hasAttribute("position"))
            {
                // visible is true only when both converted coordinates are nonzero.
                marker.visible = marker.parsePosition(xml.getAttribute("position"));
                if (projection != null)
                {
                    // Projection happens whenever the attribute exists, even if parsing failed and
                    // visible is false.
                    marker.lastPos.x = marker.screenPos.x;
                    marker.lastPos.y = marker.screenPos.y;
                    Point screenPos = projection.toScreen(marker.lastPos.x, marker.lastPos.y);
                    marker.screenPos.x = screenPos.x;
                    marker.screenPos.y = screenPos.y;
                }
            }
            if (xml.hasAttribute("level"))
                marker.level = Overlay.parseLevel(xml.getAttribute("level"));
            if (xml.hasAttribute("label"))
                marker.label = xml.getAttribute("label");
            // The parse methods of this class catch their own exceptions, so a bad value leaves
            // fields at their defaults rather than discarding the marker.
            if (xml.hasAttribute("font"))
                marker.parseFont(xml.getAttribute("font"));
            if (xml.hasAttribute("color"))
                marker.parseColor(xml.getAttribute("color"));
            if (xml.hasAttribute("size"))
                marker.parseDash(xml.getAttribute("size"));
            if (xml.hasAttribute("icon"))
                marker.parseIcon(xml.getAttribute("icon"));

            // Only the first <text> descendant is used; both Windows line ends and literal
            // backslash-n sequences become newlines.
            Element textNode = (Element)xml.getElementsByTagName("text").item(0);
            if (textNode != null)
                marker.bodyText = textNode.getTextContent().replace("\r\n", "\n").replace("\\n", "\n");

            //read the commands found in the <cmd> nodes
            NodeList cmdNodes = xml.getElementsByTagName("cmd");
            if (cmdNodes != null)
            {
                int n = cmdNodes.getLength();
                // The array has one slot per <cmd> descendant, in document order, so it is empty
                // when there are none.
                marker.commands = new ActionItem[n];
                for (int i = 0; i < n; ++i)
                {
                    Element e = (Element)cmdNodes.item(i);
                    ActionItem actionItem = ActionItem.fromElement(e);
                    marker.commands[i] = actionItem;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception reaching here discards the whole marker and null is returned.
            marker = null;
            e.printStackTrace();
        }
        return marker;
    }

    /**
     * Each call replaces textPaint with a fresh default paint. A null fontFamily selects the
     * default family, and a negative textSize keeps the default paint's size.
     */
    public void initPaint() {
        textPaint = UiStyle.defaultPaint();
        textPaint.setTypeface(Typeface.create(fontFamily, fontStyle));
        if (textSize >= 0) {
            textPaint.setTextSize(textSize);
        }
    }

    /**
     * Expects exactly two comma-separated numbers, "x,y"; any other count returns false with the
     * point untouched. A zero on either converted axis counts as unset and gives false. A
     * non-numeric second value throws after x has already been written.
     */
    public boolean parsePosition(String s) {
        try {

            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                if (splits.size() == 2) {
                    screenPos.x = TileScaleGrid.doubleToFixed(Float.valueOf(splits.get(0)));
                    screenPos.y = TileScaleGrid.doubleToFixedInt(Float.valueOf(splits.get(1)));
                    if (screenPos.x != 0 && screenPos.y != 0)
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The format is name[,offsetX,offsetY[,alpha[,anchorX,anchorY]]], and fields outside a
     * complete group are ignored. So "pin,4" sets only the name, and "pin,4,8,200,0.5" sets the
     * offsets and alpha but no anchor.
     */
    public boolean parseIcon(String s) {
        try {

            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                int n = splits.size();
                if (n >= 1) {
                    iconName = splits.get(0);
                    if (n >= 3) {
                        iconOffsetX = ValueParser.parseInt(splits.get(1), 0);
                        iconOffsetY = ValueParser.parseInt(splits.get(2), 0);
                        if (n >= 4) {
                            alpha = ValueParser.parseInt(splits.get(3), 0);
                            if (n >= 6) {
                                anchorX = ValueParser.parseFloat(splits.get(4), 0);
                                anchorY = ValueParser.parseFloat(splits.get(5), 0);
                            }
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The format is on[,off[,phase]]; missing trailing fields keep their current values.
     */
    public boolean parseDash(String s) {
        try {

            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                int n = splits.size();

                if (n >= 1) {
                    dashOn = ValueParser.parseFloat(splits.get(0), 0.0f);
                    if (n >= 2) {
                        dashOff = ValueParser.parseFloat(splits.get(1), 0.0f);
                        if (n >= 3) {
                            dashPhase = ValueParser.parseFloat(splits.get(2), 0.0f);
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The format is text[,halo[,fill,stroke[,shadow]]], so a lone third field is ignored. Later
     * fields fall back to the newly parsed textColor, not to their own previous value.
     */
    public boolean parseColor(String s) {
        try {

            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                int n = splits.size();

                if (n >= 1) {
                    textColor = ValueParser.parseIntOrColor(splits.get(0), textColor);
                    if (n >= 2) {
                        textHaloColor = ValueParser.parseIntOrColor(splits.get(1), textColor);
                        if (n >= 4) {
                            fillColor = ValueParser.parseIntOrColor(splits.get(2), textColor);
                            strokeColor = ValueParser.parseIntOrColor(splits.get(3), textColor);
                            if (n >= 5) {
                                shadowColor = ValueParser.parseIntOrColor(splits.get(4), textColor);
                            }
                        }
                    }
                    initPaint();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The format is size[,family[,style]], and an empty family becomes null, meaning the default
     * family. Style is matched by substring, ignoring case: "bold italic" gives BOLD_ITALIC, and
     * text naming neither resets to NORMAL.
     */
    public boolean parseFont(String s) {
        try {

            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                int n = splits.size();
                if (n >= 1) {
                    textSize = ValueParser.parseFloat(splits.get(0), textSize);
                    if (n >= 2) {
                        fontFamily = splits.get(1);
                        if (fontFamily != null && fontFamily.length() == 0) {
                            fontFamily = null;
                        }
                        if (n >= 3) {
                            fontStyle = Typeface.NORMAL;
                            String s1 = splits.get(2).toUpperCase();
                            boolean bold = s1.contains("BOLD");
                            boolean italic = s1.contains("ITALIC");
                            if (bold && italic)
                                fontStyle = Typeface.BOLD_ITALIC;
                            else if (bold)
                                fontStyle = Typeface.BOLD;
                            else if (italic)
                                fontStyle = Typeface.ITALIC;
                        }
                    }
                    initPaint();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * Holds a scene's settings, plus static helpers that turn comma-separated text into merge modes,
 * points and bounds. Coordinates pass through TileScaleGrid conversions: x-like values use
 * doubleToFixed and y-like values use doubleToFixedInt. isValidPoint treats a zero coordinate as
 * unset.
 */
package map.view;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

/**
 * Scene settings parsed from text; -1 in the int fields and in range means unset.
 */
public class Scene {

    public boolean enabled = false;
    public String name = null;
    public String title = null;

    public Point position = new Point();
    public float angle = 0;
    public float scale = -1;
    public RectF range = new RectF(-1, -1, -1, -1);

    public String label = null;

    public String description = null;
    public String iconPath = null;
    public String imagePath = null;
    public ActionItem[] commands = null;
    public boolean checked = false;
    public OverlayStyle pickStyle = null;
    public OverlayStyle locationStyle = null;
    public boolean pickEnabled = false, locationEnabled = false, traceEnabled = false, timerEnabled = false;
    public String commandComment = null, enterPrompt = null, returnPrompt = null, cancelPrompt = null;
    public String callerPackage = null, serviceAction = null;
    public long locationMinTime = 0;
    public float locationMinDistance = 0;
    public int traceColor = 0, traceMaxPoints = 0;
    public float traceWidth = 0;
    public String traceStyle = null;

    public boolean hidden = false;
    public boolean clickable = false;
    public String url = null;
    public String target = null;
    public String script = null;
    public String tag = null;
    public int maxWidth = -1;
    public int minHeight = -1;
    public int minWidth = -1;
    public int minScale = -1;
    public int maxScale = -1;

    public Marker[] markers = null;
    public Overlay[] overlays = null;
    public ScheduledCommand[] timers = null;

    public boolean loaded = false;

    /**
     * Matching ignores case; null or an unknown name yields ADD without printing anything.
     */
    public static MergeMode parseMergeMode(String s) {
        MergeMode m = MergeMode.ADD;
        try {
            m = MergeMode.valueOf(s.toUpperCase());
        } catch (Exception e) {
        }
        return m;
    }

    /**
     * A null point, or a zero on either axis, is invalid.
     */
    public static boolean isValidPoint(Point p) {
        return p != null ? (p.x != 0 && p.y != 0) : false;
    }

    /**
     * Needs at least two comma-separated numbers and ignores any extra. Unlike
     * Marker.parsePosition, it returns true even when a converted coordinate is zero. A
     * non-numeric y throws after x is written, leaving p half updated.
     */
    public static boolean parsePoint(String s, Point p) {
        try {
            if (s != null && s.length() > 0 && p != null) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                if (splits.size() >= 2) {
                    p.x = TileScaleGrid.doubleToFixed(Float.valueOf(splits.get(0)));
                    p.y = TileScaleGrid.doubleToFixedInt(Float.valueOf(splits.get(1)));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs exactly four values in the order left,top,right,bottom; a null b or any other count
     * returns false. A value equal to -1 skips conversion, so it keeps meaning unset. For example
     * "-1,-1,-1,-1" leaves range unset, while other values go through the same conversions as
     * parsePoint.
     */
    public static boolean parseBounds(String s, RectF b) {
        try {
            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                if (splits.size() == 4 && b != null) {
                    b.left = ValueParser.parseFloat(splits.get(0), b.left);
                    if (b.left != -1)
                        b.left = (float)TileScaleGrid.doubleToFixed(b.left);
                    b.top = ValueParser.parseFloat(splits.get(1), b.top);
                    if (b.top != -1)
                        b.top = (float)TileScaleGrid.doubleToFixedInt(b.top);
                    b.right = ValueParser.parseFloat(splits.get(2), b.right);
                    if (b.right != -1)
                        b.right = (float)TileScaleGrid.doubleToFixed(b.right);
                    b.bottom = ValueParser.parseFloat(splits.get(3), b.bottom);
                    if (b.bottom != -1)
                        b.bottom = (float)TileScaleGrid.doubleToFixedInt(b.bottom);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs exactly two integers; if the second fails, minScale has already been changed.
     */
    public boolean parseScaleRange(String s) {
        try {
            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                // For "5,12", minScale becomes 5 and maxScale 12; one value or three return false
                // with both fields unchanged.
                if (splits.size() == 2) {
                    minScale = Integer.valueOf(splits.get(0));
                    maxScale = Integer.valueOf(splits.get(1));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}

/*
 * Parses one XML drawing element into an Overlay subclass and keeps its points for drawing.
 * fromXml picks the subclass from the type attribute and fills the shared style fields: id, merge
 * mode, level mask, colours, sizes, dash pattern and mode. It then calls readXml, which a subclass
 * can replace, to load the coordinates into mapPoints. hitTest rebuilds points in pixels from
 * mapPoints, a grid and an origin, and reports whether the drawing reaches the screen. getBounds
 * reads points, so it needs an earlier hitTest.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import org.w3c.dom.Element;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

/**
 * One drawing of a scene's <drawings> section. mapPoints are in map units (1e-5 degrees); hitTest
 * turns them into the screen points that draw uses.
 */
public abstract class Overlay {

    public long id = -1;
    public MergeMode change = MergeMode.ADD;
    public boolean removed = false;
    public OverlayType type = null;
    /**
     * Bit n-1 stands for level n, so the default 7 puts the drawing on levels 1 to 3.
     */
    public int layerMask = 7;

    /**
     * Filled by position from the comma list in the color attribute. Entries beyond the four slots
     * are dropped and missing ones stay 0; widths works the same way for size.
     */
    public int[] colors = new int[4];
    public float[] widths = new float[3];
    public float[] dashPattern = null;
    public String style = "";

    public Point[] mapPoints = null;
    public Point[] points = null;

    /**
     * "1,2,3" gives the bits of the levels 1 to 3, i.e. 7.
     */
    public static int parseLevel(String s) {
        int mask = 0;
        for (Object v : TextUtils.splitByChar(s, ',')) {
            int level = ValueParser.parseInt(((String) v).trim(), 0);
            // A level of 0, a negative level or an unparsable one (parsed as 0) adds no bit, so
            // "0,2" gives 2.
            if (level > 0)
                mask |= 1 << (level - 1);
        }
        return mask;
    }

    /**
     * Builds the overlay named by the type attribute; an empty or unknown type gives a
     * BlankOverlay, which is what a merge='remove' entry carries.
     */
    public static Overlay fromXml(Element e, Projection p) {
        String t = e.getAttribute("type");
        Overlay o;
        if (t.equalsIgnoreCase("text"))
            o = new TextOverlay();
        else if (t.equalsIgnoreCase("line"))
            o = new PolylineOverlay();
        else if (t.equalsIgnoreCase("polygon"))
            o = new PolygonOverlay();
        else if (t.equalsIgnoreCase("dot"))
            o = new DotOverlay();
        else if (t.equalsIgnoreCase("icon"))
            o = new IconOverlay();
        else
            o = new BlankOverlay();
        // Any exception while reading attributes or points drops the whole drawing: the caller
        // gets null, never a partly filled overlay.
        try {
            o.id = ValueParser.parseLong(e.getAttribute("id"), -1L);
            if (e.hasAttribute("merge"))
                o.change = Scene.parseMergeMode(e.getAttribute("merge"));
            if (e.hasAttribute("level"))
                o.layerMask = parseLevel(e.getAttribute("level"));
            if (e.hasAttribute("color")) {
                ArrayList<String> v = TextUtils.splitByChar(e.getAttribute("color"), ',');
                for (int i = 0; i < v.size() && i < o.colors.length; i++)
                    o.colors[i] = ValueParser.parseIntOrColor(v.get(i), 0);
            }
            if (e.hasAttribute("size")) {
                ArrayList<String> v = TextUtils.splitByChar(e.getAttribute("size"), ',');
                for (int i = 0; i < v.size() && i < o.widths.length; i++)
                    o.widths[i] = ValueParser.parseFloat(v.get(i), 0);
            }
            if (e.hasAttribute("effect")) {
                ArrayList<String> v = TextUtils.splitByChar(e.getAttribute("effect"), ',');
                // Unlike colors and widths, the dash array is sized to the number of entries, so
                // "4,2" gives two values.
                o.dashPattern = new float[v.size()];
                for (int i = 0; i < v.size(); i++)
                    o.dashPattern[i] = ValueParser.parseFloat(v.get(i), 0);
            }
            if (e.hasAttribute("mode"))
                o.style = e.getAttribute("mode");
            // readXml runs last, so it sees the shared fields already set.
            o.readXml(e, p);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return o;
    }

    /**
     * Reads the points from the text content, "lon,lat,lon,lat...".
     */
    public boolean readXml(Element e, Projection p) {
        ArrayList<String> v = TextUtils.splitByChar(e.getTextContent().trim(), ',');
        // Values are taken in pairs and an odd trailing value is ignored, e.g. "1,2,3" yields one
        // point.
        int n = v.size() / 2;
        mapPoints = new Point[n];
        for (int i = 0; i < n; i++) {
            mapPoints[i] = toMap(ValueParser.parseDouble(v.get(2 * i).trim()), ValueParser.parseDouble(v.get(2 * i + 1).trim()), p);
        }
        return true;
    }

    /**
     * A single "lon,lat" position, as TextOverlay and IconOverlay take it.
     */
    public boolean parsePosition(String s, Projection p) {
        ArrayList<String> v = TextUtils.splitByChar(s, ',');
        // On both refusals (fewer than two values, or a zero coordinate) mapPoints keeps whatever
        // it held before.
        if (v.size() < 2)
            return false;
        Point pt = toMap(ValueParser.parseDouble(v.get(0).trim()), ValueParser.parseDouble(v.get(1).trim()), p);
        // A point with either coordinate at 0 after conversion is refused.
        if (pt.x == 0 || pt.y == 0)
            return false;
        mapPoints = new Point[] { pt };
        return true;
    }

    private static Point toMap(double lon, double lat, Projection p) {
        Point pt = new Point(TileScaleGrid.doubleToFixed(lon), TileScaleGrid.doubleToFixedInt(lat));
        // Without a projection the fixed-point values are kept as they are; with one, the
        // projection's toScreen result is stored instead.
        return p != null ? p.toScreen(pt.x, pt.y) : pt;
    }

    /**
     * Fills points with screen positions and tells whether any of them lies on the w x h screen.
     */
    public boolean hitTest(TileScaleGrid vp, Point origin, int w, int h) {
        if (mapPoints == null)
            return false;
        boolean visible = false;
        Rect screen = new Rect(0, 0, w, h);
        points = new Point[mapPoints.length];
        for (int i = 0; i < mapPoints.length; i++) {
            // Screen y is h minus the grid's y distance from the origin, so a larger map y is
            // drawn higher up.
            Point p = new Point(vp.xDeltaToUnits(mapPoints[i].x, origin.x), h - vp.yDeltaToUnits(mapPoints[i].y, origin.y));
            points[i] = p;
            // Rect.contains excludes the right and bottom edges, so a point at x == w or y == h
            // counts as off screen.
            visible |= screen.contains(p.x, p.y);
        }
        // A drawing of two or more points with every vertex off screen still counts as visible
        // when its bounding box meets the screen, e.g. a line running from left of the screen to
        // right of it.
        return visible || (points.length > 1 && Rect.intersects(screen, getBounds(1)));
    }

    public Rect getBounds(float ratio) {
        // Starts from the first point, so points must be non-empty; a single point gives an empty
        // rectangle at that point.
        Rect r = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
        for (Point p : points)
            r.union(p.x, p.y);
        return r;
    }

    public abstract void draw(Canvas canvas, float ratio, Paint strokePaint, Paint fillPaint);
}

/*
 * Reads an icon overlay from an XML element and draws its image centred on the first point, turned
 * about that point. readXml splits the icon attribute: the first three fields build the ImageSpec,
 * fields four and five set the size, and the sixth sets the angle. The element text gives the
 * position. The bounds ignore the ratio, so the icon keeps the same pixel size at every scale.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

import org.w3c.dom.Element;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.IntOffset;
import common.ui.view.ImageSpec;

/**
 * An image centred on its position. The icon attribute is "source,mode,alpha,width,height,angle";
 * the image is turned by angle degrees.
 */
public class IconOverlay extends Overlay {

    protected ImageSpec icon = null;
    protected int iconWidth = 32, iconHeight = 32;
    protected float angle = 0;

    public IconOverlay() {
        type = OverlayType.ICON;
    }

    @Override
    public boolean readXml(Element e, Projection p) {
        ArrayList<String> v = TextUtils.splitByChar(e.getAttribute("icon"), ',');
        // With fewer than five fields the 32x32 default is kept, and the angle is read only when a
        // sixth field exists. For example, "a,b,c,48,24,90" gives a 48x24 icon turned 90 degrees.
        if (v.size() >= 5) {
            iconWidth = ValueParser.parseInt(v.get(3), iconWidth);
            iconHeight = ValueParser.parseInt(v.get(4), iconHeight);
            if (v.size() >= 6)
                angle = ValueParser.parseFloat(v.get(5), 0);
        }
        // With fewer than three fields, the whole attribute is passed to ImageSpec unchanged.
        icon = new ImageSpec(v.size() >= 3 ? v.get(0) + "," + v.get(1) + "," + v.get(2) : e.getAttribute("icon"));
        return parsePosition(e.getTextContent().trim(), p);
    }

    @Override
    public Rect getBounds(float ratio) {
        // Only the first point is used. For example, at (100, 50) a 32x32 icon spans 84 to 116
        // across and 34 to 66 down.
        int x = points[0].x, y = points[0].y;
        return new Rect(x - iconWidth / 2, y - iconHeight / 2, x + iconWidth / 2, y + iconHeight / 2);
    }

    @Override
    public void draw(Canvas c, float ratio, Paint strokePaint, Paint fillPaint) {
        if (points == null || icon == null || !icon.hasSource())
            return;
        Rect r = getBounds(ratio);
        icon.measure(r.width(), r.height(), 1, 1, new IntOffset()); // loads the picture, which draw only fetches
        // The turn is wrapped in save and restore so it does not carry over to the overlays drawn
        // after this one.
        c.save();
        c.rotate(angle, points[0].x, points[0].y);
        icon.draw(c, r.left, r.top, r.width(), r.height(), 1, 1, null, new Rect());
        c.restore();
    }
}

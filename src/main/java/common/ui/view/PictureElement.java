/*
 * Shows an image: handleAction builds an ImageSpec for the normal and the focused picture and
 * records a download id, updateBounds sends that download once through the shared themeCache and
 * measures both images into one bounds box, and draw paints the focused image while selected,
 * otherwise the normal one, at the scaled first point plus offsets. Parse reaches handleAction
 * through applyAttribute, so the pictures exist before any layout pass.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import common.apkinfo.ActionItem;
import common.apkinfo.ValueParser;
import common.ui.IntOffset;

/**
 * Image element that shows picture, or focusedPicture while selected, and can request a download
 * once when it is measured.
 */
public class PictureElement extends ViewElement {
    protected ImageSpec picture = null;
    /**
     * Optional: when null the normal picture is drawn even while selected, and bounds cover only
     * that picture.
     */
    protected ImageSpec focusedPicture = null;
    protected long downloadId = 0;

    public PictureElement() {
        type = ElementType.PICTURE;
        // Parse replaces this array only when at least one x,y pair is given, so points[0], which
        // draw and updateBounds read, always exists.
        points = new PointF[]{
                new PointF(0, 0)
        };
    }

    @Override
    public void draw(Canvas canvas, float translateX, float translateY, float scale, float scaleX, float scaleY, Paint textPaint, Paint fillPaint) {
        // When either check fails nothing is drawn and bounds are not refreshed.
        if (isInteractive() && isVisible()) {
            // Measures again while the image reports no intrinsic size yet, so bounds follow once
            // the image loads.
            if (!measured || picture.getIntrinsicWidth() <= 0 || picture.getIntrinsicHeight() <= 0)
                updateBounds(scale, scaleX, scaleY, textPaint);
            // Selected with no focused image falls back to the normal picture.
            ImageSpec pic = picture;
            if (selected && focusedPicture != null)
                pic = focusedPicture;
            // An image without an intrinsic size yet is not drawn this frame.
            if (pic != null && pic.hasIntrinsicSize()) {
                // Draws with the width and height that updateBounds resolved (getValue).
                int w = width.getValue();
                // The compound assignment truncates to int: 100 px at scaleX 1.25 gives 125, at
                // 1.333 gives 133.
                if (width.getUnit() == DimensionUnit.PIXEL)
                    w *= scaleX;
                int h = height.getValue();
                if (height.getUnit() == DimensionUnit.PIXEL)
                    h *= scaleY;
                PointF pt = points[0];
                float x = pt.x * scaleX;
                float y = pt.y * scaleY;
                float offsetX = 0;
                if (this.offsetX != null) {
                    offsetX = this.offsetX.resolve(anchorX);
                    if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
                        offsetX *= scaleX;
                }
                float offsetY = 0;
                if (this.offsetY != null) {
                    offsetY = this.offsetY.resolve(anchorY);
                    if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
                        offsetY *= scaleY;
                }
                // Screen position is translation plus scaled point plus offset, truncated:
                // translateX 10, point x 4 at scaleX 2 and an offset of 5 give x 23.
                pic.draw(canvas, (int) (offsetX + (translateX + x)), (int) (translateY + y + offsetY), w, h, scaleX, scaleY, fillPaint, null);
            }
        }
    }

    @Override
    public boolean hitTest(float x, float y) {
        return bounds.contains(x, y);
    }

    @Override
    public boolean updateBounds(float scale, float scaleX, float scaleY, Paint textPaint) {
        if (!isInteractive())
            return false;
        // The download request is posted once and then cleared, so later measuring does not post
        // it again.
        if (downloadId != 0 && ViewElement.themeCache != null) {
            // The download id travels as the item's target text, queued under the current
            // viewCount with zero delay.
            ActionItem ai = new ActionItem("", "GUIDFile.Download", String.valueOf(downloadId), "");
            ViewElement.themeCache.enqueue(ViewElement.viewCount, ai, 0);
            downloadId = 0;
        }

        // Sizes here are resolved against the anchors before PIXEL scaling, the same rule used for
        // the offsets below.
        int w = width.resolve(anchorX);
        if (width.getUnit() == DimensionUnit.PIXEL)
            w *= scaleX;
        int h = height.resolve(anchorY);
        if (height.getUnit() == DimensionUnit.PIXEL)
            h *= scaleY;
        PointF pt = points[0];
        float x = pt.x * scaleX;
        float y = pt.y * scaleY;

        IntOffset offset = new IntOffset();
        float offsetX = 0;
        if (this.offsetX != null) {
            offsetX = this.offsetX.resolve(anchorX);
            if (this.offsetX.getUnit() == DimensionUnit.PIXEL)
                offsetX *= scaleX;
        }
        float offsetY = 0;
        if (this.offsetY != null) {
            offsetY = this.offsetY.resolve(anchorY);
            if (this.offsetY.getUnit() == DimensionUnit.PIXEL)
                offsetY *= scaleY;
        }
        picture.measure(w, h, scaleX, scaleY, offset);
        Rect rc = new Rect();
        // Drawing onto a null canvas with a Rect collects the area the image would cover, without
        // drawing it.
        picture.draw(null, (int) x, (int) y, w, h, scaleX, scaleY, null, rc);
        // Bounds hold the point and offsets but not the translation that draw adds, so hitTest
        // compares against untranslated coordinates.
        bounds.left = rc.left + offsetX;
        bounds.top = rc.top + offsetY;
        bounds.right = rc.right + offsetX;
        bounds.bottom = rc.bottom + offsetY;
        // With a focused image, bounds become the union of both areas, so hit testing works in
        // either state.
        if (focusedPicture != null) {
            focusedPicture.measure(w, h, scaleX, scaleY, offset);
            Rect focused = new Rect();
            focusedPicture.draw(null, (int) x, (int) y, w, h, scaleX, scaleY, null, focused);
            // For example normal left 10 and focused left 6 with an x offset of 5 give left 11;
            // right takes the larger edge the same way.
            bounds.left = Math.min(rc.left, focused.left) + offsetX;
            bounds.top = Math.min(rc.top, focused.top) + offsetY;
            bounds.right = Math.max(rc.right, focused.right) + offsetX;
            bounds.bottom = Math.max(rc.bottom, focused.bottom) + offsetY;
        }
        measured = true;
        return true;
    }

    @Override
    public boolean handleAction(String key, String value) {
        // A null key counts as handled.
        if (key == null)
            return true;
        if (key.equalsIgnoreCase("picture")) {
            // Each picture key makes a new ImageSpec, so a second one replaces the first; an empty
            // source later makes isInteractive false.
            picture = new ImageSpec(value);
            IntOffset offset = new IntOffset();
            // Measures at zero size and unit scale right after parsing, before any layout.
            picture.measure(0, 0, 1, 1, offset);
            return true;
        } else if (key.equalsIgnoreCase("FocusedPic")) {
            focusedPicture = new ImageSpec(value);
            IntOffset offset = new IntOffset();
            focusedPicture.measure(0, 0, 1, 1, offset);
            return true;
        } else if (key.equalsIgnoreCase("Download")) {
            // An unparsable id becomes 0, which means no download.
            downloadId = ValueParser.parseLong(value, 0);
            return true;
        }
        return false;
    }

    @Override
    protected boolean applyAttribute(String key, String value) {
        if (key == null)
            return false;
        // Key matching ignores case; every other key goes to the base hook, which accepts it
        // without storing anything.
        if ((key.compareToIgnoreCase("picture") == 0) || (key.compareToIgnoreCase("FocusedPic") == 0)
                || (key.compareToIgnoreCase("Download") == 0))
            return handleAction(key, value);
        return super.applyAttribute(key, value);
    }

    @Override
    public boolean isInteractive() {
        // Requires both dimensions and a non-empty picture source; draw and updateBounds depend on
        // picture being non-null.
        return width != null && height != null &&
                picture != null && picture.source != null && picture.source.length() > 0;
    }

}

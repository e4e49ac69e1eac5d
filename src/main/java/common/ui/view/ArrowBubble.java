/*
 * Draws a message bubble: a box with square or rounded corners, a triangular arrow on one side,
 * and an optional shadow, fill, outline and text. applyAttribute stores the fill, text margin,
 * arrow direction, text and shadow from string attributes. updateBounds must run before draw. It
 * sets bounds from points[0], the width and height dimensions, the text layout, the shadow and the
 * offsets, and draw reads that bounds size. draw builds one path, stores it in clipPath, then
 * paints the shadow, body, outline and text lines in that order. Both methods do nothing unless
 * isInteractive finds the inherited arrays long enough.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import common.ui.Background;
import common.ui.Margin;
import common.ui.ShadowStyle;
import common.ui.UiStyle;

/**
 * Reads inherited arrays by position. sizes holds stroke width, corner radius, then font height,
 * weight and slant. colors holds body, outline, then text and text highlight. lengths holds arrow
 * offset along its edge, then arrow width (default 32) and arrow height (default 28).
 */
public class ArrowBubble extends ViewElement {
    /**
     * Background from the "face" attribute; when null the body is filled with colors[0].
     */
    private Background fill = null;
    /**
     * From "textmargin"; insets the text, and its offset.pointY replaces the default value 8
     * passed to text layout.
     */
    private Margin margin = null;
    /**
     * Same fallback that parseDirection returns for an unknown name.
     */
    private ArrowDirection focusDir = ArrowDirection.TOLEFT;
    private ShadowStyle shadow = null;
    private TextBlock text = null;

    /**
     * A single anchor point at the origin; only points[0] is ever read.
     */
    public ArrowBubble() {
        type = ElementType.MESSAGE;
        points = new PointF[]{new PointF(0, 0)};
    }

    /**
     * Matches enum constant names ignoring case, so "totop" gives TOTOP; null or an unknown name
     * such as "up" gives TOLEFT.
     */
    public static ArrowDirection parseDirection(String direction) {
        ArrowDirection dir = ArrowDirection.TOLEFT;
        if (direction != null)
            for (ArrowDirection d : ArrowDirection.values()) {
                if (direction.equalsIgnoreCase(d.name())) {
                    dir = d;
                    break;
                }
            }
        return dir;
    }

    @Override
    public void draw(Canvas canvas, float originX, float originY, float sy, float scaleX, float scaleY, Paint textPaint, Paint fillPaint) {
        if (isInteractive()) {
            // Only the stroke width is scaled by sy; the radius and arrow offset are not.
            float strokeWidth = sizes[0] * sy;
            int color = colors[0];
            int outlineColor = colors[1];
            // Falls back to a default style paint when the caller passes none.
            if (textPaint == null)
                textPaint = UiStyle.textPaint(-1);
            textPaint.setStrokeWidth(strokeWidth);
            textPaint.setColor(outlineColor);
            // The dash applies to the outline stroke and is cleared again before the method
            // returns.
            if (dash != null)
                textPaint.setPathEffect(new DashPathEffect(dash, 1));

            float offsetX = 0;
            // Offsets resolve against the anchor size; only pixel units are multiplied by the axis
            // scale.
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
            PointF pt = points[0];
            float x = pt.x * scaleX;
            float y = pt.y * scaleY;
            // The body shrinks by the shadow extent and by the stroke width on each side, keeping
            // the outline inside bounds. For example, width 200, shadowDx 4, stroke 2 and scaleX 1
            // give 200 - 4 - 4 = 192.
            float delta = strokeWidth;
            float width = bounds.width();
            float height = bounds.height();
            if (shadow != null && shadow.isVisible()) {
                width -= Math.abs(shadow.shadowDx) * scaleX;
                height -= Math.abs(shadow.shadowDy) * scaleY;
            }
            width -= 2 * delta;
            height -= 2 * delta;
            float left = x + (offsetX + originX);
            float top = y + (originY + offsetY);
            float right = left + width;
            float bottom = top + height;
            float w = right - left;
            Path path = new Path();
            // At 32 or narrower nothing is drawn, not even the text, and clipPath keeps its
            // previous value.
            if (w > 32) {
                float radius = sizes[1];
                float arrow_offset = lengths[0];
                float arrow_width = (lengths.length >= 2) ? lengths[1] : 32;
                arrow_width *= scaleX;
                float arrow_height = (lengths.length >= 3) ? lengths[2] : 28;
                arrow_height *= scaleY;
                PointF arrow_start = new PointF(), arrow_end = new PointF(), arrow_center;
                float aw = 0;
                float ax = left, ay = top;
                // the gradient is anchored at the outer box, before the arrow is cut off
                float outerLeft = left, outerTop = top;
                // locate the arrow tip and shrink the body to leave room for the arrow
                switch (focusDir) {
                    // The tip sits on the left edge at top + offset, clamped so half the arrow
                    // height fits inside the box. With top 10, bottom 110 and height 28, offset 0
                    // gives 24 and offset 200 gives 110 - 14 - 1 = 95. The body then starts
                    // arrow_width further right.
                    case TOLEFT:
                        ax = left;
                        ay = top + arrow_offset * scaleX;
                        if (ay < top + arrow_height / 2)
                            ay = top + arrow_height / 2;
                        else if (ay >= bottom - arrow_height / 2)
                            ay = bottom - arrow_height / 2 - 1;
                        left += arrow_width;
                        break;
                    // The tip sits one pixel inside the right edge, and the body's right edge
                    // moves left by arrow_width from there.
                    case TORIGHT:
                        ax = right - 1;
                        ay = top + arrow_offset * scaleX;
                        if (ay < top + arrow_height / 2)
                            ay = top + arrow_height / 2;
                        else if (ay >= bottom - arrow_height / 2)
                            ay = bottom - arrow_height / 2 - 1;
                        right = ax - arrow_width;
                        break;
                    // The tip sits on the top edge at left + offset, clamped by half the arrow
                    // height; the body starts arrow_height lower.
                    case TOTOP:
                        ax = left + arrow_offset * scaleY;
                        ay = top;
                        if (ax < left + arrow_height / 2)
                            ax = left + arrow_height / 2;
                        else if (ax >= right - arrow_height / 2)
                            ax = right - arrow_height / 2 - 1;
                        top += arrow_height;
                        break;
                    // The tip sits one pixel above the bottom edge; the body ends arrow_height
                    // above the tip.
                    case TOBOTTOM:
                        ax = left + arrow_offset * scaleY;
                        ay = bottom - 1;
                        if (ax < left + arrow_height / 2)
                            ax = left + arrow_height / 2;
                        else if (ax >= right - arrow_height / 2)
                            ax = right - arrow_height / 2 - 1;
                        bottom = ay - arrow_height;
                        break;
                }
                // NON leaves the box unchanged in the switch and draws a plain or rounded
                // rectangle without an arrow.
                if (focusDir == ArrowDirection.NON) {
                    if (radius <= 2)
                        path.addRect(new RectF(left, top, right, bottom), Path.Direction.CW);
                    else
                        path.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
                } else {
                    // The outline is traced clockwise: top-left corner, top edge, top-right
                    // corner, right edge, and so on around, then closed. Each edge carries the
                    // arrow if it faces that way, and a radius of 2 or less gives square corners.
                    if (radius <= 2)
                        path.moveTo(left, top);
                    else {
                        arrow_start.x = left;
                        arrow_start.y = top + radius;
                        arrow_end.x = left + radius;
                        arrow_end.y = top;
                        arrow_center = new PointF(left + radius, top + radius);
                        path.moveTo(arrow_start.x, arrow_start.y);
                        // The 90-degree sweep from 180 runs from the left side of the corner
                        // circle to its top.
                        path.arcTo(new RectF(arrow_center.x - radius, arrow_center.y - radius, arrow_center.x + radius, arrow_center.y + radius), 180, 90, false);
                    }
                    if (focusDir == ArrowDirection.TOTOP) {
                        //top arrow
                        aw = ax - arrow_width / 2;
                        if (aw >= right - radius)
                            aw = right - radius - 1;
                        if (aw <= left + radius)
                            aw = left + radius + 1;
                        float ah = aw + arrow_width;
                        if (ah >= right - radius)
                            ah = right - radius - 1;
                        if (ah <= left + radius)
                            ah = left + radius + 1;
                        path.lineTo(aw, top);
                        path.lineTo(ax, ay);
                        path.lineTo(ah, top);
                    }
                    if (radius <= 2)
                        path.lineTo(right, top);
                    else {
                        arrow_start.x = right - radius;
                        arrow_start.y = top;
                        arrow_end.x = right;
                        arrow_end.y = top + radius;
                        arrow_center = new PointF(right - radius, top + radius);
                        path.lineTo(arrow_start.x, arrow_start.y);
                        path.arcTo(new RectF(arrow_center.x - radius, arrow_center.y - radius, arrow_center.x + radius, arrow_center.y + radius), -90, 90, false);
                    }
                    if (focusDir == ArrowDirection.TORIGHT) {
                        //right arrow
                        aw = ay - arrow_height / 2;
                        if (aw >= bottom - radius)
                            aw = bottom - radius - 1;
                        if (aw <= top + radius)
                            aw = top + radius + 1;
                        float ah = aw + arrow_height;
                        if (ah >= bottom - radius)
                            ah = bottom - radius - 1;
                        if (ah <= top + radius)
                            ah = top + radius + 1;
                        path.lineTo(right, aw);
                        path.lineTo(ax, ay);
                        path.lineTo(right, ah);
                    }
                    if (radius <= 2)
                        path.lineTo(right, bottom);
                    else {
                        arrow_start.x = right;
                        arrow_start.y = bottom - radius;
                        arrow_end.x = right - radius;
                        arrow_end.y = bottom;
                        arrow_center = new PointF(right - radius, bottom - radius);
                        path.lineTo(arrow_start.x, arrow_start.y);
                        path.arcTo(new RectF(arrow_center.x - radius, arrow_center.y - radius, arrow_center.x + radius, arrow_center.y + radius), 0, 90, false);
                    }
                    if (focusDir == ArrowDirection.TOBOTTOM) {
                        //bottom arrow
                        aw = ax + arrow_width / 2;
                        if (aw >= right - radius)
                            aw = right - radius - 1;
                        if (aw <= left + radius)
                            aw = left + radius + 1;
                        float ah = aw - arrow_width;
                        if (ah >= right - radius)
                            ah = right - radius - 1;
                        if (ah <= left + radius)
                            ah = left + radius + 1;
                        path.lineTo(aw, bottom);
                        path.lineTo(ax, ay);
                        path.lineTo(ah, bottom);
                    }
                    if (radius <= 2)
                        path.lineTo(left, bottom);
                    else {
                        arrow_start.x = left + radius;
                        arrow_start.y = bottom;
                        arrow_end.x = right;
                        arrow_end.y = bottom - radius;
                        arrow_center = new PointF(left + radius, bottom - radius);
                        path.lineTo(arrow_start.x, arrow_start.y);
                        path.arcTo(new RectF(arrow_center.x - radius, arrow_center.y - radius, arrow_center.x + radius, arrow_center.y + radius), 90, 90, false);
                    }
                    if (focusDir == ArrowDirection.TOLEFT) {
                        //left arrow
                        aw = ay + arrow_height / 2;
                        if (aw >= bottom - radius)
                            aw = bottom - radius - 1;
                        if (aw <= top + radius)
                            aw = top + radius + 1;
                        float ah = aw - arrow_height;
                        if (ah >= bottom - radius)
                            ah = bottom - radius - 1;
                        if (ah <= top + radius)
                            ah = top + radius + 1;
                        path.lineTo(left, aw);
                        path.lineTo(ax, ay);
                        path.lineTo(left, ah);
                    }
                    // Closing joins the left edge back to the top-left start point.
                    path.close();
                }
                // The shape is published through the inherited clipPath field.
                clipPath = path;
                // The shader is removed first so the shadow is painted in its solid color.
                fillPaint.setShader(null);
                if (shadow != null && shadow.isVisible()) {
                    // The canvas is translated by the unscaled shadow offset and translated back,
                    // so later drawing is not shifted.
                    canvas.translate(shadow.shadowDx, shadow.shadowDy);
                    fillPaint.setColor(shadow.shadowColor);
                    canvas.drawPath(path, fillPaint);
                    canvas.translate(-shadow.shadowDx, -shadow.shadowDy);
                }
                // colors[0] remains the fill unless a face background overrides it.
                fillPaint.setColor(color);
                if (fill != null) {
                    Shader shader = null;
                    // The gradient vector is a fraction of the shrunk width and height, anchored
                    // at the outer corner. Offsets 1 and 0 with width 192 give a horizontal ramp
                    // over 192 px. GRADIENT1 and GRADIENT2 ignore these and ramp vertically over a
                    // quarter or three quarters of the height.
                    float dx = fill.offsetX * width;
                    float dy = fill.offsetY * height;
                    switch (fill.type) {
                        case FILL:
                            fillPaint.setColor(fill.startColor);
                            break;
                        case GRADIENT:
                            fillPaint.setColor(fill.startColor);
                            shader = new LinearGradient(outerLeft, outerTop, dx + outerLeft, dy + outerTop, fill.startColor, fill.endColor, Shader.TileMode.CLAMP);
                            break;
                        case REPEAT:
                            fillPaint.setColor(fill.startColor);
                            shader = new LinearGradient(outerLeft, outerTop, dx + outerLeft, dy + outerTop, fill.startColor, fill.endColor, Shader.TileMode.REPEAT);
                            break;
                        case MIRROR:
                            fillPaint.setColor(fill.startColor);
                            shader = new LinearGradient(outerLeft, outerTop, dx + outerLeft, dy + outerTop, fill.startColor, fill.endColor, Shader.TileMode.MIRROR);
                            break;
                        case GRADIENT1:
                            fillPaint.setColor(fill.startColor);
                            shader = new LinearGradient(outerLeft, outerTop, outerLeft, outerTop + height / 4, fill.startColor, fill.endColor, Shader.TileMode.CLAMP);
                            break;
                        case GRADIENT2:
                            fillPaint.setColor(fill.startColor);
                            shader = new LinearGradient(outerLeft, outerTop, outerLeft, outerTop + 3 * height / 4, fill.startColor, fill.endColor, Shader.TileMode.CLAMP);
                            break;
                    }
                    fillPaint.setShader(shader);
                }
                canvas.drawPath(path, fillPaint);
                // The outline is stroked with textPaint, which carries the stroke width, outline
                // color and dash set at the top.
                if (strokeWidth > 0) {
                    textPaint.setColor(outlineColor);
                    canvas.drawPath(path, textPaint);
                }
                // Clears the dash set above once the outline is stroked, so the dash does not
                // carry over to the text or to other elements that share the paint.
                textPaint.setPathEffect(null);
                if (text != null) {
                    // Text starts at the body's top-left after the arrow cut, shifted by the left
                    // and top margins; right and bottom stay the body edges.
                    if (margin != null) {
                        left += margin.left;
                        top += margin.top;
                    }
                    // Lines exist only after text.layout, which updateBounds performs.
                    if (text.isLaidOut()) {
                        TextRun[] lines = text.getLines();
                        if (lines != null) {
                            canvas.save();
                            // Lines that overflow the body are cut off; restore removes the clip
                            // for later drawing.
                            canvas.clipRect(new RectF(left, top, right, bottom));
                            for (TextRun s : lines)
                                s.draw(canvas, textPaint, left, top);
                            canvas.restore();
                        }
                    }
                }
            }
            // Repeated here so the paints are also reset when the 32-pixel check skipped the
            // drawing.
            textPaint.setPathEffect(null);
            fillPaint.setShader(null);
        }
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Uses clipRegion when set, truncating the point to integers; otherwise it uses the bounds
        // rectangle, which includes the shadow and offsets.
        if (clipRegion != null)
            return clipRegion.contains((int) x, (int) y);
        return bounds.contains(x, y);
    }

    @Override
    public boolean updateBounds(float sy, float scaleX, float scaleY, Paint textPaint) {
        // Leaves bounds and the measured flag unchanged when the arrays are too short.
        if (!isInteractive())
            return false;
        PointF pt = points[0];
        float x = pt.x * scaleX;
        float y = pt.y * scaleY;
        float w = width.resolve(anchorX);
        if (width.getUnit() == DimensionUnit.PIXEL)
            w *= scaleX;
        float h = height.resolve(anchorY);
        if (height.getUnit() == DimensionUnit.PIXEL)
            h *= scaleY;
        // Starting box at the scaled anchor point; the text and shadow steps below may widen it.
        float right = x + w;
        float bottom = y + h;
        bounds.left = x;
        bounds.top = y;
        bounds.right = right;
        bounds.bottom = bottom;
        // Text layout follows the same 32-pixel threshold that draw uses.
        if (text != null) {
            w = right - x;
            if (w > 32) {
                float arrow_width = (lengths.length >= 2) ? lengths[1] : 32;
                arrow_width *= scaleX;
                float arrow_height = (lengths.length >= 3) ? lengths[2] : 28;
                arrow_height *= scaleY;
                // extra extent added to the wrapped size for top and bottom arrows
                float r_offset = arrow_height;
                // Left and right arrows narrow the text column by the arrow width, with one extra
                // pixel on the right to match draw's tip. Top and bottom arrows keep r_offset so a
                // wrapped size grows by arrow_height. NON adds nothing.
                switch (focusDir) {
                    case TOLEFT:
                        x += arrow_width;
                        r_offset = 0;
                        break;
                    case TORIGHT:
                        r_offset = 0;
                        right = right - 1 - arrow_width;
                        break;
                    case TOTOP:
                    case TOBOTTOM:
                        break;
                    default:
                        r_offset = 0;
                        break;
                }
                // Without a margin hp stays 8 unscaled. With one it becomes offset.pointY (or 8)
                // times sy, truncated, so pointY 5 and sy 1.5 give 7.
                float hp = 8;
                if (margin != null) {
                    if (margin.offset != null)
                        hp = margin.offset.pointY;
                    hp = (int) (hp * sy);
                    x += margin.left;
                    right -= margin.right;
                }
                // Missing entries fall back to font height -1, weight 0, slant 1 and the default
                // style's text and shadow colors.
                float fontHeight = (sizes.length >= 3) ? sizes[2] : -1;
                float fontWeight = (sizes.length >= 4) ? sizes[3] : 0;
                float fontSlant = (sizes.length >= 5) ? sizes[4] : 1;
                int fontColor = (colors.length >= 3) ? colors[2] : UiStyle.defaultStyle.text;
                int fontHilight = (colors.length >= 4) ? colors[3] : UiStyle.defaultStyle.textShadow;
                // Text gets the column width truncated to int. For example, box 0..200 with a left
                // arrow of 32 and margins 4 and 4 gives 36..196, so 160.
                text.layout((int) (right - x), (int) hp, sy, textPaint, fontHeight, fontWeight, fontSlant, fontColor, fontHilight);
                // A wrapped size is the text size plus r_offset plus margins, which replaces the
                // resolved dimension on that axis.
                if (width.getUnit() == DimensionUnit.WRAP_CONTENT) {
                    bounds.right = bounds.left + text.getWidth() + r_offset;
                    if (margin != null)
                        bounds.right += margin.getHorizontal();
                }
                if (height.getUnit() == DimensionUnit.WRAP_CONTENT) {
                    bounds.bottom = bounds.top + text.getHeight() + r_offset;
                    if (margin != null)
                        bounds.bottom += margin.getVertical();
                }
            }
        }
        // The shadow widens bounds toward the side its offset points, scaled; shadowDx -3 with
        // scaleX 2 moves left by 6.
        if (shadow != null && shadow.isVisible()) {
            if (shadow.shadowDx < 0)
                bounds.left += shadow.shadowDx * scaleX;
            else
                bounds.right += shadow.shadowDx * scaleX;
            if (shadow.shadowDy < 0)
                bounds.top += shadow.shadowDy * scaleY;
            else
                bounds.bottom += shadow.shadowDy * scaleY;
        }
        // Offsets shift the whole box after sizing, resolved the same way draw resolves them.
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
        bounds.left += offsetX;
        bounds.top += offsetY;
        bounds.right += offsetX;
        bounds.bottom += offsetY;
        // Marks the element as measured for its callers.
        measured = true;
        return true;
    }

    @Override
    protected boolean applyAttribute(String key, String value) {
        // Keys match ignoring case, and a repeated key replaces the earlier value. Unrecognized
        // keys change nothing but still return true.
        if (key.equalsIgnoreCase("face"))
            fill = new Background(value);
        else if (key.equalsIgnoreCase("textmargin"))
            margin = new Margin(value);
        else if (key.equalsIgnoreCase("focusdir"))
            focusDir = parseDirection(value);
        else if (key.equalsIgnoreCase("text")) {
            // With a theme set, the text value is passed through the theme's string resolution
            // first.
            if (UiStyle.currentTheme != null)
                text = new TextBlock(UiStyle.currentTheme.resolveString(value, null));
            else
                text = new TextBlock(value);
        } else if (key.equalsIgnoreCase("shadow"))
            shadow = ShadowStyle.parse(value);

        return true;
    }

    @Override
    public boolean isInteractive() {
        // These minimums cover every fixed index draw and updateBounds read: sizes[0..1],
        // colors[0..1], points[0] and lengths[0].
        return sizes != null && sizes.length >= 2 && colors != null && colors.length >= 2
                && points != null && points.length >= 1 && lengths != null && lengths.length >= 1;
    }

}

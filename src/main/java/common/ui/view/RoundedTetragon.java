/*
 * Draws a four-sided shape with horizontal top and bottom edges and left and right sides that lean
 * by two configurable angles, with optional rounded corners, a shadow, a gradient face and a
 * dashed border. applyAttribute stores the face, margin, angles and shadow. updateBounds turns the
 * inherited sizes, colors, points and lengths arrays into a bounding box and a sharp-cornered
 * Region, which hitTest checks points against. draw rebuilds the rounded path on every call and
 * paints the shadow, then the fill, then the border. All three methods do nothing unless
 * isInteractive finds those arrays long enough to index.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Background;
import common.ui.Margin;
import common.ui.ShadowStyle;
import common.ui.UiStyle;

import java.util.ArrayList;

/**
 * Four point polygon (tetragon) with optionally rounded corners.
 */
public class RoundedTetragon extends ViewElement{
    
    /**
     * Optional face style. When set, its colors and shader replace colors[0] as the fill.
     */
    private Background face = null;
    /**
     * Optional outward padding added to each side of the box before the shape is built, both when
     * drawing and when measuring.
     */
    private Margin margin = null;
    /**
     * Interior angle in degrees at the top-left corner. The bottom-left corner uses 180 minus
     * this, so the left side is one straight line; 90 gives a vertical side, and applyAttribute
     * keeps the value within 1..179.
     */
    private float firstAngle = 120;
    /**
     * Interior angle for the right side: the top-right corner uses it and the bottom-right corner
     * uses 180 minus it.
     */
    private float secondAngle = 120;
    /**
     * Optional shadow. When visible it is painted offset beneath the fill and widens bounds toward
     * the offset.
     */
    private ShadowStyle shadow = null;
    
    public RoundedTetragon() {
        type = ElementType.TETRAGON;
    }

    /**
     * Builds the outline in canvas coordinates shifted by xx and yy, then paints it. z scales only
     * the border width, while puW and puH turn the unit position and lengths into pixels. p
     * strokes the border and falls back to a text paint when null; pSolid paints the shadow and
     * fill and has no fallback, so callers must supply it.
     */
    @Override
    public void draw(Canvas c, float xx, float yy, float z, float puW, float puH, Paint p, Paint pSolid) {
        if (!isInteractive()) {
            return;
        }
        // Only the border width is scaled by z; the corner radii in sizes[1] to sizes[4] are used
        // as given.
        float bw = sizes[0]*z;
        int faceColor = colors[0];
        int borderColor = colors[1];
        if (p == null) {
            p = UiStyle.textPaint(-1);
        }
        p.setStrokeWidth(bw);
        p.setColor(borderColor);
        // Phase 1 shifts the dash pattern by one unit. The effect is cleared before the fill and
        // set again just before the border is stroked.
        if (dash != null) {
            p.setPathEffect(new DashPathEffect(dash, 1));
        }
        // The anchor point and fixed lengths are multiples of the unit sizes puW and puH.
        PointF point = points[0];
        float rx = point.x*puW;
        float ry = point.y*puH;
        float lw = lengths[0];
        float lh = lengths[1];
        // A negative length stretches the box to lastX (and lastY below) instead; for example rx
        // 40 and lastX 240 give lw 200.
        if (lw < 0) { //relative mode
            lw = lastX - rx;
        } else {
            lw *= puW;
        }
        if (lh < 0) { //relative mode
            lh = lastY - ry;
        } else {
            lh *= puH;
        }
        float left = rx+xx;
        float top = ry+yy;
        float right = left + lw;
        float bottom = top + lh;
        // Margins push each edge outward, so the shape grows beyond its lengths by the margin on
        // every side.
        if (margin != null) {
            left -= margin.left;
            top -= margin.top;
            right += margin.right;
            bottom += margin.bottom;
        }
        // A 4 px border moves each edge 2 px inward, so the stroke, which is centred on the path,
        // ends exactly at the margin box.
        if (bw > 0) {
            //reduce half border,otherwize it's border exceed margin but not inside
            float halfBorder = bw/2;
            top += halfBorder;
            bottom -= halfBorder;
            left += halfBorder;
            right -= halfBorder;
        }
        float width = right - left;
        float height = bottom - top;
        
        Path path = new Path();
        // A box of 4 px or less in either direction leaves the path empty, so nothing is filled or
        // stroked and clipPath is not replaced.
        if (width > 4 && height > 4) {
            //line1 : top left
            float lt = sizes[1];
            //line2 : top right
            float rt = sizes[2];
            //line3: bottom left
            float lb = sizes[3];
            //line4: bottom right
            float rb = sizes[4];
            // These are the tangent points where a corner arc meets its two edges. innerLeft lies
            // on the incoming edge and is where the path moves or lines to before each arc.
            PointF innerLeft = new PointF(); //arc line to line1
            PointF innerRight = new PointF(); //arc line to line2
            float angle = this.firstAngle;
            // A radius of 2 or less gives a sharp corner. Above 90 degrees the top corner moves
            // right by height / tan(180° − angle): angle 120 and height 100 give 100 / tan 60° ≈
            // 57.7. Below 90 it stays at left, and the bottom-left corner moves in instead.
            if (lt<=2) {
                if (angle == 90) {
                    path.moveTo(left,top);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    path.moveTo(left+offset, top);
                } else {
                    path.moveTo(left,top);
                }
            } else {
                // For a square corner the circle's centre sits lt in from both edges, and a 90°
                // sweep from 180° runs from the left edge up to the top edge.
                if (angle == 90) {
                    innerLeft.x = left;
                    innerLeft.y = top + lt;
                    innerRight.x = left + lt;
                    innerRight.y = top;
                    float cx = left+lt;
                    float cy = top+lt;
                    path.moveTo(innerLeft.x, innerLeft.y);
                    RectF rect = new RectF(cx-lt,cy-lt,cx+lt,cy+lt);
                    path.arcTo(rect, 180, 90);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    double aa = toRadians(angle)/2;
                    float cx = left+offset+(float)((lt)/Math.tan(aa));
                    float cy = top+lt;
                    innerRight.x = cx;
                    innerRight.y = top;
                    double aa2  = Math.PI - aa*2;
                    double radians = -Math.PI/2 - aa2;
                    innerLeft.x = cx + (float)Math.cos(radians)*lt;
                    innerLeft.y = cy + (float)Math.sin(radians)*lt;
                    path.moveTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-lt,cy-lt,cx+lt,cy+lt);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 270 - aa3, aa3);
                } else {
                    double aa = toRadians(angle)/2;
                    float cx = left+(float)((lt)/Math.tan(aa));
                    float cy = top+lt;
                    innerRight.x = cx;
                    innerRight.y = top;
                    double aa2  = Math.PI - aa*2;
                    double radians = -Math.PI/2 - aa2;
                    innerLeft.x = cx + (float)Math.cos(radians)*lt;
                    innerLeft.y = cy + (float)Math.sin(radians)*lt;
                    path.moveTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-lt,cy-lt,cx+lt,cy+lt);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 270 - aa3, aa3);
                }
            }
            
            //draw from left line to right line
            angle = this.secondAngle;
            // The top-right corner mirrors the top-left one: the top edge ends at right, or at
            // right − offset when the angle is over 90.
            if (rt<=2) {
                if (angle == 90) {
                    path.lineTo(right, top);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    path.lineTo(right-offset, top);
                } else {
                    path.lineTo(right, top);
                }
            } else {
                // For a square corner the arc runs from the top of the circle (−90°) through 90°
                // of sweep to the right edge.
                if (angle == 90) {
                    innerLeft.x = right - rt;
                    innerLeft.y = top;
                    innerRight.x = right;
                    innerRight.y = top + rt;
                    float cx = right-rt;
                    float cy = top+rt;
                    path.lineTo(innerLeft.x, innerLeft.y);
                    RectF rect = new RectF(cx-rt,cy-rt,cx+rt,cy+rt);
                    path.arcTo(rect, -90, 90);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    double aa = toRadians(angle)/2;
                    float cx = right-offset-(float)((rt)/Math.tan(aa));
                    float cy = top+rt;
                    innerLeft.x = cx;
                    innerLeft.y = top;
                    double aa2  = Math.PI - aa*2;
                    double radians = aa2 + -Math.PI/2;
                    innerRight.x = cx + (float)Math.cos(radians)*rt;
                    innerRight.y = cy + (float)Math.sin(radians)*rt;
                    path.lineTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-rt,cy-rt,cx+rt,cy+rt);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 270, aa3);
                } else {
                    double aa = toRadians(angle)/2;
                    float cx = right-(float)((rt)/Math.tan(aa));
                    float cy = top+rt;
                    innerLeft.x = cx;
                    innerLeft.y = top;
                    double aa2  = Math.PI - aa*2;
                    double radians = -Math.PI/2 - aa2;
                    innerRight.x = cx + (float)Math.cos(radians)*rt;
                    innerRight.y = cy + (float)Math.sin(radians)*rt;
                    path.lineTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-rt,cy-rt,cx+rt,cy+rt);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 270, aa3);
                }
            }
            
            //draw from right line to bottom right line 
            angle = 180 - this.secondAngle;
            // The bottom-right corner uses 180 − secondAngle. A top-right angle of 120 gives 60
            // here, so the bottom edge ends at right; a top-right angle of 60 gives 120, so it
            // ends at right − offset.
            if (rb<=2) {
                if (angle == 90) {
                    path.lineTo(right, bottom);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    path.lineTo(right-offset, bottom);
                } else {
                    path.lineTo(right, bottom);
                }
            } else {
                // For a square corner the arc runs from the right side of the circle (0°) through
                // 90° to the bottom edge.
                if (angle == 90) {
                    innerLeft.x = right;
                    innerLeft.y = bottom - rb;
                    innerRight.x = right - rb;
                    innerRight.y = bottom;
                    float cx = right-rb;
                    float cy = bottom-rb;
                    path.lineTo(innerLeft.x, innerLeft.y);
                    RectF rect = new RectF(cx-rb,cy-rb,cx+rb,cy+rb);
                    path.arcTo(rect, 0, 90);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    double aa = toRadians(angle)/2;
                    float cx = right-offset-(float)((rb)/Math.tan(aa));
                    float cy = bottom-rb;
                    innerRight.x = cx;
                    innerRight.y = bottom;
                    double aa2  = Math.PI - aa*2;
                    double radians = Math.PI/2 - aa2;
                    innerLeft.x = cx + (float)Math.cos(radians)*rb;
                    innerLeft.y = cy + (float)Math.sin(radians)*rb;
                    path.lineTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-rb,cy-rb,cx+rb,cy+rb);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 90 - aa3, aa3);
                } else {
                    double aa = toRadians(angle)/2;
                    float cx = right-(float)((rb)/Math.tan(aa));
                    float cy = bottom-rb;
                    innerRight.x = cx;
                    innerRight.y = bottom;
                    double aa2  = Math.PI - aa*2;
                    double radians = Math.PI/2 - aa2;
                    innerLeft.x = cx + (float)Math.cos(radians)*rb;
                    innerLeft.y = cy + (float)Math.sin(radians)*rb;
                    path.lineTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-rb,cy-rb,cx+rb,cy+rb);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 90 - aa3, aa3);
                }
            }
            
            //draw from bottom right line to bottom left line 
            angle = 180 - this.firstAngle;
            // The bottom-left corner uses 180 − firstAngle, which pairs it with the top-left
            // corner so the left side stays straight.
            if (lb<=2) {
                if (angle == 90) {
                    path.lineTo(left, bottom);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    path.lineTo(left+offset, bottom);
                } else {
                    path.lineTo(left, bottom);
                }
            } else {
                // For a square corner the arc runs from the bottom of the circle (90°) through 90°
                // to the left edge.
                if (angle == 90) {
                    innerLeft.x = left + lb;
                    innerLeft.y = bottom;
                    innerRight.x = right;
                    innerRight.y = bottom - lb;
                    float cx = left+lb;
                    float cy = bottom-lb;
                    path.lineTo(innerLeft.x, innerLeft.y);
                    RectF rect = new RectF(cx-lb,cy-lb,cx+lb,cy+lb);
                    path.arcTo(rect, 90, 90);
                } else if (angle > 90) {
                    float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                    double aa = toRadians(angle)/2;
                    float cx = left+offset+(float)((lb)/Math.tan(aa));
                    float cy = bottom-lb;
                    innerLeft.x = cx;
                    innerLeft.y = bottom;
                    double aa2  = Math.PI - aa*2;
                    double radians = Math.PI/2 + aa2;
                    innerRight.x = cx + (float)Math.cos(radians)*lb;
                    innerRight.y = cy + (float)Math.sin(radians)*lb;
                    path.lineTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-lb,cy-lb,cx+lb,cy+lb);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 90, aa3);
                } else {
                    double aa = toRadians(angle)/2;
                    float cx = left+(float)((lb)/Math.tan(aa));
                    float cy = bottom-lb;
                    innerLeft.x = cx;
                    innerLeft.y = bottom;
                    double aa2  = Math.PI - aa*2;
                    double radians = Math.PI/2 + aa2;
                    innerRight.x = cx + (float)Math.cos(radians)*lb;
                    innerRight.y = cy + (float)Math.sin(radians)*lb;
                    path.lineTo(innerLeft.x,innerLeft.y);
                    RectF rect = new RectF(cx-lb,cy-lb,cx+lb,cy+lb);
                    float aa3 = (90 - angle/2.0f) * 2;
                    path.arcTo(rect, 90, aa3);
                }
            }
            // Closing the path draws the left side back to the first point of the top-left corner.
            path.close();

            // The rounded outline is kept in clipPath. hitTest instead uses the sharp-cornered
            // clipRegion built by updateBounds.
            clipPath = path;
        }
        
        // Clears any dash or shader left on the shared paints, so the shadow and fill start plain.
        p.setPathEffect(null);
        pSolid.setShader(null);
        
        // The shadow is drawn first, with the canvas shifted by its offset and then shifted back,
        // so the fill covers everything but the offset strip.
        if (shadow != null && shadow.isVisible()) {
            c.translate(shadow.shadowDx, shadow.shadowDy);
            pSolid.setColor(shadow.shadowColor);
            c.drawPath(path, pSolid);
            c.translate(-shadow.shadowDx, -shadow.shadowDy);
        }
        
        // The fill is colors[0] unless the face overrides it.
        pSolid.setColor(faceColor);
        if (face != null) {
            // Gradient ends are fractions of lw and lh, which exclude the margin and the border
            // inset; offsetX 1, offsetY 0 and lw 200 give a 200 px horizontal blend starting at
            // left.
            float tx = face.offsetX * lw;
            float ty = face.offsetY * lh;
            Shader shader = null;
            switch (face.type) {
                case FILL:
                    pSolid.setColor(face.startColor);
                    break;
                case GRADIENT:
                    pSolid.setColor(face.startColor);
                    shader = new LinearGradient(left, top, left+tx, top+ty, face.startColor, face.endColor, Shader.TileMode.CLAMP);
                    break;
                case GRADIENT1:
                    pSolid.setColor(face.startColor);
                    // GRADIENT1 blends vertically over the top quarter of lh and GRADIENT2 over
                    // the top three quarters, holding endColor beyond that; lh 200 gives a 50 px
                    // blend for GRADIENT1.
                    shader = new LinearGradient(left, top, left, top+lh/4, face.startColor, face.endColor, Shader.TileMode.CLAMP);
                    break;
                case GRADIENT2:
                    pSolid.setColor(face.startColor);
                    shader = new LinearGradient(left, top, left, top+lh*3/4, face.startColor, face.endColor, Shader.TileMode.CLAMP);
                    break;
                // MIRROR and REPEAT use the same line as GRADIENT, but tile the blend past its end
                // instead of clamping it.
                case MIRROR:
                    pSolid.setColor(face.startColor);
                    shader = new LinearGradient(left, top, left+tx, top+ty, face.startColor, face.endColor, Shader.TileMode.MIRROR);
                    break;
                case REPEAT:
                    pSolid.setColor(face.startColor);
                    shader = new LinearGradient(left, top, left+tx, top+ty, face.startColor, face.endColor, Shader.TileMode.REPEAT);
                    break;
                // Any other type sets neither a color nor a shader, so the fill stays colors[0].
                default:
                    break;
            }
            pSolid.setShader(shader);
        }
        c.drawPath(path, pSolid);
        
        // The border is stroked last so it lies over the fill.
        if (bw > 0) {
            p.setColor(borderColor);
            if (dash != null) {
                p.setPathEffect(new DashPathEffect(dash, 1));
            }
            c.drawPath(path, p);
        }
        // Leaves both paints with no effect or shader for the next caller.
        p.setPathEffect(null);
        pSolid.setShader(null);
    }
    
    /**
     * Uses the polygon region once updateBounds has built one, truncating x and y to whole pixels.
     * Otherwise it falls back to the rectangular bounds, which include any shadow offset.
     */
    @Override
    public boolean hitTest(float x, float y) {
        if (clipRegion != null) {
            return clipRegion.contains((int)x, (int)y);
        } else {
            return bounds.contains(x, y);
        }
    }

    /**
     * Computes bounds in element coordinates, without the xx and yy offset that draw adds. Returns
     * false and leaves bounds untouched when isInteractive fails.
     */
    @Override
    public boolean updateBounds(float z, float puW, float puH, Paint p) {
        if (!isInteractive()) {
            return false;
        }
        PointF point = points[0];
        float rx = point.x*puW;
        float ry = point.y*puH;
        
        // These extra extents apply only when colors[2] exists and is non-zero. sizes[2] and
        // sizes[3] grow the left and top, sizes[4] and sizes[5] grow the right and bottom, each
        // scaled by z, and a missing entry counts as 0. Because isInteractive requires five sizes,
        // only sizes[5] can be missing.
        float fw = sizes.length >= 3 ? sizes[2]*z : 0;
        float fh = sizes.length >= 4 ? sizes[3]*z : 0;
        float fw1 = sizes.length >= 5 ? sizes[4]*z : 0;
        float fh1 = sizes.length >= 6 ? sizes[5]*z : 0;

        float lw = lengths[0];
        float lh = lengths[1];
        if (lw < 0) { //relative mode
            lw = lastX - rx;
        } else {
            lw *= puW;
        }
        if (lh < 0) { //relative mode
            lh = lastY - ry;
        } else {
            lh *= puH;
        }
        
        float left = rx;
        float top = ry;
        float right = lw + rx;
        float bottom = lh + ry;
        if (margin != null) {
            left -= margin.left;
            top -= margin.top;
            right += margin.right;
            bottom += margin.bottom;
        }
        if ((colors.length >= 3 ? colors[2] : 0) != 0) {
            left -= fw;
            top -= fh;
            right += fw1;
            bottom += fh1;
        }
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
        // The shadow widens bounds only on the side it falls: shadowDx −6 extends the left by 6
        // px, and +6 extends the right.
        if (shadow != null && shadow.isVisible()) {
            if (shadow.shadowDx < 0) {
                bounds.left += shadow.shadowDx;
            } else {
                bounds.right += shadow.shadowDx;
            }
            if (shadow.shadowDy < 0) {
                bounds.top += shadow.shadowDy;
            } else {
                bounds.bottom += shadow.shadowDy;
            }
        }
        measured = true;
        
        float width = right - left;
        float height = bottom - top;
        
        // The hit shape has the same slanted sides as the drawing but sharp corners and no
        // half-border inset, built from the margin- and colors[2]-expanded box. A box of 4 px or
        // less in either direction leaves clipRegion as it was.
        if (width > 4 && height > 4) {
            float angle = this.firstAngle;
            Path path = new Path();
            if (angle == 90) {
                path.moveTo(left,top);
            } else if (angle > 90) {
                float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                path.moveTo(left+offset, top);
            } else {
                path.moveTo(left,top);
            }
            angle = this.secondAngle;
            if (angle == 90) {
                path.lineTo(right, top);
            } else if (angle > 90) {
                float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                path.lineTo(right-offset, top);
            } else {
                path.lineTo(right, top);
            }
            angle = 180 - this.secondAngle;
            if (angle == 90) {
                path.lineTo(right, bottom);
            } else if (angle > 90) {
                float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                path.lineTo(right-offset, bottom);
            } else {
                path.lineTo(right, bottom);
            }
            angle = 180 - this.firstAngle;
            if (angle == 90) {
                path.lineTo(left, bottom);
            } else if (angle > 90) {
                float offset = height/(float)Math.tan(Math.PI - toRadians(angle));
                path.lineTo(left+offset, bottom);
            } else {
                path.lineTo(left, bottom);
            }
            path.close();
            
            clipRegion = new Region();
            // The clip limits the region to the bounds rectangle, with its coordinates truncated
            // to int.
            clipRegion.setPath(path, new Region((int)bounds.left,(int)bounds.top,(int)bounds.right,(int)bounds.bottom));
        }
        
        return true;
    }
    
    /**
     * Names are matched ignoring case. Unknown names are ignored, and the method returns true for
     * every name.
     */
    @Override
    protected boolean applyAttribute(String name, String value) {
        if (name.equalsIgnoreCase("face")) {
            face = new Background(value);
        } else if (name.equalsIgnoreCase("margin")) {
            margin = new Margin(value);
        } else if (name.equalsIgnoreCase("angles")) {
            // Needs at least two comma-separated values, with the current angles passed as parse
            // fallbacks. Clamping to 1..179 keeps tan(180° − angle) and tan(angle/2) away from
            // zero, which would make the offsets and corner centres infinite; "200,-5" becomes 179
            // and 1.
            ArrayList<String> angles = TextUtils.splitByChar(value, ',');
            if (angles != null && angles.size() >= 2) {
                this.firstAngle = ValueParser.parseFloat(angles.get(0), firstAngle);
                this.secondAngle = ValueParser.parseFloat(angles.get(1), secondAngle);
                if (this.firstAngle <= 0) {
                    this.firstAngle = 1;
                } else if (this.firstAngle >= 180) {
                    this.firstAngle = 179;
                }
                if (this.secondAngle <= 0) {
                    this.secondAngle = 1;
                } else if (this.secondAngle >= 180) {
                    this.secondAngle = 179;
                }
            }
        } else if (name.equalsIgnoreCase("shadow")) {
            shadow = ShadowStyle.parse(value);
        }
        return true;
    }
    
    /**
     * True only when every index that draw and updateBounds read unconditionally exists: five
     * sizes (the border width and four corner radii), two colors, one point and two lengths. Each
     * null check comes before its length check.
     */
    @Override
    public boolean isInteractive() {
        return sizes != null && sizes.length >= 5 && 
                ((colors != null) && colors.length >= 2) && 
                points != null && points.length >= 1 && 
                lengths != null && lengths.length >= 2;
    }
}

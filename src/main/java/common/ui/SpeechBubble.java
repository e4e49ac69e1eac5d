/*
 * Draws a speech bubble whose tail points at an anchor. layout must run first: it measures the
 * text, sizes the body and fills an eight-point outline. draw shifts that outline by its two
 * offset arguments, fills it with a gradient, strokes it, and draws the text over a shadow.
 * contains hit-tests unshifted points against the same corners.
 */
package common.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;

public class SpeechBubble {
    public String text;

    public Rect bounds = new Rect();

    /**
     * Tip of the tail, in the coordinates layout uses before draw adds its offsets.
     */
    public Point anchor = new Point();

    /** visibility flag */
    public boolean visible = true;

    /** true: display the bubble in highlighted colors */
    public boolean highlighted = false;

    public int textColor = -16777216;

    /** -251657985 (0xF10000FF) */
    public int strokeColor = -251657985;

    public int strokeWidth = 2;

    /** -251658240 (0xF1000000) */
    public int borderColor = -251658240;

    public int borderWidth = 4;

    /** -1350532992 (0xAF808080) */
    public int shadowColor = -1350532992;

    /** -520093697 (0xE0FFFFFF, white) */
    public int highlightStart = -520093697;

    /** -251658241 (0xF0FFFFFF, white) */
    public int highlightEnd = -251658241;

    /** -24560 (0xFFFFA010, opaque orange) */
    public int fillStart = -24560;

    /** -788553712 (0xD0FFA010, translucent orange) */
    public int fillEnd = -788553712;

    public float textSize = 25;

    /**
     * Outline in drawing order: 0 tip, 1 left tail base, 2 body bottom-left, 3 top-left, 4
     * top-right, 5 bottom-right, 6 right tail base, 7 tip again.
     */
    private Point corners[] = new Point[8];

    /**
     * Baseline distance below the body top, set by layout.
     */
    private int textOffsetY = 0;

    private int textWidth = 0;

    public SpeechBubble() {
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point();
        }
    }

    public void draw(Canvas canvas, int viewWidth, int viewHeight, Paint strokePaint, Paint solidPaint) {
        Path path = new Path();
        for (int i = 0; i < corners.length; i++) {
            int x = viewWidth + corners[i].x;
            int y = viewHeight + corners[i].y;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        Shader shader = null;
        int left = viewWidth + corners[2].x;
        int right = viewWidth + corners[5].x;
        int top = viewHeight + corners[3].y;
        // Bottom is the anchor row, so the gradient also spans the tail.
        int bottom = viewHeight + corners[0].y;
        if (highlighted) {
            shader = new LinearGradient(left, top, right, bottom, highlightStart, highlightEnd, Shader.TileMode.CLAMP);
        } else {
            shader = new LinearGradient(left, top, right, bottom, fillStart, fillEnd, Shader.TileMode.CLAMP);
        }
        solidPaint.setShader(shader);
        canvas.drawPath(path, solidPaint);
        // Cleared so later fills with the shared solidPaint are not gradient-tinted.
        solidPaint.setShader(null);

        if (borderWidth > 0) {
            strokePaint.setColor(borderColor);
            strokePaint.setStrokeWidth(borderWidth);
            canvas.drawPath(path, strokePaint);
        }

        // Drawn after the border, so a narrower stroke sits inside the wider border line (defaults
        // 4 then 2).
        if (strokeWidth > 0) {
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            canvas.drawPath(path, strokePaint);
        }

        if (this.text != null) {
            strokePaint.setStrokeWidth(0);
            strokePaint.setTextSize(textSize);
            strokePaint.setTextAlign(Paint.Align.CENTER);
            int x = (left + right) / 2;
            int y = textOffsetY + top;
            if (highlighted) {
                // Highlighted text shifts 2 px down-right.
                x += 2;
                y += 2;
            }
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setColor(shadowColor);
            canvas.drawText(this.text, x + 1, y + 1, strokePaint);
            strokePaint.setColor(textColor);
            canvas.drawText(this.text, x, y, strokePaint);
            // Restores STROKE, since the caller's paint is reused.
            strokePaint.setStyle(Paint.Style.STROKE);
        }
    }

    public boolean contains(int x, int y) {
        boolean match = false;
        int left = corners[2].x;
        int right = corners[5].x;
        int top = corners[3].y;
        // Bottom is the tip row, so the hit box covers the tail height too; right and bottom edges
        // are excluded.
        int bottom = corners[0].y;
        if ((x >= left) && (x < right) && (y >= top) && (y < bottom)) {
            match = true;
        }

        return match;
    }

    public boolean layout(Rect reference) {
        boolean success = false;

        int bubbleWidth = 32, bubbleHeight = 24;
        // The cast binds before division: textSize 25 gives padding 12.
        int padding = (int) this.textSize / 2;
        if (this.text != null && this.text.length() > 0) {
            Rect rect = new Rect();
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), rect);

            textWidth = rect.width();
            // rect.height() - rect.bottom equals -rect.top, the glyph height above the baseline,
            // so the baseline sits that far plus padding below the body top.
            textOffsetY = rect.height() - rect.bottom + padding;
            bubbleWidth = textWidth + padding * 2;
            bubbleHeight = rect.height() + padding * 2;
        }

        corners[0].x = anchor.x;
        corners[0].y = anchor.y;
        corners[1].x = anchor.x - bubbleHeight / 3;
        corners[1].y = anchor.y - bubbleHeight;
        // Only the left edge is clamped. Example: anchor (100,200), no text (32x24), padding 12
        // gives corners 1 (92,176), 2 (84,176), 3 (84,152), 4 (116,152), 5 (116,176), 6 (108,176).
        corners[2].x = Math.max(padding, anchor.x - bubbleWidth / 2);
        corners[2].y = corners[1].y;
        corners[3].x = corners[2].x;
        corners[3].y = corners[2].y - bubbleHeight;
        corners[4].x = corners[3].x + bubbleWidth;
        corners[4].y = corners[3].y;
        corners[5].x = corners[4].x;
        corners[5].y = anchor.y - bubbleHeight;
        corners[6].x = anchor.x + bubbleHeight / 3;
        corners[6].y = corners[5].y;
        corners[7].x = corners[0].x;
        corners[7].y = corners[0].y;

        return success;
    }
}

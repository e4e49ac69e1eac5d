/*
 * Draws a multi-line text label anchored at points[0], with an optional background box and shadow.
 * readXml must succeed first: it reads the position, font and alignment, splits the text into
 * lines and measures the unscaled block size into textSize. getBounds and draw both place that
 * block around the anchor using the two alignments, and draw scales it by a clamped ratio.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

import org.w3c.dom.Element;

import common.ui.Alignment;
import common.ui.IntOffset;
import common.ui.UiStyle;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

public class TextOverlay extends Overlay {

    protected String text = null;
    protected String[] lines = null;
    protected float[] lineWidths = null;
    protected float fontSize = 16;
    protected String fontFamily = null;
    protected int fontStyle = Typeface.NORMAL;
    protected Paint textPaint = null;

    Alignment horizontalAlign = Alignment.LEFT;
    Alignment verticalAlign = Alignment.MIDDLE;
    /**
     * Unscaled block width and height in pixels, measured by readXml. offsetX is the widest line
     * plus padding, and offsetY is the line heights plus the padding between lines.
     */
    IntOffset textSize = new IntOffset(0, 0);

    public TextOverlay() {
        type = OverlayType.TEXT;
        // colors[0] is the text colour and colors[1] its shadow; draw also reads colors[2] as the
        // box fill and colors[3] as the box border.
        colors[0] = UiStyle.defaultColor;
        colors[1] = UiStyle.shadowColor;
    }

    @Override
    public Rect getBounds(float ratio) {

        // For example, CENTER and MIDDLE with a 100 by 40 block, ratio 1 and anchor (200,300) give
        // the rect (150,280,250,320).
        float w = textSize.offsetX * ratio;
        float h = textSize.offsetY * ratio;

        float x = 0, y = 0;

        switch (horizontalAlign) {
        case CENTER:
            x = points[0].x - w / 2; break;
        case RIGHT:
            x = points[0].x - w; break;
        default:
            x = points[0].x;
        }
        switch (verticalAlign) {
        case MIDDLE:
            y = points[0].y - h / 2; break;
        case BOTTOM:
            y = points[0].y - h; break;
        default:
            y = points[0].y;
        }

        return new Rect((int)x, (int)y, (int)(x + w), (int)(y + h));

    }

    @Override
    public void draw(Canvas c, float ratio, Paint strokePaint, Paint fillPaint) {
        if (points == null) {
            return;
        }

        // The ratio is kept between 0.7 and 1.5. For example ratio 2 becomes 1.5, which gives
        // textH 24 and paddingH 6 at the default font size 16.
        if (ratio < 0.7)
            ratio = 0.7f;
        if (ratio > 1.5)
            ratio = 1.5f;

        // backgroud rect.
        float textH = fontSize * ratio;
        float paddingH = textH / 4;

        float w = textSize.offsetX * ratio;
        float h = textSize.offsetY * ratio;

        // Without a successful readXml, lines is null and nothing is drawn.
        if (lines == null || textPaint == null) {
            return;
        }

        float x = 0, y = 0;

        switch (horizontalAlign) {
        case CENTER:
            x = points[0].x - w / 2; break;
        case RIGHT:
            x = points[0].x - w; break;
        default:
            x = points[0].x;
        }
        switch (verticalAlign) {
        case MIDDLE:
            y = points[0].y - h / 2; break;
        case BOTTOM:
            y = points[0].y - h; break;
        default:
            y = points[0].y;
        }

        // The box extends half a padding to the left of and above the text, and a full padding to
        // the right and below.
        RectF rect = new RectF(x - paddingH / 2, y - paddingH / 2, x + w + paddingH, y + h + paddingH);

        if (colors[2] != 0) {
            fillPaint.setColor(colors[2]);
            c.drawRect(rect, fillPaint);
        }
        // A border is drawn whenever widths[2] is not negative, in the colour colors[3].
        if (widths[2] >= 0) {
            if (dashPattern != null)
                strokePaint.setPathEffect(new DashPathEffect(dashPattern, 1));
            strokePaint.setStrokeWidth(widths[2] * ratio);
            strokePaint.setColor(colors[3]);
            c.drawRect(rect, strokePaint);
        }

        // text.
        textPaint.setTextSize(textH);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        for (int j = 0; j < lines.length; j++) {
            // ascent is negative, so subtracting it puts the baseline one ascent below y and the
            // glyph tops at y.
            float tx = x, ty = y - fm.ascent;
            if (colors[1] != 0) {
                textPaint.setStrokeWidth(widths[1]);
                textPaint.setColor(colors[1]);
                // The shadow is drawn first, 1 pixel right and down, so the text is painted over
                // it.
                c.drawText(lines[j], tx + 1, ty + 1, textPaint);
            }
            if (colors[0] != 0) {
                textPaint.setStrokeWidth(widths[0]);
                textPaint.setColor(colors[0]);
                c.drawText(lines[j], tx, ty, textPaint);
            }
            // Each line advances by one scaled font size plus padding, matching the unscaled
            // spacing summed in readXml.
            y += (paddingH + textH);
        }
        textPaint.setStyle(Paint.Style.STROKE);

        return;
    }

    /**
     * Each call replaces textPaint with a fresh default paint. Left alignment matters because draw
     * passes the left edge of each line as x.
     */
    public void applyFont() {
        textPaint = UiStyle.defaultPaint();
        textPaint.setTypeface(Typeface.create(fontFamily, fontStyle));
        if (fontSize >= 0) {
            textPaint.setTextSize(fontSize);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public boolean readXml(Element e, Projection p) {
        // If parsePosition fails, nothing else is read and false is returned, leaving lines null.
        boolean positionParsed = parsePosition(e.getAttribute("position"), p);
        if (positionParsed) {
            boolean fontParsed = parseFont(e.getAttribute("font"));
            // An absent, empty or unparsable font still builds textPaint from defaults, which the
            // measuring below needs.
            if (!fontParsed) {
                applyFont();
            }
            if (e.hasAttribute("align"))
                horizontalAlign = Alignment.valueOf(e.getAttribute("align").toUpperCase());
            if (e.hasAttribute("valign"))
                verticalAlign = Alignment.valueOf(e.getAttribute("valign").toUpperCase());

            // getTextContent joins all descendant text; both Windows line ends and literal
            // backslash-n become newlines.
            text = e.getTextContent().replace("\r\n", "\n").replace("\\n", "\n");

            // compute each text line's width and the entire text's size.
            ArrayList<String> tmp = TextUtils.splitByChar(text, '\n');
            lines = new String[tmp.size()];
            lineWidths = new float[tmp.size()];
            // Measuring uses the unscaled fontSize, and draw scales the result later. For lines
            // measuring 14 and 30 at size 16, padding is 4, offsetY is 16 + 4 + 16 = 36 and
            // offsetX is 30 + 4 = 34.
            textPaint.setTextSize(fontSize);
            float padding = fontSize / 4;
            textSize.offsetX = textSize.offsetY = 0;
            for (int i = 0; i < tmp.size(); ++i) {
                lines[i] = tmp.get(i);
                float w = textPaint.measureText(lines[i]);
                lineWidths[i] = w;
                if (textSize.offsetY != 0) {
                    textSize.offsetY += padding;
                }
                textSize.offsetY += fontSize;
                if (textSize.offsetX < w) {
                    textSize.offsetX = (int)w;
                }
            }
            textSize.offsetX += padding;
            return true;
        }
        return false;
    }

    /**
     * Uses the same size[,family[,style]] format as Marker.parseFont, but sets fontSize and
     * rebuilds the paint through applyFont.
     */
    public boolean parseFont(String s) {
        try {
            if (s != null && s.length() > 0) {
                ArrayList<String> splits = TextUtils.splitByChar(s, ',');
                int n = splits.size();
                if (n >= 1) {
                    fontSize = ValueParser.parseFloat(splits.get(0), fontSize);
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
                    applyFont();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

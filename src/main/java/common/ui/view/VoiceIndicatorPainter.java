/*
 * Paints a voice-recording indicator from an ElementStyle passed as a plain Object: a filled
 * circle, one or two centred images, a vertical level meter beside them, and up to two lines of
 * text below. Every read of the style, and the clamping write to it, happens under style.lock, so
 * another thread can change its fields between frames. Missing paints are replaced with defaults,
 * and a null style draws nothing. All sizes come from the NORMAL text size, so the pieces scale
 * together.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;

import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;

class VoiceIndicatorPainter implements Drawer {
    @Override
    public void draw(Canvas canvas, int width, int height, Paint paintText, Paint paintFill, Object obj) {
        ElementStyle style = (ElementStyle) obj;
        if (style == null)
            return;
        if (paintText == null)
            paintText = UiStyle.defaultPaint();
        if (paintFill == null) {
            paintFill = UiStyle.fillPaint(0xFF000000);
        }
        // Holds the style's lock for the whole frame so the level and text cannot change partway
        // through a draw.
        synchronized (style.lock) {
            int sharedColor = style.backgroundColor;
            // The background circle is the largest one that fits the view, centred in it.
            int radius = Math.min(width, height) / 2;
            paintFill.setColor(sharedColor);
            canvas.drawCircle(width / 2, height / 2, radius, paintFill);
            //draw image:
            float area_height = UiStyle.textSizeFor(TextSize.NORMAL);
            // With a text size of 40 this gives image_size 200, gap 13 and meter_width 44.
            int image_size = (int) (area_height * 5);
            int gap = (int) (area_height / 3);
            int meter_width = (int) (area_height * 1.1);
            // Centres the image, the meter and two gaps across the width; for a 400-wide view and
            // the numbers above, offset_x = (400-200-44-26)/2 = 65.
            int offset_x = (width - image_size - meter_width - gap * 2) / 2;
            // Centres the image, three gaps and two text lines vertically; for a 400-high view,
            // offset_y = (400-200-39-80)/2 = 40.
            int offset_y = (height - image_size - gap * 3 - (int) (area_height * 2)) / 2;
            IntOffset imageOffset = new IntOffset();

            if (style.showFrame && style.normalImage != null) {
                if (style.normalImage.measure(image_size, image_size, 1f, 1f, imageOffset)) {
                    style.normalImage.draw(canvas, offset_x, offset_y, image_size, image_size, 1f, 1f, paintFill, null);
                }
            }
            if (style.showText && style.pressedImage != null) {
                // Draws the second image at half size, centred inside the first image's square.
                int image_size2 = image_size / 2;
                int x2 = offset_x + ((image_size - image_size2) / 2);
                int y2 = offset_y + ((image_size - image_size2) / 2);
                if (style.pressedImage.measure(image_size2, image_size2, 1f, 1f, imageOffset)) {
                    style.pressedImage.draw(canvas, x2, y2, image_size2, image_size2, 1f, 1f, paintFill, null);
                }
            }
            //step draw ladder:
            if (style.showIcon) {
                int x = offset_x + image_size + gap / 2;
                // style.padding is the number of meter cells, and it must be nonzero for this
                // division.
                int cellheight = image_size / style.padding;
                // Clamps style.cornerRadius, used here as the lit level, to 0..padding-1, and
                // writes it back into the shared style.
                if (style.cornerRadius < 0) {
                    style.cornerRadius = 0;
                } else if (style.cornerRadius >= style.padding) {
                    style.cornerRadius = style.padding - 1;
                }
                // Walks from the highest cell down, so i = padding-1 is drawn at offset_y and
                // lower levels stack beneath it.
                for (int i = style.padding - 1; i >= 0; i--) {
                    int y = offset_y + (style.padding - i - 1) * cellheight;
                    int color = 0;
                    // The top cell is red, the next three are amber and the rest are green. Cells
                    // at or below the level use the bright variant and the others a dim one.
                    if (i == style.padding - 1) {
                        if (style.cornerRadius >= i) {
                            color = 0xF0FF0000;
                        } else {
                            color = 0xE05F0000;
                        }
                    } else if (i == style.padding - 2 || i == style.padding - 3 || i == style.padding - 4) {
                        if (style.cornerRadius >= i) {
                            color = 0xF0FFC000;
                        } else {
                            color = 0xE05F3C00;
                        }
                    } else {
                        if (style.cornerRadius >= i) {
                            color = 0xF000E000;
                        } else {
                            color = 0xE0005100;
                        }
                    }
                    if (color != 0) {
                        paintFill.setColor(color);
                        canvas.drawRect(x + 1, y + 1 + (cellheight / 4), x + meter_width - 2, y + cellheight - 2, paintFill);
                    }
                    paintText.setStrokeWidth(0);
                    paintText.setColor(0xC0000000);
                    // Draws the dark cell frame after the fill. The fill is inset by a pixel or
                    // two so the frame stays visible.
                    canvas.drawRect(x, y + (cellheight / 4), x + meter_width, y + cellheight, paintText);
                }
            }
            //draw text:
            if (style.text != null && style.text.length() > 0) {
                int center_x = width / 2;
                int y = offset_y + image_size + gap / 2;
                float size = UiStyle.textSizeFor(TextSize.NORMAL);
                paintText.setStrokeWidth(0);
                paintText.setTextSize(size);
                paintText.setStyle(Style.FILL_AND_STROKE);
                FontMetrics metrics = paintText.getFontMetrics();
                // The ascent is negative, so subtracting it moves y from the top of the text area
                // down to the baseline.
                y = (int) (y - metrics.ascent);
                paintText.setTextAlign(Align.CENTER);
                paintText.setColor(style.hintColor);
                // A copy in hintColor, shifted by 2 pixels, is drawn first so the main text
                // appears over a drop shadow.
                canvas.drawText(style.text, center_x + 2, y + 2, paintText);
                paintText.setColor(style.textColor);
                canvas.drawText(style.text, center_x, y, paintText);
                // Leaves paintText in STROKE style after use, and the same paint is reused on
                // later calls.
                paintText.setStyle(Style.STROKE);
            }
            if (style.hint != null && style.hint.length() > 0) {
                int center_x = width / 2;
                float size = UiStyle.textSizeFor(TextSize.MEDIUM);
                // Puts the hint one text line below the main text's area.
                int y = (int) (offset_y + image_size + area_height + gap);
                paintText.setStrokeWidth(0);
                paintText.setTextSize(size);
                paintText.setStyle(Style.FILL_AND_STROKE);
                FontMetrics metrics = paintText.getFontMetrics();
                y = (int) (y - metrics.ascent);
                paintText.setTextAlign(Align.CENTER);
                paintText.setColor(style.textColor);
                canvas.drawText(style.hint, center_x, y, paintText);
                paintText.setStyle(Style.STROKE);
            }
        }
    }
}

/*
 * A map bubble that shows one of two icon-and-label pairs over an optional rounded gradient
 * background, and selected2 picks the pair. measure must run before draw. It sets padding, width
 * and height from the text size level, the wider of the two labels and the larger of the two icon
 * sizes, so the size does not depend on which pair is showing. draw advances the inherited
 * animation, then paints the background, the chosen icon at the left and the chosen label centred
 * in the remaining width.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ImageSpec;

public class IconTextBubble extends MapBubble {
   public ImageSpec selectedIcon = null;
   public String selectedText = null;
   public int shadowColor = -16777216;
   public int shadowGlowColor = -1593835521;
   /**
    * Chooses the selected icon and text in draw; measure ignores it and sizes the bubble for both
    * pairs.
    */
   public boolean selected2 = false;

   public IconTextBubble(int owner, String icon, String selectedIcon, String text, String selectedText, TextSize textSize, VisibilityState state, boolean visible, boolean selected) {
      this.ownerId = owner;
      // A null or empty path gives no image, which skips the icon steps in measure and draw.
      this.icon = icon != null && icon.length() > 0?new ImageSpec(icon):null;
      this.selectedIcon = selectedIcon != null && selectedIcon.length() > 0?new ImageSpec(selectedIcon):null;
      this.text = text;
      this.selectedText = selectedText;
      this.textSizeLevel = textSize;
      this.state = state;
      this.gradientEnabled = true;
      this.visible = visible;
      this.selected2 = selected;
   }

   @Override
   public void measure(Paint paint) {
      int width = 0;
      int height = 0;
      // Padding is a fifth of the text size plus one, truncated: a text size of 20 gives 5.
      this.padding = (int)(UiStyle.textSizeFor(this.textSizeLevel) / 5.0F + 1.0F);
      int defaultTextSize = (int)UiStyle.textSizeFor(this.textSizeLevel);
      if(paint != null && this.text != null && this.text.length() > 0) {
         paint.setTextSize((float)defaultTextSize);
         paint.setStrokeWidth(0.0F);
         // Label width plus half a padding: a 100-pixel label with padding 5 gives 102.
         width += (int)paint.measureText(this.text) + this.padding / 2;
         if(0 >= width) {
            width = 0;
         }

         // One text line plus a padding above and below: 20 + 10 = 30.
         height += (int)paint.getTextSize() + this.padding * 2;
         if(0 >= height) {
            height = 0;
         }
      }

      // The selected label uses the same size, and the box keeps whichever width and height is
      // larger, so switching selection does not resize the bubble.
      if(paint != null && this.selectedText != null && this.selectedText.length() > 0) {
         paint.setTextSize((float)defaultTextSize);
         paint.setStrokeWidth(0.0F);
         int widthSelected = (int)paint.measureText(this.selectedText) + this.padding / 2;
         int heightSelected = 0 + (int)paint.getTextSize() + this.padding * 2;
         if(width < widthSelected) {
            width = widthSelected;
         }

         if(height < heightSelected) {
            height = heightSelected;
         }
      }

      // The gradient background takes one more padding of width: 102 becomes 107 in the running
      // example.
      if(this.gradientEnabled) {
         width += this.padding;
      }

      int width1 = 0;
      int height1 = 0;
      if(this.icon != null) {
         // The icon side is the larger of the height less four paddings and 2.3 times the text
         // size: max(30 - 20, 46) = 46.
         int intoffset = (int)((double)UiStyle.textSizeFor(this.textSizeLevel) * 2.3D);
         width1 = Math.max(height - this.padding * 4, intoffset);
         IntOffset iconOffset = new IntOffset();
         this.icon.measure(width1, width1, 1.0F, 1.0F, iconOffset);
         // height1 ends up as the side of the larger icon, or zero when there is no icon.
         if(0 < width1) {
            height1 = width1;
         }
      }

      if(this.selectedIcon != null) {
         int minSelectedSize = (int)((double)UiStyle.textSizeFor(this.textSizeLevel) * 2.3D);
         int imgWidth = Math.max(height - this.padding * 4, minSelectedSize);
         IntOffset subscale = new IntOffset();
         this.selectedIcon.measure(imgWidth, imgWidth, 1.0F, 1.0F, subscale);
         if(height1 < imgWidth) {
            height1 = imgWidth;
         }
      }

      // Room for the icon plus one padding beside the text: 107 + 5 + 46 = 158.
      if(height1 != 0) {
         width += 0 + (this.padding + height1);
      }

      // The height grows to fit the icon with a padding above and below: 46 + 10 = 56, which
      // replaces 30.
      if(height < 0 + (this.padding * 2 + height1)) {
         height = 0 + (this.padding * 2 + height1);
      }

      // A padding on each side is added last, giving 168 by 56 in the running example.
      this.width = width + this.padding * 2;
      this.height = height;
   }

   @Override
   public boolean draw(Canvas canvas, int ox, int oy, Paint paint) {
      // A hidden bubble draws nothing and returns false, and animate is not called for it here.
      if(this.state == VisibilityState.Hide) {
         return false;
      } else {
         // Position moves one animation step per draw, so movement speed depends on how often
         // frames are drawn.
         this.animate();
         int dx = this.position.x + ox;
         int dy = this.position.y + oy;
         paint.setStyle(Paint.Style.STROKE);
         if(this.gradientEnabled) {
            // cx is zero, so the gradient and rectangle span exactly the measured height from the
            // top edge.
            byte cx = 0;
            LinearGradient fill_gradient = this.highlighted?new LinearGradient((float)dx, (float)(dy + cx), (float)dx, (float)(dy + cx + this.height), UiStyle.defaultStyle.buttonPressedBegin, UiStyle.defaultStyle.buttonPressedEnd, Shader.TileMode.CLAMP):new LinearGradient((float)dx, (float)(dy + cx), (float)dx, (float)(dy + cx + this.height), UiStyle.defaultStyle.buttonBegin, UiStyle.defaultStyle.buttonEnd, Shader.TileMode.CLAMP);
            Paint fill_paint = UiStyle.fillPaint(-1);
            fill_paint.setShader(fill_gradient);
            fill_paint.setAntiAlias(true);
            // A non-opaque bubble draws both its fill and its outline at alpha 144.
            fill_paint.setAlpha(this.opaque?255:144);
            RectF rect = new RectF((float)dx, (float)(dy + cx), (float)(this.width + dx), (float)(dy + cx + this.height));
            paint.setStrokeWidth(0.0F);
            paint.setAntiAlias(true);
            paint.setColor(UiStyle.defaultStyle.buttonText);
            paint.setAlpha(this.opaque?255:144);
            // The gradient fill goes first, then the caller's paint strokes the outline with the
            // same rectangle and a corner radius of twice the padding.
            canvas.drawRoundRect(rect, (float)(this.padding * 2), (float)(this.padding * 2), fill_paint);
            canvas.drawRoundRect(rect, (float)(this.padding * 2), (float)(this.padding * 2), paint);
            fill_paint.setShader((Shader)null);
         }

         ImageSpec curImg = this.selected2?this.selectedIcon:this.icon;
         int minIconSize = (int)((double)UiStyle.textSizeFor(this.textSizeLevel) * 2.3D);
         // Same side formula as measure. The icon is inset by (height - side) / 2 on both axes:
         // (56 - 46) / 2 = 5.
         int iconSize = Math.max(this.height - this.padding * 4, minIconSize);
         if(curImg != null && curImg.source != null) {
            // When highlighted, the icon shifts right and down by a sixth of the normal text size.
            int cy = (int)(this.highlighted?UiStyle.textSizeFor(TextSize.NORMAL) / 6.0F:0.0F);
            Rect srcRect = new Rect();
            // alpha is a field of the image object, so it is saved, lowered to 96 for a non-opaque
            // bubble, and restored after drawing.
            int alpha = curImg.alpha;
            if(!this.opaque) {
               curImg.alpha = 96;
            }

            curImg.draw(canvas, dx + (this.height - iconSize) / 2 + cy, dy + (this.height - iconSize) / 2 + cy, iconSize, iconSize, 1.0F, 1.0F, (Paint)null, srcRect);
            curImg.alpha = alpha;
         }

         int iconWidth = 0;
         // Icon room is reserved whenever either icon exists, even if the chosen one is null, to
         // match the width measure reserved.
         if(this.selectedIcon != null || this.icon != null) {
            iconWidth += iconSize + 1;
         }

         String label = this.selected2?this.selectedText:this.text;
         if(paint != null && label != null && label.length() > 0) {
            int textWidth = (int)UiStyle.textSizeFor(this.textSizeLevel);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize((float)textWidth);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(0.0F);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The label is centred in the width left after the icon and two paddings. With
            // position 0 and ox 0 this gives 5 + 47 + (168 - 47 - 10) / 2 = 107.
            int textX = this.position.x + this.padding + iconWidth;
            int cx = this.width - iconWidth - this.padding * 2;
            textX = textX + cx / 2 + ox;
            if(this.highlighted) {
               textX += 2;
            }

            // ascent is negative, so subtracting it moves the baseline down from the top of the
            // vertically centred text box: (56 - 20) / 2 = 18, minus ascent.
            int textY = (int)((float)dy + ((float)((this.height - textWidth) / 2) - fontMetrics.ascent));
            paint.setColor(this.strokeColor);
            // A copy in strokeColor is drawn one pixel right and down first, so it shows as a
            // shadow behind the main label.
            canvas.drawText(label, (float)(textX + 1), (float)(textY + 1), paint);
            paint.setStrokeWidth(0.0F);
            paint.setColor(this.textColor);
            // A non-opaque bubble fades its label to alpha 80, lower than the background's 144.
            paint.setAlpha(this.opaque?255:80);
            canvas.drawText(label, (float)textX, (float)textY, paint);
            // The caller's paint is put back to the STROKE style that draw set on entry.
            paint.setStyle(Paint.Style.STROKE);
         }

         return true;
      }
   }
}

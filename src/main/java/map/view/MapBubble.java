/*
 * Base class for map overlays drawn as a rounded button with an optional icon and a centred label.
 * A bubble keeps three points: position is where it is drawn, anchor is where it rests when shown,
 * and targetPosition is where it slides while hiding. animate moves position one step per call and
 * steps state through the VisibilityState cycle. Callers set the text and style fields, call
 * measure with a paint to fix width and height, then call draw each frame, and draw calls animate
 * itself. contains tests the anchor rectangle, not the animated position.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.ImageSpec;

public class MapBubble {
   public int ownerId = 0;
   public int order = 0;
   public ImageSpec icon = null;
   public boolean gradientEnabled = true;
   public boolean highlighted = false;
   public boolean opaque = true;
   public boolean visible = true;
   /**
    * Starts as Hide, so draw returns false until something changes the state.
    */
   public VisibilityState state = VisibilityState.Hide;
   public String text = null;
   public String hint = null;
   public String tip = null;
   public boolean clickable = true;
   public int opacity = 100;
   public Point position = new Point(0, 0);
   /**
    * Until setTargetPosition is called, the hiding goal is (-1000, -1000), and animate takes its
    * step size from this point's distance to the anchor.
    */
   public Point targetPosition = new Point(-1000, -1000);
   public Point anchor = new Point(0, 0);
   /**
    * Divisor in animate: each step covers about 1/speed of the anchor-target distance per axis. A
    * value of zero makes animate throw ArithmeticException.
    */
   public int speed = 5;
   public int width = 0;
   public int height = 0;
   public TextSize textSizeLevel = TextSize.BIG;
   /**
    * Default taken from the normal text size divided by 3.5; IconTextBubble.measure overwrites it.
    */
   public int padding = (int)((double)UiStyle.textSizeFor(TextSize.NORMAL) / 3.5D);
   public int textColor;
   public int strokeColor;
   public boolean selected;

   public MapBubble() {
      this.textColor = UiStyle.defaultStyle.buttonText;
      this.strokeColor = UiStyle.defaultStyle.shadowColor;
      this.selected = false;
   }

   public MapBubble(int ownerId, String icon, TextSize textSize, String text, VisibilityState state, boolean visible) {
      this();
      this.ownerId = ownerId;
      this.icon = icon != null && icon.length() > 0?new ImageSpec(icon):null;
      this.textSizeLevel = textSize;
      this.text = text;
      this.state = state;
      this.visible = visible;
   }

   // Moves the bubble one step towards its target (while hiding) or its anchor and advances the visibility state.
   public void animate() {
      int x;
      int y;
      // Only Hiding heads for targetPosition. Every other state, Hide included, heads for the
      // anchor.
      switch(this.state) {
      case Hiding:
         x = this.targetPosition.x;
         y = this.targetPosition.y;
         break;
      default:
         x = this.anchor.x;
         y = this.anchor.y;
      }

      int dx = x - this.position.x;
      int dy = y - this.position.y;
      // The step comes from the whole anchor-target distance, not from the remaining distance, so
      // motion is at a steady rate: anchor x 100, target x -1000 and speed 5 give 1100 / 5 = 220
      // pixels per call.
      int speedX = Math.abs(this.anchor.x - this.targetPosition.x) / this.speed;
      int speedY = Math.abs(this.anchor.y - this.targetPosition.y) / this.speed;
      // At least one pixel, so the position still converges when the distance is shorter than
      // speed.
      if(speedX < 1) {
         speedX = 1;
      }

      if(speedY < 1) {
         speedY = 1;
      }

      // Snaps onto the goal when it is closer than one step, so the bubble never overshoots and
      // oscillates.
      if(Math.abs(dx) < speedX) {
         this.position.x = x;
      } else if(dx < 0) {
         this.position.x -= speedX;
      } else {
         this.position.x += speedX;
      }

      if(Math.abs(dy) < speedY) {
         this.position.y = y;
      } else if(dy < 0) {
         this.position.y -= speedY;
      } else {
         this.position.y += speedY;
      }

      // Arrival finishes a transition: Hiding becomes Hide and BeingVisible becomes Visible.
      if(this.position.x == x && this.position.y == y) {
         switch(this.state) {
         case Hiding:
            this.state = VisibilityState.Hide;
            break;
         case BeingVisible:
            this.state = VisibilityState.Visible;
            break;
         default:
            break;
         }
      } else {
         // While away from the goal, Hide becomes Hiding and Visible becomes BeingVisible, so the
         // next call moves by the rules of the new state.
         switch(this.state) {
         case Hide:
            this.state = VisibilityState.Hiding;
            break;
         case Visible:
            this.state = VisibilityState.BeingVisible;
            break;
         default:
            break;
         }
      }

   }

   public void measure(Paint paint) {
      int textHeight = 0;
      // Width starts at one padding for the left margin, even when there is no text.
      int textWidth = this.padding;
      int defaultTextSize = (int)UiStyle.textSizeFor(this.textSizeLevel);
      if(paint != null && this.text != null && this.text.length() > 0) {
         paint.setTextSize((float)defaultTextSize);
         paint.setStrokeWidth(0.0F);
         // With text size 20, padding 6 and a 100-pixel label: width 6 + 100 + 3 = 109 and height
         // 20 + 6 = 26.
         textWidth += (int)paint.measureText(this.text) + this.padding / 2;
         textHeight = (int)paint.getTextSize() + this.padding;
         if(0 >= textHeight) {
            textHeight = 0;
         }
      }

      // The gradient background adds a padding of width and one text size of height: 115 by 46 in
      // the example.
      if(this.gradientEnabled) {
         textWidth += this.padding;
         textHeight += defaultTextSize;
      }

      if(this.icon != null) {
         // The icon side is the larger of twice the normal text size and the height less two
         // paddings.
         int minIconSize = (int)(UiStyle.textSizeFor(TextSize.NORMAL) * 2.0F);
         int iconSize = Math.max(textHeight - this.padding * 2, minIconSize);
         IntOffset offset = new IntOffset();
         this.icon.measure(iconSize, iconSize, 1.0F, 1.0F, offset);
         textWidth += iconSize;
         // The height grows, if needed, to hold the icon with a padding above and below.
         if(textHeight < this.padding * 2 + iconSize) {
            textHeight = iconSize + this.padding * 2;
         }
      }

      this.width = textWidth;
      this.height = textHeight;
   }

   /**
    * Uses the anchor and the measured size, so hits match the resting place even mid-animation.
    * The right and bottom edges are excluded, and a zero-sized bubble matches nothing.
    */
   public boolean contains(int x, int y) {
      return x >= this.anchor.x && x < this.anchor.x + this.width && y >= this.anchor.y && y < this.anchor.y + this.height;
   }

   public boolean draw(Canvas canvas, int ox, int oy, Paint paint) {
      if(this.state == VisibilityState.Hide) {
         return false;
      } else {
         this.animate();
         int dx = this.position.x + ox;
         int dy = this.position.y + oy;
         paint.setStyle(Paint.Style.STROKE);
         if(this.gradientEnabled) {
            LinearGradient fill_gradient = this.highlighted?new LinearGradient((float)dx, (float)dy, (float)dx, (float)(this.height + dy), UiStyle.defaultStyle.buttonPressedBegin, UiStyle.defaultStyle.buttonPressedEnd, Shader.TileMode.CLAMP):new LinearGradient((float)dx, (float)dy, (float)dx, (float)(this.height + dy), UiStyle.defaultStyle.buttonBegin, UiStyle.defaultStyle.buttonEnd, Shader.TileMode.CLAMP);
            Paint fill_paint = UiStyle.fillPaint(-1);
            fill_paint.setShader(fill_gradient);
            fill_paint.setAntiAlias(true);
            fill_paint.setAlpha(this.opaque?255:144);
            RectF rect = new RectF((float)dx, (float)dy, (float)(this.width + dx), (float)(this.height + dy));
            paint.setStrokeWidth(0.0F);
            paint.setAntiAlias(true);
            paint.setColor(UiStyle.defaultStyle.buttonText);
            paint.setAlpha(this.opaque?255:144);
            canvas.drawRoundRect(rect, (float)(this.padding * 2), (float)(this.padding * 2), fill_paint);
            canvas.drawRoundRect(rect, (float)(this.padding * 2), (float)(this.padding * 2), paint);
            fill_paint.setShader((Shader)null);
         }

         int iconWidth = 0;
         if(this.icon != null) {
            // The icon fills the height less a padding above and below. measure made the height at
            // least its icon side plus two paddings, so this is never smaller than that side.
            int iconSize = this.height - this.padding * 2;
            Rect srcRect = new Rect();
            int int_pos = 0 + this.padding / 2;
            int iconShift = (int)(this.highlighted?UiStyle.textSizeFor(TextSize.NORMAL) / 6.0F:0.0F);
            // The image's own alpha field is lowered to 96 for a non-opaque bubble and restored
            // right after drawing.
            int alpha = this.icon.alpha;
            if(!this.opaque) {
               this.icon.alpha = 96;
            }

            this.icon.draw(canvas, dx + this.padding + iconShift, dy + this.padding + iconShift, iconSize, iconSize, 1.0F, 1.0F, (Paint)null, srcRect);
            this.icon.alpha = alpha;
            // The text area starts past the icon and half a padding.
            iconWidth = int_pos + iconSize;
         }

         if(paint != null && this.text != null && this.text.length() > 0) {
            int textsize = (int)UiStyle.textSizeFor(this.textSizeLevel);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize((float)textsize);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(0.0F);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The label is centred in the width left after the icon and two paddings, and a
            // highlighted bubble nudges it 2 pixels right.
            int textX = this.position.x + this.padding + iconWidth;
            int textWidth = this.width - iconWidth - this.padding * 2;
            textX = textX + textWidth / 2 + ox;
            if(this.highlighted) {
               textX += 2;
            }

            // Baseline: the top, plus half of the height not used by the text, minus the negative
            // ascent.
            int textY = (int)((float)((this.height - textsize) / 2) - fontMetrics.ascent + (float)dy);
            paint.setColor(this.strokeColor);
            // The shadow copy goes one pixel right and down in strokeColor before the main text in
            // textColor.
            canvas.drawText(this.text, (float)(textX + 1), (float)(textY + 1), paint);
            paint.setStrokeWidth(0.0F);
            paint.setColor(this.textColor);
            canvas.drawText(this.text, (float)textX, (float)textY, paint);
            paint.setStyle(Paint.Style.STROKE);
         }

         return true;
      }
   }

   /**
    * Only records the goal; the bubble moves toward it in animate, and only while in the Hiding
    * state.
    */
   public void setTargetPosition(int x, int y) {
      this.targetPosition.x = x;
      this.targetPosition.y = y;
   }

   /**
    * The anchor is both the resting goal for animate and the origin of the rectangle contains
    * tests.
    */
   public void setAnchor(int x, int y) {
      this.anchor.x = x;
      this.anchor.y = y;
   }

   public void setPosition(int x, int y) {
      this.position.x = x;
      this.position.y = y;
   }
}

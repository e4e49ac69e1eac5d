/*
 * A bubble that draws a map scale: an open bracket whose length shows the current level's
 * distance, labelled above in m or km. measure sizes the box to the widest bar over all the
 * route's levels. draw reads the current level each time, so the bar changes length inside a fixed
 * box. Both do nothing without a route, and draw also returns false while hidden.
 */
package map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import common.ui.TextSize;
import common.ui.UiStyle;

public class ScaleBar extends MapBubble {
   private TileScaleGrid route = null;
   private int strokeWidth = 2;
   public int lineColor = -16777216;
   public int shadowColor = -1593835521;

   public ScaleBar(int owner, TileScaleGrid route, TextSize textSize, VisibilityState state) {
      this.ownerId = owner;
      this.route = route;
      this.textSizeLevel = textSize;
      this.state = state;
      this.gradientEnabled = false;
   }

   @Override
   public void measure(Paint paint) {
      if(this.route != null) {
         int default_text_size = (int)UiStyle.textSizeFor(this.textSizeLevel);
         // One and a half text lines, four stroke-plus-two units and three paddings: with text
         // size 20 and stroke 2, that is 30 + 16 + 3 × padding.
         this.height = default_text_size + default_text_size / 2 + (this.strokeWidth + 2) * 4 + this.padding * 3;
         this.width = 0;
         RouteSegment[] levels = this.route.getLevels();
         if(levels != null) {
            for(RouteSegment level : levels) {
               // Bar length is distance × 1024 / pixelsPerUnit, done in long arithmetic before
               // narrowing: 500 and 1024 give 500 pixels, plus two paddings.
               int width = (int)(level.distance * 1024L / level.pixelsPerUnit) + this.padding * 2;
               if(width > this.width) {
                  this.width = width;
               }
            }
         }

      }
   }

   @Override
   public boolean draw(Canvas canvas, int ox, int oy, Paint paint) {
      if(this.route != null && this.state != VisibilityState.Hide) {
         this.animate();
         RouteSegment segment = this.route.getCurrentLevel();
         Path path = new Path();
         float textSize = UiStyle.textSizeFor(this.textSizeLevel);
         // Highlighting shrinks the label to seven eighths of its size.
         if(this.highlighted) {
            textSize = textSize * 7.0F / 8.0F;
         }

         int width = (int)(segment.distance * 1024L / segment.pixelsPerUnit);
         int x1 = this.position.x + ox + this.padding;
         // The bracket's top sits below the label line, at two paddings plus one text size under
         // the position.
         int y1 = this.position.y + oy + this.padding * 2 + (int)textSize;
         int linewidth = (this.strokeWidth + 2) * 3;
         // The path goes down, across and back up, making an open U of depth (2 + 2) × 3 = 12
         // pixels with the default stroke.
         path.moveTo((float)x1, (float)y1);
         path.lineTo((float)x1, (float)(y1 + linewidth));
         path.lineTo((float)(x1 + width), (float)(linewidth + y1));
         path.lineTo((float)(x1 + width), (float)y1);
         paint.setStyle(Paint.Style.STROKE);
         paint.setAntiAlias(true);
         paint.setStrokeWidth((float)(2 + this.strokeWidth));
         // The wider stroke in shadowColor goes first and the line colour on top, so the bracket
         // gets an outline.
         paint.setColor(this.shadowColor);
         canvas.drawPath(path, paint);
         paint.setStrokeWidth((float)this.strokeWidth);
         paint.setColor(this.lineColor);
         canvas.drawPath(path, paint);
         // Integer division truncates: 1500 shows as "1 km", while anything under 1000 shows in
         // metres.
         if(segment.distance >= 1000L) {
            this.text = String.format("%d km", new Object[]{Long.valueOf(segment.distance / 1000L)});
         } else {
            this.text = String.format("%d m", new Object[]{Long.valueOf(segment.distance)});
         }

         // Highlighting nudges the label half a padding to the right.
         int textX = this.position.x + ox + (this.highlighted?this.padding + this.padding / 2:this.padding);
         paint.setTextAlign(Paint.Align.LEFT);
         paint.setTextSize(textSize);
         paint.setStrokeWidth(4.0F);
         paint.setStyle(Paint.Style.FILL_AND_STROKE);
         int widthText = (int)paint.measureText(this.text);
         // The label is centred over the bar only when the bar is wider than the text; otherwise
         // it stays at the left padding.
         if(width > widthText) {
            textX += (width - widthText) / 2;
         }

         // The baseline is one text size below the top padding.
         int heightText = (int)textSize + (this.position.y + oy + this.padding);
         paint.setColor(this.shadowColor);
         canvas.drawText(this.text, (float)textX, (float)heightText, paint);
         paint.setStrokeWidth(0.0F);
         paint.setColor(this.lineColor);
         canvas.drawText(this.text, (float)textX, (float)heightText, paint);
         paint.setStyle(Paint.Style.STROKE);
         return true;
      } else {
         return false;
      }
   }
}

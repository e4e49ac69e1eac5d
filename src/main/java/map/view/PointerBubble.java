/*
 * A bubble that draws a two-part pointer shape from a cached bitmap instead of text. measure fixes
 * a square size from the text size level. When that size changes, it replaces the bitmap and its
 * canvas and paints the pointer into them through redraw. draw blits the bitmap at the animated
 * position, shrunk to three quarters and centred when highlighted, so the bitmap must exist from
 * an earlier measure.
 */
package map.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import common.ui.TextSize;
import common.ui.UiStyle;

public class PointerBubble extends MapBubble {
   private int arrowOffset = 0;
   private Paint strokePaint;
   private Paint fillPaint;
   private Canvas bufferCanvas;
   private Bitmap bitmap;

   public PointerBubble(int id, TextSize textSize, VisibilityState state) {
      this.ownerId = id;
      this.textSizeLevel = textSize;
      this.state = state;
      this.gradientEnabled = false;
      this.strokePaint = new Paint();
      this.strokePaint.setStyle(Paint.Style.STROKE);
      this.strokePaint.setAntiAlias(true);
      this.fillPaint = new Paint();
      this.fillPaint.setStyle(Paint.Style.FILL);
      this.fillPaint.setAntiAlias(true);
   }

   // Paints the two halves of the pointer into the cached bitmap.
   private void redraw() {
      // Before the first successful measure there is no buffer canvas, so nothing is painted.
      if(this.bufferCanvas != null) {
         this.bufferCanvas.save();
         // Clears the old pixels to transparent so a previous shape does not show through.
         this.bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
         // For a 50-pixel square: the centre is (25, 25), half-height 20, length 50 / 6 ≈ 8.33,
         // the height shrinks to about 15.83, and the base half-width is 8 / 2 = 4.
         float px = (float)(this.width / 2);
         float py = (float)(this.height / 2);
         float width = (float)(this.width / 2 - 5);
         float space = width / 4.0F;
         float length = (float)this.height / 6.0F;
         width -= length / 2.0F;
         int pathWidth = ((int)length + 0) / 2;
         Path path = new Path();
         // The first triangle points up from the centre; the second, built after path.reset,
         // points down.
         path.moveTo(px - (float)pathWidth, py);
         path.lineTo(px, py - width);
         path.lineTo(px + (float)pathWidth, py);
         this.strokePaint.setStrokeWidth(0.0F);
         this.strokePaint.setColor(-16777216);
         this.bufferCanvas.drawPath(path, this.strokePaint);
         // close comes after the stroke, so the outline covers only the two slanted edges while
         // the fill covers the whole triangle.
         path.close();
         this.fillPaint.setColor(-1593835521);
         this.bufferCanvas.drawPath(path, this.fillPaint);
         path.reset();
         path.moveTo(px - (float)pathWidth, py);
         path.lineTo(px, py + width);
         path.lineTo(px + (float)pathWidth, py);
         this.strokePaint.setStrokeWidth(0.0F);
         this.strokePaint.setColor(-16777216);
         this.bufferCanvas.drawPath(path, this.strokePaint);
         path.close();
         this.fillPaint.setColor(-1593901056);
         this.bufferCanvas.drawPath(path, this.fillPaint);
      }
   }

   /**
    * Repaints the bitmap only when the value actually changes.
    */
   public void setArrowOffset(int offset) {
      if(this.arrowOffset != offset) {
         this.arrowOffset = offset;
         this.redraw();
      }
   }

   @Override
   public void measure(Paint paint) {
      int original_width = this.width;
      int original_height = this.height;
      // The size is truncated before doubling: 20 gives 40, and the side is 40 + 10 = 50.
      int default_text_size = (int)UiStyle.textSizeFor(this.textSizeLevel) * 2;
      this.width = this.height = default_text_size + default_text_size / 4;
      // The bitmap is rebuilt only when the size changes, so repeated measure calls cost nothing
      // otherwise.
      if(original_width != this.width || original_height != this.height) {
         if(this.bitmap != null) {
            // The old canvas is dropped and the old bitmap recycled before the replacement is
            // allocated.
            this.bufferCanvas = null;
            this.bitmap.recycle();
            this.bitmap = null;
         }

         try {
            this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            this.bufferCanvas = new Canvas(this.bitmap);
            this.redraw();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public boolean draw(Canvas canvas, int ox, int oy, Paint paint) {
      if(this.state == VisibilityState.Hide) {
         return false;
      } else {
         this.animate();
         int dx = this.position.x + ox;
         int dy = this.position.y + oy;
         if(this.highlighted) {
            // Highlighting draws the bitmap at three quarters of its size, centred: 50 becomes 37,
            // offset (50 - 37) / 2 = 6.
            int scaledWidth = this.width * 3 / 4;
            int scaledHeight = this.height * 3 / 4;
            Rect destRect = new Rect(dx + (this.width - scaledWidth) / 2, dy + (this.height - scaledHeight) / 2, dx + (this.width - scaledWidth) / 2 + scaledWidth, dy + (this.height - scaledHeight) / 2 + scaledHeight);
            Rect srcRect = new Rect(0, 0, this.width, this.height);
            canvas.drawBitmap(this.bitmap, srcRect, destRect, (Paint)null);
         } else {
            canvas.drawBitmap(this.bitmap, (float)dx, (float)dy, (Paint)null);
         }

         return true;
      }
   }
}

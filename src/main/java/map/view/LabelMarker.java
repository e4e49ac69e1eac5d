/*
 * Holds a text label, its colour and a point built from the given x and y, tied to the MapWidget
 * passed in.
 */
package map.view;

import android.graphics.Point;

public class LabelMarker {
   final MapWidget owner;
   public Point position;
   public String text;
   public int color;

   public LabelMarker(MapWidget view, int nx, int ny, String text, int color) {
      this.owner = view;
      this.position = new Point();
      this.text = null;
      this.color = -535818224;
      this.position.x = nx;
      this.position.y = ny;
      this.text = text;
      this.color = color;
   }
}

/*
 * Describes an icon by name and size with two points, origin and hotspot, tied to the MapWidget
 * passed in.
 */
package map.view;

import android.graphics.Point;

public class MarkerIcon {
   final MapWidget owner;
   public int width;
   public int height;
   public String name;
   public Point origin;
   public Point hotspot;

   public MarkerIcon(MapWidget view) {
      this.owner = view;
      this.width = 0;
      this.height = 0;
      this.name = "";
      this.origin = new Point();
      this.hotspot = new Point();
   }
}

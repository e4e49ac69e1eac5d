/*
 * One scale level's x range, level, distance and tile. The constructor leaves pixelsPerUnit and
 * duration at zero, and ScaleBar divides by pixelsPerUnit.
 */
package map.view;

public class RouteSegment {
   final TileScaleGrid owner;
   public int minX;
   public int maxX;
   public int level;
   public long distance;
   public Tile tile;
   public long pixelsPerUnit;
   public long duration;

   public RouteSegment(TileScaleGrid route, int minX, int maxX, int level, long distance, Tile tile) {
      this.owner = route;
      this.minX = minX;
      this.maxX = maxX;
      this.level = level;
      this.distance = distance;
      this.tile = tile;
   }
}

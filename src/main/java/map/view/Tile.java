package map.view;

/**
 * Tile area whose right and bottom edges are origin plus margin, not origin plus size.
 */
public class Tile {
   final TileScaleGrid owner;
   public int originX;
   public int originY;
   public int sizeX;
   public int sizeY;
   public int right;
   public int bottom;

   public Tile(TileScaleGrid route, int originX, int originY, int margin, int sizeX, int sizeY) {
      this.owner = route;
      this.originX = originX;
      this.originY = originY;
      this.sizeX = sizeX;
      this.sizeY = sizeY;
      this.right = this.originX + margin;
      this.bottom = this.originY + margin;
   }
}

package map.view;

/**
 * Line and text sizes of one scale level's tiles. Each border line is its road's line plus
 * margin; pixelsPerUnit keeps margin (2 at the near levels, 1 otherwise) for the label scale.
 */
public class Tile {
   final TileScaleGrid owner;
   public int lineSize;
   public int thickLineSize;
   public int textSize;
   public int smallTextSize;
   public int thinLineSize;
   public int wideLineSize;
   public int pixelsPerUnit;

   public Tile(TileScaleGrid route, int originX, int originY, int margin, int sizeX, int sizeY) {
      this.owner = route;
      this.lineSize = originX;
      this.thickLineSize = originY;
      this.textSize = sizeX;
      this.smallTextSize = sizeY;
      this.thinLineSize = this.lineSize + margin;
      this.wideLineSize = this.thickLineSize + margin;
      this.pixelsPerUnit = margin;
   }
}

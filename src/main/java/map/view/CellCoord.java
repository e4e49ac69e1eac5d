/*
 * Plain mutable record of two tile indices, a zoom value and two offsets, top-left and
 * bottom-right; the no-argument constructor leaves every int field at zero.
 */
package map.view;

import common.ui.IntOffset;

public class CellCoord {
   public int tileX = 0;
   public int tileY = 0;
   public int zoom = 0;
   public IntOffset topLeft = new IntOffset();
   public IntOffset bottomRight = new IntOffset();

   public CellCoord() {
   }

   public CellCoord(int tileX, int tileY, int zoom) {
      this.tileX = tileX;
      this.tileY = tileY;
      this.zoom = zoom;
   }
}

/*
 * Mutable state for a map view. It holds a centre point with next and target copies, the current
 * and target rotation with a step, a greeting string, a label flag, an index, and three parallel
 * arrays of 128 cells and cell coordinates.
 */
package map.view;

import android.graphics.Point;

import map.service.CellData;

public class MapViewConfig {
   public Point center = new Point(11641390, 3988000);
   public Point nextCenter;
   public Point target;
   public float rotation;
   public float targetRotation;
   public float rotationStep;
   public String greeting;
   public boolean labelsVisible;
   public int currentIndex;
   public CellData[] currentCells;
   public CellData[] nextCells;
   public CellCoord[] cellCoords;

   public MapViewConfig() {
      // nextCenter and target are separate copies, so changing them leaves center untouched.
      this.nextCenter = new Point(this.center);
      this.target = new Point(this.center);
      this.rotation = 0.0F;
      // The target rotation starts at 90 with no rotation and a rotation step of 1.
      this.targetRotation = 90.0F;
      this.rotationStep = 1.0F;
      this.greeting = "双击屏幕可弹出菜单\n长按屏幕可选择地点";
      this.labelsVisible = false;
      this.currentIndex = 0;
      this.currentCells = null;
      this.nextCells = null;
      // The loop below fills every slot of all three arrays with a fresh object, so no slot is
      // null after construction.
      this.cellCoords = new CellCoord[128];
      this.currentCells = new CellData[128];
      this.nextCells = new CellData[128];

      for(int i = 0; i < 128; ++i) {
         this.cellCoords[i] = new CellCoord();
         this.currentCells[i] = new CellData();
         this.nextCells[i] = new CellData();
      }

   }
}

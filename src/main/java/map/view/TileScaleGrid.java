/*
 * Builds one table of zoom rows, shared by every instance, and converts between screen pixels and
 * map units at the current row. The first constructor picks one of two 112-row tables by screen
 * width and stores it in static fields. It records the indices where layers and distance
 * thresholds begin. Each time it runs, it also derives 10-bit fixed-point scale factors from the
 * MapScaleLevel cell sizes given to setScaleLevels. Each instance then keeps a current row clamped
 * between a min and a max index, and converts pixel deltas with that row's factors. The static
 * helpers use the shared bounds rectangle as the grid origin to place cells and to split a
 * rectangle into per-cell pieces, so setScaleLevels must be called before the constructor,
 * cellToPoint or fillTiles depend on cell sizes.
 */
package map.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import map.service.MapScaleLevel;

/**
 * All tables, indices, bounds and cell sizes are static and shared by every instance; only
 * currentIndex, currentLevel, minIndex and maxIndex belong to one instance.
 */
public class TileScaleGrid
{
	/**
	 * Origin of the cell grid for cellToPoint and fillTiles, and the clamp range of clampPoint,
	 * where right and bottom are exclusive; setBounds changes this same object in place.
	 */
	private static Rect bounds = new Rect(7360000, 380000, 13504000,5500000);
	/**
	 * Cell sizes per layer, indexed by layer number; cellToPoint and fillTiles accept only indices
	 * 0 to 2, and the constructor indexes it by each row's minX.
	 */
	private static MapScaleLevel[] scaleLevels;
	/**
	 * Null until the first constructor builds it, and never rebuilt afterwards; while null,
	 * findFitLevel returns lastIndex, which is still 0.
	 */
	public static RouteSegment levels[] = null;
	/**
	 * Index of the row just before the first row whose minX is 1; 0 doubles as "not found yet"
	 * during the constructor scan.
	 */
	public static int typeOneStartIndex = 0;
	/**
	 * Index of the row just before the first row whose minX is 2, found the same way as
	 * typeOneStartIndex.
	 */
	public static int typeTwoStartIndex = 0;
	/**
	 * Index of the last table row, set once the table is built.
	 */
	public static int lastIndex = 0;
	/**
	 * Sixteen rows before lastIndex; 95 for either 112-row table.
	 */
	public static int provinceIndex = 0;
	/**
	 * Sixteen rows before typeTwoStartIndex.
	 */
	public static int countyIndex = 0;
	/**
	 * Sixteen rows before typeOneStartIndex; the constructor moves each new instance to this row.
	 */
	public static int streetIndex = 0;
	
	/**
	 * First row whose distance is at least 200.
	 */
	public static int poiMaxIndex = 0;
	/**
	 * First row whose distance is at least 100, so it always equals index100Step.
	 */
	public static int poiMinIndex = 0;
    /**
     * First row whose distance is at least 100000.
     */
    public static int index100kStep = 0;
    /**
     * First row whose distance is at least 3000.
     */
    public static int index3000Step = 0;
    /**
     * First row whose distance is at least 100; computed by the same test as poiMinIndex.
     */
    public static int index100Step = 0;
	public static Projection helper = null;
	
	/**
	 * Builds the shared table on the first call, refreshes the fixed-point factors of every row on
	 * each call, then opens the full index range and starts at streetIndex.
	 */
	public TileScaleGrid()
	{
		// Tile sizes are fractions of the small text size, and the +1 keeps each one at least 1;
		// with standardWidth 20 the factors are 9, 7, 6, 5 and 3.
		int standardWidth = (int)UiStyle.textSizeFor(TextSize.SMALL);
		int index100WidthFactor = (int)((double)standardWidth * 0.4) + 1;
		int index3000WidthFactor = (int)((double)standardWidth * 0.3) + 1;
		int index100kWidthFactor = (int)((double)standardWidth * 0.25) + 1;
		int poiWidthFactor = (int)((double)standardWidth * 0.2) + 1;
		int poiHeightFactor = (int)((double)standardWidth * 0.1) + 1;
		// Only the first instance builds the table, so the screen width at that moment decides
		// which table every later instance uses.
		if(levels == null){
			
			// the scale table depends on the screen width
			if(UiStyle.screenWidth >= 960){
				// Wide-screen table of 112 rows: 48 rows whose first number is 0, then 32 with 1,
				// then 32 with 2. Within each block of eight (the first block has sixteen) the
				// paired numbers descend while the long value steps up block by block. The final
				// 32 rows pass standardWidth rather than standardWidth-2 as the last Tile
				// argument.
				levels = new RouteSegment[] {
					new RouteSegment(this,0,1400,1400,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1380,1380,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1360,1360,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1340,1340,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1320,1320,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1300,1300,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1280,1280,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1260,1260,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1240,1240,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1220,1220,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1200,1200,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1180,1180,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1160,1160,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1140,1140,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1120,1120,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1100,1100,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),

					new RouteSegment(this,0,1080,1080,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1060,1060,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1040,1040,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1020,1020,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,1000,1000,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,980,980,200L,new Tile(this, index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 960, 960,200L, new Tile(this, index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,940, 940,200L, new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
					
					new RouteSegment(this,0,920, 920,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),

					new RouteSegment(this,0,900, 900,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,880, 880,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,860, 860,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 840,840,300L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 820,820,300L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 800, 800,300L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,780,780,300L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),

					new RouteSegment(this,0,750, 750,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 710, 710,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 680, 680,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0,650, 650,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 620, 620,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 0, 590, 590,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 560, 560,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 0,530, 530,400L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),

					new RouteSegment(this, 0, 500, 500,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 470, 470,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 430, 430,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 390, 390,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 340, 340,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 300, 300,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 260, 260,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,0, 220, 220,500L, new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),

					new RouteSegment(this,1, 1500, 1500,1000L,new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,1400, 1400, 1000L,new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1,1300,1300,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1,1200, 1200,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1,1100,1100,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1, 1000,1000,1000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,900, 900,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1,800,800,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),

					new RouteSegment(this,1,760, 760,2000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,740, 740,2000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,720, 720,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,700, 700,2000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 690,690,2000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1,680, 680,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 670, 670,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,660, 660, 2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),

					new RouteSegment(this,1,650, 650,3000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,640, 640,3000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 620, 620,3000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 600, 600,3000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,580, 580,3000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 550, 550,3000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,520, 520,3000L, new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 490, 490,3000L, new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),

					new RouteSegment(this,1,460,460,5000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,430, 430,5000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,400, 400,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 370, 370,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1, 340, 340,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this,1,310, 310,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1,280, 280,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
					new RouteSegment(this, 1,250,250, 5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),


					new RouteSegment(this,2, 1300, 1300,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2, 1200, 1200,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2,1100,1100,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 1000,1000,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2, 900, 900,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2, 850, 850,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 800, 800, 20000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 780, 780,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2, 760, 760, 50000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2,740, 740, 50000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 720, 720, 50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 700,700, 50000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 680,680,50000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2, 660, 660,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2,640, 640,50000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 620, 610,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),

					new RouteSegment(this,2,600, 600,100000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2,580, 580,100000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2,560, 560, 100000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2,540, 540, 100000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 520, 520,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 500, 500,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 490, 490,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 480, 480,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),

					new RouteSegment(this,2,470, 470,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2,460, 460,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2, 450, 450,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2,440, 440,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2, 430,430,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this,2,420, 420,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 410, 410,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
					new RouteSegment(this, 2, 400, 400,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth))
				};
			}else{
				// Narrow-screen table with the same 112-row shape and the same long values block
				// for block, but smaller paired numbers, so each row covers a smaller pixel span.
				levels = new RouteSegment[] {
						new RouteSegment(this,0,1160,1160,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1140,1140,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1120,1120,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1100,1100,50L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1080,1080,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1060,1060,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1040,1040,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1020,1020,80L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,1000,1000,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,980,980,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,960,960,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,940,940,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,920,920,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,900,900,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,880,880,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,860,860,100L,new Tile(this,index100WidthFactor,index3000WidthFactor,2,standardWidth,standardWidth-2)),
						
						new RouteSegment(this,0,840,840,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,820,820,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,800,800,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,780,780,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,760,760,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,740,740,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,720,720,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,700,700,200L,new Tile(this,index3000WidthFactor,index100kWidthFactor,1,standardWidth,standardWidth-2)),

						new RouteSegment(this,0,680, 680,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,660,660,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,640,640,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,620,620,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,600, 600,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,580, 580,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,560, 560,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,540, 540,300L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),

						new RouteSegment(this,0,520, 520,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,500, 500,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,480, 480,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,460, 460,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,440, 440,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,420, 420,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,400,400,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0, 380,380,400L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,360, 360,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0, 340, 340,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0, 320, 320,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0, 300, 300,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0, 280, 280,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0, 260, 260,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0,240, 240,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,0, 220, 220,500L,new Tile(this,index100kWidthFactor,poiWidthFactor,1,standardWidth,standardWidth-2)),

						new RouteSegment(this,1, 1300, 1300,1000L,new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,1200, 1200, 1000L,new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this, 1,1100,1100,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this, 1,1000,1000,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this, 1, 950,950,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this, 1,900, 900,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this, 1,850, 850,1000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,800,800,1000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),

						new RouteSegment(this, 1,750, 750,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,700, 700,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,650, 650,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,620, 620,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,600, 600,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,580, 580,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,560, 560,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,540, 540,2000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),

						new RouteSegment(this,1,520, 520,3000L, new Tile(this,poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,500, 500,3000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1, 480, 480,3000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1, 460, 460,3000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,440, 440,3000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1, 420, 420,3000L, new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,400, 400,3000L, new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,380,380,3000L, new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),

						new RouteSegment(this,1, 360,360,5000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,340, 340,5000L, new Tile(this, poiHeightFactor,poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,320, 320,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1, 300, 300,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1, 280, 280,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this,1,260, 260,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this, 1,240, 240,5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),
						new RouteSegment(this, 1,220,220, 5000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth-2)),


						new RouteSegment(this,2, 1000, 1000,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2, 900, 900,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,800,800,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 750, 750,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 720, 720,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2, 690, 690,20000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 660,660, 20000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2,630,630, 20000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 600, 600,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,580, 580, 50000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2,560, 560,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2, 540, 540,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2, 520, 520,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,500, 500,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 480, 480,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 460, 460,50000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),

						new RouteSegment(this,2,440, 450,100000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,420,420,100000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,400, 400, 100000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,380, 380, 100000L, new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 360, 360,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 340, 340,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 320, 320,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 300, 300,100000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),

						new RouteSegment(this,2,280, 280,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,260, 260,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2, 250, 250,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2,240, 240,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2, 230,230,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this,2,220, 220,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 210, 210,200000L,new Tile(this,poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth)),
						new RouteSegment(this, 2, 200, 200,200000L,new Tile(this, poiHeightFactor, poiHeightFactor,1,standardWidth,standardWidth))
					};
				}

				// remember where each layer starts and where each distance step is first reached
				for (int i=0;i<levels.length;i++)
				{
					RouteSegment level = levels[i];
					
					// Each marker is written only while it is still 0, so the first matching row
					// wins; a layer-1 row first seen at index 48 gives 47.
					if(typeOneStartIndex == 0){
						if(level.minX == 1){
							typeOneStartIndex = i -1;
						}
					}
					// Same scan for the first row with minX 2; a first match at index 80 would
					// store 79.
					if(typeTwoStartIndex == 0){
						if(level.minX == 2){
							typeTwoStartIndex = i - 1;
						}
					}
					// The distance thresholds are checked in table order, so each index is the
					// first row that reaches its threshold.
					if(poiMinIndex == 0){
						if(level.distance >= 100){
							poiMinIndex = i;
						}
					}
					// With distance rising along the table, poiMaxIndex lands at or after
					// poiMinIndex.
					if(poiMaxIndex == 0){
						if(level.distance >= 200){
							poiMaxIndex = i;
						}
					}
                    if(index100Step == 0){
                        if(level.distance >= 100){
                            index100Step = i;
                        }
                    }
                    // A threshold that no row reaches leaves its index at 0.
                    if(index3000Step == 0){
                        if(level.distance >= 3000){
                            index3000Step = i;
                        }
                    }
                    // Checked against a long value of 100000, the largest threshold in the scan.
                    if(index100kStep == 0){
                        if(level.distance >= 100000){
                            index100kStep = i;
                        }
                    }

				}
				// Both tables have 112 rows, so lastIndex is 111 and provinceIndex is 95.
				lastIndex = levels.length - 1;
				provinceIndex = lastIndex - 16;
				// Both indices sit sixteen rows before their layer markers; with typeOneStartIndex
				// 47, streetIndex becomes 31.
				countyIndex = typeTwoStartIndex-16;
				streetIndex = typeOneStartIndex - 16;

				// Logs at warning level and only once, when the table is first built.
				Log.w(getClass().getSimpleName(),
						String.format(
								"scale=%d",							
								levels.length
				));
				Log.w(getClass().getSimpleName(),
						String.format(
								"poiMin=%d,poiMax=%d,province=%d,county=%d,street=%d",
								poiMinIndex,
								poiMaxIndex,
								provinceIndex,
								countyIndex,
								streetIndex
				));
		}
		// Runs on every construction, so building a new instance after setScaleLevels refreshes
		// all rows. pixelsPerUnit is the cell width times 1024 divided by maxX. With cell width
		// 1000 and maxX 500 that gives 1024000 / 500 = 2048, and a 300-pixel delta later converts
		// to 300*1024/2048 = 150 units. The cell width and height must stay below 2^21 for the int
		// shift to fit.
		if (scaleLevels != null)
		{
			for (RouteSegment level: levels)
			{
			    // minX picks the layer entry in scaleLevels, so every row's minX must be a valid
			    // index into that array.
			    int w = scaleLevels[level.minX].CellWidth;
			    int h = scaleLevels[level.minX].CellHeight;
			    // The cell size is shifted left by 10 before the division so that the quotient
			    // keeps 10 fractional bits instead of truncating to a whole ratio.
			    level.pixelsPerUnit = (w << 10) / level.maxX;
			    level.duration = (h << 10) / level.level;
			}
		}
		// These writes replace the -1 set by the field initializers, which run before this
		// constructor body even though they appear later in the file.
		minIndex = 0;
		maxIndex = lastIndex;
		// setCurrentIndex also applies the min and max just set; if streetIndex is outside the
		// table, the call returns false and leaves the current row unchanged.
		setCurrentIndex(streetIndex);
	}

	/**
	 * Stores five decimal places as an int: 1.234567 becomes 123456, because the cast truncates
	 * toward zero.
	 */
	public static int doubleToFixed(double value)
	{
	    return (int)(100000L * value);
	}
	
	/**
	 * Inverse of doubleToFixed: 123456 becomes 1.23456, with the fraction past five places already
	 * lost.
	 */
	public static double fixedToDouble(int value)
	{
	    return (double)value / 100000L;
	}
	
	/**
	 * Gives the same result as doubleToFixed, because multiplying the int 100000 by a double is
	 * done in double arithmetic.
	 */
	public static int doubleToFixedInt(double value)
	{
		return (int)(100000 * value);
	}
	
	/**
	 * Gives the same result as fixedToDouble, because the division is done in double arithmetic
	 * either way.
	 */
	public static double fixedToDoubleAlt(int value)
	{
		return (double)value / 100000;
	}
	
	/**
	 * Returns the row at which mapWidth pixels convert to the largest width that still fits in 90%
	 * of the shorter screen side. If no row fits, or the table is not built, it returns lastIndex.
	 */
	public static int findFitLevel(int mapWidth)
	{
		int levelIndex = lastIndex;
		int alpha = -1;
		try{
			if (levels != null)
			{
				int count = levels.length;
				// On a 1080x1920 screen, center is 972.
				int center = (int)((float)Math.min(UiStyle.screenWidth,UiStyle.screenHeight) * 0.9f);
				for (int i = 0; i < count; i++)
				{
					RouteSegment level = levels[i];
					// Only offsetX is used, but pixelToCell also divides by duration, so a row
					// with a zero factor throws here.
					IntOffset point = pixelToCell(level, mapWidth, mapWidth);
					// A negative width means the converted span overflows the target, and that row
					// is skipped.
					int width = center - point.offsetX;
					if (width >= 0)
					{
						// alpha is -1 until the first fitting row, so that row is always taken;
						// after that only a strictly smaller leftover replaces it, so ties keep
						// the earlier row.
						if (alpha < 0)
						{
							alpha = width;
							levelIndex = i;
						}
						else if (width < alpha)
						{
							alpha = width;
							levelIndex = i;
						}
					}
				}
			}
		}catch(Exception e){}
		return levelIndex;
	}

	/**
	 * Position in the shared table, always kept between minIndex and maxIndex when those are
	 * non-negative.
	 */
	private int currentIndex;
	/**
	 * Cached levels[currentIndex], which every conversion method reads.
	 */
	private RouteSegment currentLevel;
	/**
	 * -1 means no lower bound; the constructor sets it to 0.
	 */
	private int minIndex = -1;
	/**
	 * -1 means no upper bound; the constructor sets it to lastIndex.
	 */
	private int maxIndex = -1;
	
	public RouteSegment[] getLevels()
	{
		return levels;
	}
	
	public RouteSegment getLevel(int index)
	{
		// Returns null instead of throwing for an out-of-range index.
		return (index < 0) || (index >= getLevelCount()) ? null : levels[index];
	}
	
	public int getLevelCount()
	{
		return levels.length;
	}
	
	public int getMinIndex()
	{
		// Reports 0 when no lower bound is set.
		return minIndex >= 0 ? minIndex : 0;
	}
	
	/**
	 * Accepts any value below the table length, and a negative value removes the bound. If the
	 * current row falls below the new minimum, it moves up to it. Returns false only for a value
	 * at or past the end, and does not check the value against maxIndex.
	 */
	public boolean setMinIndex(int value)
	{
		boolean result = false;
		if (value < levels.length)
		{
			minIndex = value;
			if ((value >= 0) && (currentIndex < value))
				setCurrentIndex(value);
			result = true;
		}
		return result;
	}
	
	public int getMaxIndex()
	{
		// Reports the last row when no upper bound is set.
		return maxIndex >= 0 ? maxIndex : levels.length - 1;
	}
	
	/**
	 * Mirrors setMinIndex: a current row above the new maximum moves down to it, and a negative
	 * value removes the bound.
	 */
	public boolean setMaxIndex(int value)
	{
		boolean result = false;
		if (value < levels.length)
		{
			maxIndex = value;
			if ((value >= 0) && (currentIndex > value))
				setCurrentIndex(value);
			result = true;
		}
		return result;
	}
	
	/**
	 * Rejects an out-of-range value with false and no change; otherwise it clamps the value and
	 * returns true even when clamped. With min 10 and max 50, asking for 5 selects 10.
	 */
	public boolean setCurrentIndex(int value)
	{
		boolean result = true;
		if ((value < 0) || (value >= getLevelCount()))
			result = false;
		else
		{
			int newValue = value;
			if ((minIndex >= 0) && (value < minIndex))
				newValue = minIndex;
			// The max test runs last, so if minIndex exceeds maxIndex, the maximum wins.
			if ((maxIndex >= 0) && (value > maxIndex))
				newValue = maxIndex;
			currentIndex = newValue;
			currentLevel = levels[currentIndex];
		}
		return result;
	}
	
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	
	public RouteSegment getCurrentLevel()
	{
		return currentLevel;
	}
	
	public int getCurrentZoom()
	{
		// Reads currentLevel, so the current row must already be set.
		return currentLevel.minX;
	}

	public Tile getCurrentLayer()
	{
		return currentLevel.tile;
	}
	
	/**
	 * Converts the difference of two pixel coordinates to units as (dx << 10) / pixelsPerUnit;
	 * with pixelsPerUnit 2048, a difference of 300 gives 150.
	 */
	public int xDeltaToUnits(int dx1, int dx2)
	{
		// The subtraction happens in int before the widening, so only the shift and the division
		// run in long.
		long dx = (long)(dx1 - dx2);
		dx = (dx << 10) / currentLevel.pixelsPerUnit;
		return (int)dx;
	}
	
	/**
	 * Vertical counterpart of xDeltaToUnits, using the row's duration factor.
	 */
	public int yDeltaToUnits(int dy1, int dy2)
	{
		long dy = dy1 - dy2;
		dy = (dy << 10) / currentLevel.duration;
		return (int)dy;
	}
	
	/**
	 * Applies both xDeltaToUnits and yDeltaToUnits to the difference p1 - p2 and returns the
	 * result as a new Point.
	 */
	public Point diffToCell(Point p1, Point p2)
	{
		long dx = p1.x - p2.x;
		long dy = p1.y - p2.y;
		dx = (dx << 10) / currentLevel.pixelsPerUnit;
		dy = (dy << 10) / currentLevel.duration;
		return new Point((int) dx, (int) dy);
	}

	/**
	 * Returns the grid-space origin of a cell, offset from the bounds corner: cellX 3 with
	 * CellWidth 1000 gives bounds.left + 3000. An index outside 0 to 2 returns (0, 0).
	 */
	public static Point cellToPoint(int index, int cellX, int cellY)
	{
		Point result = new Point();
		if ((index >= 0) && (index < 3))
		{
			MapScaleLevel level = scaleLevels[index];
			result.x = bounds.left + cellX * level.CellWidth;
			result.y = bounds.top + cellY * level.CellHeight;
		}
		return result;
	}

	/**
	 * Converts a pixel extent with an explicit row instead of the current one, so findFitLevel can
	 * test every row.
	 */
	public static IntOffset pixelToCell(RouteSegment level, int pixelX, int pixelY)
	{
		long dx = (long)pixelX;
		long dy = (long)pixelY;
		dx = (dx << 10) / level.pixelsPerUnit;
		dy = (dy << 10) / level.duration;
		return new IntOffset((int)dx, (int)dy);
	}

	/**
	 * Inverse of the delta conversion: units times the factor, shifted right by 10, so 150 units
	 * at 2048 give 300 pixels. For negative values, >> 10 rounds toward minus infinity while the /
	 * in the other direction truncates toward zero.
	 */
	public IntOffset unitsToPixel(int x, int y)
	{
		long dx = (x * currentLevel.pixelsPerUnit) >> 10;
		long dy = (y * currentLevel.duration) >> 10;
		return new IntOffset((int)dx, (int)dy);
	}

	/**
	 * Changes the point in place so it lies inside bounds, pulling right and bottom overflow back
	 * to the last inside coordinate. Returns false only for null.
	 */
	public boolean clampPoint(Point value)
	{
		boolean result = value != null;
		if (result)
		{
			if (value.x < bounds.left)
				value.x = bounds.left;
			else if (value.x >= bounds.right)
				value.x = bounds.right - 1;
			if (value.y < bounds.top)
				value.y = bounds.top;
			else if (value.y >= bounds.bottom)
				value.y = bounds.bottom - 1;
		}
		return result;
	}

	/**
	 * Keeps the array reference; the row factors use it only after the next constructor call.
	 */
	public static void setScaleLevels(MapScaleLevel[] value) {
		scaleLevels = value;
	}

	public static Rect getBounds()
	{
		// Returns the shared Rect itself, so changes made by a caller affect every user of it.
		return bounds;
	}
	
	/**
	 * Changes the shared Rect in place, so references taken earlier from getBounds see the new
	 * edges.
	 */
	public static void setBounds(int left, int top, int right, int bottom)
	{
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;
	}

	// Splits the area into cells of the given layer; returns how many entries of tiles were filled
	public static int fillTiles(int x, int y, int width, int height, int index, CellCoord[] tiles)
	{
		// The result is both the count returned and the next free slot in tiles.
		int result = 0;
		
		// A null array or a layer outside 0 to 2 fills nothing.
		if ((tiles == null) || (index < 0) || (index >= 3)) {
			return result;
		}
		
		int limit = tiles.length;
		MapScaleLevel level = scaleLevels[index];
		// Offsets are measured from the bounds corner and floored at 0.
		IntOffset point = new IntOffset(Math.max(x - bounds.left, 0), Math.max(y - bounds.top, 0));
		// The first covered cell is the offset divided by the cell size; an offset of 2500 with
		// CellWidth 1000 gives column 2.
		int minCellX = point.offsetX / level.CellWidth;
		int minCellY = point.offsetY / level.CellHeight;
		// The last covered cell uses the final pixel (offset + width - 1) and is capped at the
		// layer's last column. Offset 2500 with width 2000 gives (4499)/1000 = column 4.
		int maxCellX = Math.min((point.offsetX + width - 1) / level.CellWidth, level.CellColCount - 1);
		int maxCellY = Math.min((point.offsetY + height - 1) / level.CellHeight, level.CellRowCount - 1);
		
		for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
			// Grid-space top of this row of cells, before the first row is clipped.
			int dy = bounds.top + cellY * level.CellHeight;
			
			int cellValueY = dy;
			int cellHeight = level.CellHeight; 
			// The first row starts at y and keeps only the part of the cell below y, capped at the
			// full height. When the area sits in a single row, this branch alone sizes it.
			if (cellY == minCellY) {
				dy = y;
				cellHeight = Math.min(cellValueY + level.CellHeight - y, height);
			}
			else if (cellY == maxCellY)
			{
				// The last row keeps only the part above y + height.
				cellHeight = Math.min(level.CellHeight, y + height - dy);
			}
			
			for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
				// A full array stops both loops: pushing cellY past maxCellY makes the outer loop
				// exit after this break.
				if (result >= limit) {
					cellY = maxCellY + 1;
					break;
				}
				int dx = bounds.left + (cellX * level.CellWidth);
				
				int cellValueX = dx;
				int cellWidth = level.CellWidth;
				if (cellX == minCellX) {
					dx = x;
					// Continuing the example (x = bounds.left + 2500, width 2000): column 2 keeps
					// 500 pixels starting 500 into the cell, column 3 keeps all 1000, and column 4
					// keeps 4500 - 4000 = 500. That makes 2000 in total.
					cellWidth = Math.min(cellValueX + level.CellWidth - x, width);
				}
				else if (cellX == maxCellX)
				{
					cellWidth = Math.min(level.CellWidth, x + width - dx);
				}
				
				CellCoord tile = new CellCoord(index, cellX, cellY);
				// bottomRight holds where the covered part starts inside the cell, which is 0
				// except in the first row and column.
				tile.bottomRight.offsetX = dx - cellValueX;
				tile.bottomRight.offsetY = dy - cellValueY;
				// topLeft holds the clipped width and height of the covered part.
				tile.topLeft.offsetX = cellWidth;
				tile.topLeft.offsetY = cellHeight;
				tiles[result] = tile;
				result++;
				
			}
		}
		
		return result;
	}
}

/*
 * Draws a map view into an offscreen back buffer and turns touches into map moves, zooms,
 * rotations and control clicks. Input methods such as handleTouch, setCenter and applySettings
 * mostly change viewState and flags. update, called once per tick, applies the pending center,
 * steps flings and fades, and calls renderMap in fast or detail mode. renderMap fills the buffer
 * with cached tile images, borrowing from neighbouring scale blocks when a tile is missing, then
 * draws labels from a shared cache or from the map service, then the scene's overlays.
 * drawBackBuffer copies the buffer out, and drawPinsAndPath paints pins, the finger path and the
 * controls straight onto a canvas in screen coordinates. initLayout must run after setSize to make
 * the buffer and place the controls.
 */
package map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import cc.sync.AppClient;

import common.util.TrigTable;
import common.ui.ColorTheme;
import common.ui.IntOffset;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.CacheItem;
import common.ui.view.CachedBitmap;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;
import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.DelayedHandler;
import common.apkinfo.MemoryCache;
import common.apkinfo.TextUtils;
import common.apkinfo.DateTime;
import common.apkinfo.Result;
import common.apkinfo.ValueParser;

import java.io.File;
import java.util.ArrayList;

import map.service.CellData;
import map.service.Drawing;
import map.service.MapDataService;

@SuppressWarnings({ "unchecked" })
public class MapWidget
{
	// Shared by all views: the dashed pattern that renderMap draws where no tile image could be
	// drawn. initLayout builds it once.
	protected static Bitmap gridBitmap = null;
	// One renderer for all views, created and started by the first constructor whose loader
	// already has a service. renderMap and drawTileFromDisk call it directly.
	protected static TileRenderer tileLoader = null;
	// Label lists per cell and scale block, shared by all views. They are keyed by the same string
	// renderMap builds for lookup and for storing.
	protected static MemoryCache labelCache = new MemoryCache(5000);

	// Maps a POI type code to its icon resource. An empty text means the category has no icon of
	// its own, and getPoiIcon then gives the generic location icon.
	static LabelInfo poiCategories[] =
	{
			new LabelInfo("加油站", 1, "res:icon_poi_gasstation"),
			new LabelInfo("汽车修理", 2, "res:icon_poi_drive"),
			new LabelInfo("汽车租赁", 3, "res:icon_poi_drive"),
			new LabelInfo("汽车销售", 4, "res:icon_poi_drive"),

			new LabelInfo("汽车救援", 129, "res:icon_poi_drive"),
			new LabelInfo("洗车场", 128, "res:icon_poi_drive"),
			new LabelInfo("学校", 5, ""), new LabelInfo("政府机构", 6, ""), new LabelInfo("公安机关", 7, ""),
			new LabelInfo("银行", 8, "res:icon_poi_bank"),
			new LabelInfo("保险公司", 9, "res:icon_poi_bank"),
			new LabelInfo("证券公司", 10, "res:icon_poi_bank"),
			new LabelInfo("医院", 11, "res:icon_poi_hospital"),
			new LabelInfo("药房", 12, "res:icon_poi_medicine"),
			new LabelInfo("休闲娱乐", 13, "res:icon_poi_amusement"),
			new LabelInfo("餐厅", 14, "res:icon_poi_food"),
			new LabelInfo("快餐", 100, "res:icon_poi_food"),
			new LabelInfo("停车场", 15, "res:icon_poi_parking"),
			new LabelInfo("ATM取款机", 16, "res:icon_poi_atm"),
			new LabelInfo("宾馆酒店", 17, "res:icon_poi_hotel"),

			new LabelInfo("购物", 18, "res:icon_poi_shopping"),
			new LabelInfo("大型商场", 110, "res:icon_poi_shop"),
			new LabelInfo("家电商场", 111, "res:icon_poi_shop"),
			new LabelInfo("超市", 112, "res:icon_poi_market"),
			new LabelInfo("书店", 113, "res:icon_poi_shop"),
			new LabelInfo("音像店", 114, "res:icon_poi_shop"),
			new LabelInfo("摄影器材店", 115, "res:icon_poi_shop"),
			new LabelInfo("运动用品商店", 116, "res:icon_poi_shop"),
			new LabelInfo("服装店", 117, "res:icon_poi_shop"),
			new LabelInfo("杂货店", 118, "res:icon_poi_shop"),
			new LabelInfo("花卉市场", 119, "res:icon_poi_shop"),
			new LabelInfo("家具城", 120, "res:icon_poi_shop"),
			new LabelInfo("电子市场", 121, "res:icon_poi_shop"),

			new LabelInfo("影剧院", 19, "res:icon_poi_cinema"),
			new LabelInfo("公园、风景点", 20, "res:icon_poi_park"),
			new LabelInfo("出行服务", 21, "res:icon_poi_travel"),
			new LabelInfo("生活服务", 22, "res:icon_poi_live"),
			new LabelInfo("邮政局", 130, ""),
			new LabelInfo("写字楼", 23, ""),
			new LabelInfo("高尔夫", 24, ""),
			new LabelInfo("文化", 25, "res:icon_poi_musium"),
			new LabelInfo("博物馆", 140, "res:icon_poi_musium"),
			new LabelInfo("展览馆", 141, "res:icon_poi_musium"),
			new LabelInfo("会展中心", 142, "res:icon_poi_musium"),
			new LabelInfo("图书馆", 143, ""),
			new LabelInfo("体育场馆", 26, "res:icon_poi_musium"),

			new LabelInfo("交通", 90, "res:icon_poi_drive"),
			new LabelInfo("机场", 150, "res:icon_poi_air"),
			new LabelInfo("港口、码头", 151, ""),
			new LabelInfo("火车站", 152, ""),

			new LabelInfo("公交车站", 153, "res:icon_poi_busstation"),
			new LabelInfo("长途汽车站", 154, "res:icon_poi_busstation"),
			new LabelInfo("地铁站", 155, "res:icon_poi_metro"),

			new LabelInfo("小区", 80, ""),
			new LabelInfo("商业公司", 81, ""), };

	// Limit on kept finger samples. addFingerPoint drops the oldest once the list is already over
	// it.
	protected final int MAX_SAMPLES = 100;

	// These ids are also the category bubble ids; buildCategoryMask gives bit 0 to 71 through bit
	// 11 to 82.
	protected int[] categoryIds =
	{ 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82 };
	// Receives the events this view posts: 10006 followed by 10004 for a hint action, 10004 for
	// pin and location actions, and 30 for a touched rect.
	protected DelayedHandler listener = null;
	// Written by every render: 0 after a fast render, otherwise the missing tiles plus any label
	// cells the service left unfilled.
	protected int failedTileCount = 0;
	// True from the first panning move until UP or a stroke. While set, a center change in update
	// does not by itself cause a detail render.
	protected boolean dragging = false;
	private boolean initialized = false;
	protected DataLoader mapSource = null;
	protected TileScaleGrid viewport = new TileScaleGrid();
	// Scene whose overlays drawOverlayItems draws; when it is null, no overlays are drawn.
	protected Scene overlay = null;
	protected Context context = null;
	// Holds the rendered center, the wanted nextCenter, the rotation and the cell list renderMap
	// fills. A move is pending while center and nextCenter differ.
	protected MapViewConfig viewState = new MapViewConfig();
	private int renderRound = 0;
	// Taken by handleTouch, update, initLayout, applySettings, drawBackBuffer and release, so
	// these never run over the buffer or view state at the same time.
	private Object drawLock = new Object();
	private int sampleCount = 0;
	// Boxes and names of the labels already drawn in the current render. renderMap clears both
	// before the first cell, so drawPoiLabels can skip overlaps and repeats across all cells.
	private ArrayList occupiedRects = new ArrayList(1000);
	private ArrayList drawnLabels = new ArrayList(1000);
	// Ticks left in a fling. update moves both centers by flingVelocity each tick and shrinks it.
	private int flingSteps = 0;
	private IntOffset flingVelocity = new IntOffset(0, 0);
	// The screen point the map center is shown at, and the pivot for rotation; initLayout puts it
	// at mid-screen.
	protected Point screenOffset = new Point(0, 0);
	private Point lastTouch = new Point();
	private long lastTapTime = 0;
	private long lastInteractionTime = 0;
	// Set on DOWN and cleared by any other gesture, or by update one second after the DOWN.
	private boolean interacting = false;
	private boolean zooming = false;
	// Hide stops overlays, pins, the path and the controls from being drawn. FingerPOI makes a
	// one-finger move draw a path, so panning then needs two fingers.
	private PoiVisibility displayMode = PoiVisibility.Show;
	// Set by drawPinsAndPath while a control animates or changed state during drawing; update
	// reports a change while it is set.
	private boolean needsRedraw = false;
	private Bitmap offscreenBitmap = null;
	private Canvas offscreenCanvas = null;
	private Paint pathPaint = null;
	// Markers labelled 1, 2, s1 and s2 for the current fingers and the pinch start points, rebuilt
	// on every zoom event.
	protected LabelMarker markers[] = null;
	// All on-screen controls, added once by the constructor and found by ownerId through
	// getControl.
	protected ArrayList controls = new ArrayList(10);
	// Size at the last initLayout, used to clamp drag and screenToMap results to the map bounds.
	protected int lastWidth = 0;
	protected int lastHeight = 0;
	protected int width = 0;
	protected int height = 0;
	protected TextSize sizeLevel = TextSize.NORMAL;
	protected int borderSize = 1;
	protected int bkColor = TileRenderer.backgroundColor;
	protected int lineColor = 0x80000000;
	protected int borderColor = 0xA0FFFFFF;
	protected String styleString = "";
	protected Rect bounds = new Rect();
	// Finger samples kept for the POI area query, each a GeoPoint whose radius is in degrees.
	protected ArrayList recentSamples = new ArrayList(MAX_SAMPLES);
	// Every point of the current finger path in map units, cleared on DOWN in finger mode and
	// drawn as lines by drawPinsAndPath.
	protected ArrayList fingerPoints = new ArrayList(MAX_SAMPLES);
	protected GeoPoint lastFingerSample = null;
	protected boolean panLocked = false;
	// Rects a tap can hit, checked after the controls on CLICK; renderMap empties the list at the
	// start of each render.
	protected ArrayList touchTargets = new ArrayList(200);
	// Slot 0 is the start pin and slot 1 the target pin, set through setPin; either may be null.
	protected OverlayStyle[] userPins = new OverlayStyle[2];
	// Pinch start in map units, taken at the first ZOOM event of a gesture.
	protected int pinchStartDistance = 0;
	protected Point pinchStartA = new Point();
	protected Point pinchStartB = new Point();
	private Object bucketLists[];
	// These paints are shared by all drawing here. Each user changes color, width, style or
	// effects in place, so every draw step sets what it needs first.
	protected Paint labelPaint;
	protected Paint outlinePaint;
	protected Paint fillPaint;

	public MapWidget(Context context, DataLoader mapSource)
	{
		this.mapSource = mapSource;
		this.context = context;

		try
		{
			// Unit colors and the tile renderer need the service. Without it, the view still
			// builds its paints and controls, and tileLoader stays as it was.
			if (this.mapSource != null && this.mapSource.service != null)
			{
				int unitColors[] =
				{ -16777072, -1342177280, -553648128, -2146430960, -251670448, -2142220208, -251658241, -1340071936, -7303024,
						-6250336, -9653140, -9461033, -1594822416 };

				for (int i = 0; i < unitColors.length; i++)
					this.mapSource.service.setUnitColor(i, unitColors[i]);

				// The tile renderer is static and set up once, by the first view that has a data
				// service.
				if (tileLoader == null)
				{
					tileLoader = new TileRenderer();
					tileLoader.setDataLoader(this.mapSource);
					tileLoader.startCacheCleaner();
					String appRoot = context.getPackageName();
					// Only the part of the package name before the first dot names the cache
					// folder.
					int len = appRoot.indexOf('.');
					if (len > 0)
						appRoot = appRoot.substring(0, len);

					// For example, package "a.b" with sdcardDir "/x" gives "/x/a/imap/caches".
					String cachePath = String.format("%s/%s/imap/caches", AppClient.sdcardDir, appRoot);

					File directory = new File(cachePath);
					// The renderer thread starts only if the cache folder exists or can be made.
					if (!directory.exists() && !directory.mkdirs())
						Log.e(getClass().getSimpleName(), String.format("faild to make %s", cachePath));
					else
					{
						TileRenderer.setCacheDir(cachePath);
						// Priority 4 is one below Thread.NORM_PRIORITY.
						tileLoader.setPriority(4);
						tileLoader.start();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		bucketLists = new Object[10];
		for (int i = 0; i < 10; i++)
		{
			bucketLists[i] = new ArrayList(1024);
		}

		labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setAntiAlias(true);
		labelPaint.setAlpha(255);
		labelPaint.setStrokeWidth(0);

		outlinePaint = new Paint();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(lineColor);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setAlpha(255);
		outlinePaint.setStrokeWidth(0);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setAlpha(255);

		pathPaint = new Paint();
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setColor(lineColor);
		pathPaint.setAntiAlias(true);
		pathPaint.setAlpha(255);
		pathPaint.setStrokeWidth(0);

		// add bubbles
		{
			// The first argument is the ownerId that handleControlClick switches on: 1 pointer, 2
			// scale bar, 11 to 13 rotation, 7 query, 6 finger and 71 to 82 the categories.
			MapBubble[] bubbles =
			{ new PointerBubble(1, TextSize.BIG, VisibilityState.BeingVisible),
					new ScaleBar(2, viewport, TextSize.NORMAL, VisibilityState.BeingVisible),
					new MapBubble(11, null, TextSize.BIG, "地图正北", VisibilityState.Hide, false),
					new MapBubble(13, null, TextSize.BIG, "逆时针", VisibilityState.Hide, false),
					new MapBubble(12, null, TextSize.BIG, "顺时针", VisibilityState.Hide, false),

					new MapBubble(7, "res:icon_query,STRETCH,0xF0,0,,,0,0", TextSize.BIG, "", VisibilityState.Hide, true),
					new IconTextBubble(6, "res:icon_finger,STRETCH,0xE0,0,,,0,0",
							"res:icon_finger,STRETCH,0xE0,0,,,0,0", "画龙点金", "取消", TextSize.MEDIUM, VisibilityState.BeingVisible, true, false),

					new IconTextBubble(71, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "涉车", "涉车", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(72, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "餐饮", "餐饮", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(73, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "住宿", "住宿", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(74, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "出行", "出行", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(75, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "娱乐", "娱乐", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(76, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "景点", "景点", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(77, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "公共", "公共", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(78, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "银行", "银行", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(79, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "商业", "商业", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(80, "res:icon_unchecked,STRETCH,0x60,0,,,0,0", "res:icon_checked,STRETCH,0xE0,0,,,0,0",
							"购物", "购物", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(81, "res:icon_unchecked,STRETCH,0x60,0,,,0,0", "res:icon_checked,STRETCH,0xE0,0,,,0,0",
							"生活", "生活", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
					new IconTextBubble(82, "res:icon_unchecked,STRETCH,0x60,0,,,0,0",
							"res:icon_checked,STRETCH,0xE0,0,,,0,0", "小区", "小区", TextSize.MEDIUM, VisibilityState.BeingVisible, true, true),
			};

			for (MapBubble btn : bubbles)
			{
				controls.add(btn);
			}
		}

		this.context.getResources();
	}

	// Runs the control with this ownerId and returns whether the view needs a redraw. An id with
	// no control returns false before any case runs.
	private boolean handleControlClick(int id, int x, int y)
	{
		boolean ret = true;
		MapBubble btn = getControl(id);
		if (btn == null)
			return false;
		// Ids 1 to 13 and 21 to 23 are fixed controls; any other id is a category toggle or a
		// control whose hint holds an action.
		switch (id)
		{
		// The pointer takes the click but changes nothing.
		case 1:
			break;

		case 2:
		{
			// Ids 2, 3, 4 and 6 toggle each other's visibility; ids 3 and 4 are never added here,
			// so getControl returns null for them.
			MapBubble other = getControl(4);
			if (other.state != VisibilityState.Hide && other.state != VisibilityState.Hiding)
				other.state = VisibilityState.Hiding;
			else
			{
				other.state = VisibilityState.BeingVisible;
				if (other.clickable)
					other.opacity = 100;
			}

			other = getControl(3);
			if (other.state != VisibilityState.Hide && other.state != VisibilityState.Hiding)
				other.state = VisibilityState.Hiding;
			else
			{
				other.state = VisibilityState.BeingVisible;
				if (other.clickable)
					other.opacity = 100;
			}

			// The finger button is only hidden here; this toggle never shows it again.
			other = getControl(6);
			if (other.state != VisibilityState.Hide && other.state != VisibilityState.Hiding)
				other.state = VisibilityState.Hiding;
			break;
		}

		case 3:
			ret = false;
			break;

		case 4:
			ret = false;
			break;

		case 5:
			ret = isLockedByZoom();
			break;

		case 6:
			ret = isLockedByRotation();
			break;

		case 7:
		{
			// The first category button stands for the whole panel. If it is showing or fading,
			// all twelve fade; otherwise all twelve fold out.
			MapBubble first = getControl(71);
			if (first.state != VisibilityState.Hide && first.state != VisibilityState.Hiding)
			{
				setControlsState(VisibilityState.Hiding);
				break;
			}
			setControlsState(VisibilityState.BeingVisible);
			// Opening the category panel gives each button 100 ticks before it fades.
			setHideCountdown(100);
			break;
		}

		// North resets the angle, and 12 and 13 step it by 10 degrees. setRotation and rotateBy
		// return false when the angle stays the same.
		case 11:
			ret = setRotation(0);
			break;

		case 12:
			ret = rotateBy(10);
			break;

		case 13:
			ret = rotateBy(-10);
			break;

		// Ids 21 to 23 jump to fixed scale levels and render in detail at the current center at
		// once.
		case 21:
			viewport.setCurrentIndex(TileScaleGrid.provinceIndex);
			renderMap(viewState.center, RenderMode.Detail);
			break;
		case 22:
			viewport.setCurrentIndex(TileScaleGrid.countyIndex);
			renderMap(viewState.center, RenderMode.Detail);
			break;
		case 23:
			viewport.setCurrentIndex(TileScaleGrid.streetIndex);
			renderMap(viewState.center, RenderMode.Detail);
			break;

		default:
		{
			ret = false;
			boolean handled = false;
			// A category id toggles its filter and ends the search at the first match.
			for (int i = 0; i < categoryIds.length; i++)
			{
				if (categoryIds[i] == id)
				{
					ret = toggleCategory(id);
					handled = true;
					break;
				}
			}

			// a control with an action hint posts it to the listener
			if (!handled && btn.hint != null && btn.hint.length() > 0)
			{
				ActionItem action = ActionItem.parseSingle(btn.hint);
				if (action != null && listener != null)
				{
					// Event 10006 is queued before the action event 10004, so the listener always
					// gets them in that order.
					listener.enqueue(10006, null, 0);
					listener.enqueue(10004, action, 0);
				}
				// A control with a hint reports true even when the hint does not parse or no
				// listener is set.
				ret = true;
			}
			break;
		}
		}
		return ret;
	}

	// For example, index 20 with minimum 18 and delta 1 moves to 19 and returns true, while index
	// 18 stays and returns false. true means the step was in range, whatever setCurrentIndex did.
	private boolean tryScrollBack(int delta, Point anchor)
	{
		boolean rs = false;
		int temp = viewport.getCurrentIndex();
		// The index moves only if it stays at or above the minimum; otherwise false is returned
		// and nothing changes.
		if (temp >= viewport.getMinIndex() + delta)
		{
			temp -= delta;
			rs = true;
		}

		if (rs && viewport.setCurrentIndex(temp) && anchor == null)
		{
			Point center = viewState.center;
		}
		return rs;
	}

	// Returns the icon of the first category with this code. An unknown code, or an entry with an
	// empty icon, gives "res:icon_location"; for example, both 5 and 999 do.
	protected static String getPoiIcon(int type)
	{
		for (int i = 0; i < poiCategories.length; i++)
		{
			if (poiCategories[i].code != type)
				continue;
			if (poiCategories[i].text != null && poiCategories[i].text.length() > 0)
				return poiCategories[i].text;
			break;
		}

		return "res:icon_location";
	}

	// Draws the scene's overlays onto the back buffer. Only overlays on the current layer and
	// inside the view are kept, and overlapping text and dots are thinned. needsRedraw is cleared
	// even when nothing is drawn.
	private void drawOverlayItems(Canvas canvas, int left, int top, int width, int height)
	{
		if (displayMode == PoiVisibility.Hide)
			return;

		if (overlay != null && overlay.overlays != null)
		{
			float fontScale = labelScale();
			// Only overlays whose layerMask has the bit for the current level's minX are drawn.
			int mask = 1 << viewport.getCurrentLevel().minX;
			Point origin = getViewOrigin();
			ArrayList rectText = new ArrayList(500);
			ArrayList rectDot = new ArrayList(500);
			// Overlays are tested in list order, so an earlier overlay keeps its place and a later
			// overlapping one of the same type is dropped.
			for (Overlay item : overlay.overlays)
			{
				// Text overlays and dot overlays are thinned separately; a text never hides a dot.
				if (item == null || (item.layerMask & mask) == 0 || !item.hitTest(viewport, origin, width, height))
					continue;

				// skip text and dots that overlap an already drawn one
				if (item.type == OverlayType.TEXT)
				{
					// The bounds use the same scale as the draw call, so the overlap test matches
					// what appears on screen.
					Rect bounds = item.getBounds(fontScale);
					boolean intersect = false;
					for (Object rect : rectText)
					{
						if (Rect.intersects((Rect) rect, bounds))
						{
							intersect = true;
							break;
						}
					}

					if (!intersect)
						rectText.add(bounds);
					else
						continue;
				}

				else if (item.type == OverlayType.DOT)
				{
					Rect bound = item.getBounds(fontScale);
					boolean intersect = false;
					for (Object r : rectDot)
					{
						if (Rect.intersects((Rect) r, bound))
						{
							intersect = true;
							break;
						}
					}

					if (!intersect)
						rectDot.add(bound);
					else
						continue;
				}

				// Other types, such as icons, are drawn with no overlap test.
				item.draw(canvas, fontScale, labelPaint, fillPaint);
			}

			// An overlay may leave a path effect on the shared paints; clearing it keeps later
			// label and pin drawing solid.
			labelPaint.setPathEffect(null);
			fillPaint.setPathEffect(null);
		}

		needsRedraw = false;
	}

	// Raises the scale index by delta while it stays at or below the maximum. For example, index
	// 30 with maximum 31 moves to 31, but index 31 does not move. The result is true whenever the
	// step was in range, even if setCurrentIndex refuses it.
	private boolean tryScrollBy(int delta, Point anchor)
	{
		boolean rs = true;
		int temp = viewport.getCurrentIndex();
		boolean needsScroll = false;

		// At the maximum index nothing moves and false is returned.
		if (temp <= viewport.getMaxIndex() - delta)
		{
			temp += delta;
			needsScroll = true;
		}

		if (needsScroll && viewport.setCurrentIndex(temp))
		{
			if (anchor == null)
			{
				Point center = viewState.center;
			}
		}
		else
			rs = needsScroll;

		return rs;
	}

	// Flips a category button's selection, rebuilds the category mask when a service exists,
	// renders in detail and restarts the panel's fade. Returns true for any existing button.
	private boolean toggleCategory(int id)
	{
		IconTextBubble btn = (IconTextBubble) getControl(id);
		if (btn == null)
			return false;

		if (btn.selected2)
			btn.selected2 = false;
		else
			btn.selected2 = true;

		if (mapSource != null && mapSource.service != null)
			try
			{
				buildCategoryMask();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		renderMap(viewState.center, RenderMode.Detail);
		setHideCountdown(100);

		return true;
	}

	private boolean rotateBy(int angle)
	{
		// A step whose new angle is smaller than the step itself has crossed 0 and snaps to north;
		// at 5 degrees, a -10 step gives 355 and stays there.
		angle %= 360;
		// For example, rotation 350 with +20 gives 370, wrapped to 10; since 10 < 20, the result
		// snaps to 0.
		int newAngle = (int) viewState.rotation + angle;
		if (newAngle < 0)
			newAngle += 360;
		else if (newAngle > 360)
			newAngle -= 360;

		// snap to north when the step crosses it
		return setRotation(Math.abs(newAngle) < Math.abs(angle) ? 0 : newAngle);
	}

	// Fills the back buffer with the renderer's background color only when bkColor differs from
	// ColorTheme.themeIndex; otherwise the buffer is not cleared before the tiles.
	private void clearBackground()
	{
		if (bkColor != ColorTheme.themeIndex)
		{
			int defaultColor = TileRenderer.backgroundColor;
			offscreenCanvas.drawColor(defaultColor);
		}
	}

	private float labelScale()
	{
		float scale;
		// Label scale grows by 0.3 for each pixelsPerUnit step, from 0.5 at 0 up to 2.0 for 5 and
		// above.
		switch (viewport.getCurrentLayer().pixelsPerUnit)
		{
		case 0:
			scale = 0.5f;
			break;
		case 1:
			scale = 0.8f;
			break;
		case 2:
			scale = 1.1f;
			break;
		case 3:
			scale = 1.4f;
			break;
		case 4:
			scale = 1.7f;
			break;
		default:
			scale = 2.0f;
			break;
		}
		return scale;
	}

	// Clears every control's highlight and returns whether any was set, so the caller knows the
	// pressed look must be redrawn away.
	private boolean consumeChangedFlags()
	{
		boolean ret = false;
		int length = controls.size();
		for (int i = 0; i < length; i++)
		{
			MapBubble item = (MapBubble) controls.get(i);
			if (item.highlighted)
			{
				item.highlighted = false;
				ret = true;
			}
		}
		return ret;
	}

	private boolean isLockedByRotation()
	{
		return false;
	}

	private boolean isLockedByZoom()
	{
		return false;
	}

	// After an interaction that needs a redraw, sets the fade countdown of every visible,
	// clickable control back to 100.
	private void resetHideCountdowns()
	{
		int length = controls.size();
		for (int i = 0; i < length; i++)
		{
			MapBubble btn = (MapBubble) controls.get(i);
			if (btn.state == VisibilityState.Visible && btn.clickable)
			{
				btn.opacity = 100;
			}
		}
	}

	// Walks the levels from currentIndex in the given direction and returns the one whose scaled
	// dx is closest to dy, within the first level's minX group. Returns -1 when the first step
	// leaves the array or hits a null level.
	protected int findNearestSegment(float dx, float dy, int currentIndex, int direction)
	{
		int targetIndex = -1;
		RouteSegment sections[] = viewport.getLevels();
		float threshold = 0;
		if (sections != null)
		{
			boolean estimate = true;
			int groupId = -1;
			// The search walks from currentIndex in the given direction and stops at a null level
			// or a change of minX group.
			for (int index = currentIndex + direction; index >= 0 && index < sections.length; index += direction)
			{
				RouteSegment layer = sections[index];
				if (layer == null)
					return targetIndex;

				// pixelsPerUnit is in 1/1024 units, so dx * pixelsPerUnit >> 10 is dx scaled to
				// that level; the cast to long keeps the product from overflowing.
				float width = Math.abs(((long) dx * layer.pixelsPerUnit >> 10) - dy);

				if (estimate)
				{
					estimate = false;
					groupId = layer.minX;
					targetIndex = index;
				}
				else
				{
					if (groupId != layer.minX)
						return targetIndex;

					// threshold holds the smallest difference seen so far. A worse level keeps it,
					// so a better level later in the group still wins.
					if (width < threshold)
						targetIndex = index;
					else
						width = threshold;
				}
				threshold = width;
			}
		}
		return targetIndex;
	}

	// Turns a longitude and latitude into a screen point. The point goes to fixed map units, is
	// offset from the view origin, has y flipped because screen y grows downward, and is then
	// rotated about screenOffset by the map angle.
	public Point geoToScreen(double longitude, double latitude, int offsetX, int offsetY)
	{
		Point point = new Point(0, 0);
		Point origin = getViewOrigin();
		Point offset = screenOffset;
		TrigTable table = new TrigTable();
		int rotation = (int) viewState.rotation;
		int x = TileScaleGrid.doubleToFixed(longitude);
		int y = TileScaleGrid.doubleToFixedInt(latitude);
		point.x = viewport.xDeltaToUnits(x, origin.x) + offsetX;
		point.y = height - viewport.yDeltaToUnits(y, origin.y) + offsetY;
		return table.rotatePoint(point, offset, rotation);
	}

	// Returns the map-unit corner of the area the screen covers, and gives its width and height in
	// map units through mapSize. renderMap uses these to choose tiles and to set bounds.
	public Point computeMapOrigin(IntOffset mapSize)
	{
		int rotation = (int) viewState.rotation;
		IntOffset span = viewport.unitsToPixel(width, height);
		// The offset scales the map span by where the screen offset sits on screen; with the
		// offset at mid-screen this is half the span.
		int halfWidth = (int) (span.offsetX * ((float) screenOffset.x / width));
		int halfHeight = (int) (span.offsetY * ((float) screenOffset.y / height));
		int spanX = span.offsetX;
		int spanY = span.offsetY;
		// On a rotated map the span grows to the box around all four rotated corners, and the
		// origin moves to keep the center in place.
		if (rotation != 0)
		{
			// bounding box of the rotated view rectangle
			TrigTable table = new TrigTable();
			Point center = viewState.center;
			// left and top are the corner of the unrotated area; the four corners follow in order
			// around the rectangle.
			int left = center.x - halfWidth;
			int top = center.y - halfHeight;
			Point[] corners =
			{ new Point(left, top), new Point(span.offsetX + left, top), new Point(span.offsetX + left, span.offsetY + top),
					new Point(left, top + span.offsetY) };
			int maxY = 0;
			int maxX = 0;
			int minY = 0;
			int minX = 0;
			for (int i = 0; i < 4; i++)
			{
				Point point = table.rotatePoint(corners[i], center, rotation);
				if (i == 0)
				{
					maxX = point.x;
					maxY = point.y;
					minY = maxY;
					minX = maxX;
				}
				else
				{
					// A point cannot be both below the minimum and above the maximum, so else-if
					// misses nothing.
					if (point.x < minX)
						minX = point.x;
					else if (point.x > maxX)
						maxX = point.x;
					if (point.y < minY)
						minY = point.y;
					else if (point.y > maxY)
						maxY = point.y;
				}
			}
			spanY = maxY - minY;
			// Half extents are measured from the center to the box's low corner, so the origin
			// below becomes (minX, minY) before clamping.
			halfWidth = viewState.center.x - minX;
			halfHeight = viewState.center.y - minY;
			spanX = maxX - minX;
		}
		if (mapSize != null)
		{
			mapSize.offsetX = spanX;
			mapSize.offsetY = spanY;
		}
		Point origin = new Point(viewState.center.x - halfWidth, viewState.center.y - halfHeight);
		// The origin is clamped by the viewport, so it may not be exactly center minus the half
		// span.
		viewport.clampPoint(origin);
		return origin;
	}

	// Applies one touch event under drawLock. The returned Result's retry asks for a redraw, and
	// complete marks the event as used. Moves and pinches mostly change viewState; update renders
	// them, except where a render is called here. An exception is printed and the Result built so
	// far is returned.
	public Result handleTouch(TouchEvent action, TouchDetector event)
	{
		Result result = new Result();
		synchronized (drawLock)
		{
			try
			{
				int x = event.getLastX();
				int y = event.getLastY();
				long pressDuration = System.currentTimeMillis() - event.getDownTime();
				switch (action)
				{
				case DOWN:
				{
					// A touch during a fling ends it with a detail render at the current center.
					if (flingSteps != 0)
					{
						renderMap(viewState.center, RenderMode.Detail);
						result.retry = true;
						result.complete = true;
					}
					flingSteps = 0;
					interacting = true;
					lastInteractionTime = System.currentTimeMillis();
					dragging = false;
					// The highlight left from an earlier touch is cleared before this touch can
					// set a new one.
					result.retry = consumeChangedFlags();
					boolean hit = false;
					int size = controls.size();
					for (int i = 0; i < size; i++)
					{
						MapBubble btn = (MapBubble) controls.get(i);
						// Only the first visible, clickable control under the finger gets the
						// pressed look; its action runs later, on CLICK.
						if (btn.state == VisibilityState.Visible && btn.clickable && btn.contains(x, y))
						{
							btn.highlighted = true;
							result.retry = true;
							result.complete = true;
							hit = true;
							break;
						}
					}
					// In finger mode a touch starts a new path, and its first point is added
					// unless the touch hit a control.
					if (displayMode == PoiVisibility.FingerPOI)
					{
						fingerPoints.clear();
						lastFingerSample = null;
						if (!hit)
							addFingerPoint(x, y);
					}
					// Pins get the pressed look on DOWN whether or not a control was hit, and UP
					// clears it.
					for (int i = 0; i < userPins.length; i++)
					{
						OverlayStyle pin = userPins[i];
						if (pin != null && pin.visible && pin.action != null && pin.bounds.contains(x, y) && !pin.highlighted)
						{
							pin.highlighted = true;
							result.retry = true;
						}
					}
					break;
				}
				case UP:
					result.retry = consumeChangedFlags();
					// A gesture that moved or zoomed the map ends with one detail render, since
					// the frames during it could be fast renders.
					if (zooming || dragging)
					{
						renderMap(viewState.center, RenderMode.Detail);
						result.retry = true;
						result.complete = true;
					}
					lastFingerSample = null;
					zooming = false;
					dragging = false;
					for (int i = 0; i < userPins.length; i++)
					{
						OverlayStyle pin = userPins[i];
						if (pin != null && pin.visible && pin.highlighted)
						{
							pin.highlighted = false;
							result.retry = true;
						}
					}
					break;
				case MOVE:
				case DOUBLE_MOVE:
					flingSteps = 0;
					interacting = false;
					result.retry = consumeChangedFlags();
					// In finger mode one finger draws the path and two fingers pan; otherwise one
					// finger pans and a two-finger move does nothing here.
					if (displayMode == PoiVisibility.FingerPOI && action == TouchEvent.MOVE)
					{
						addFingerPoint(x, y);
					}
					else if (displayMode == PoiVisibility.FingerPOI && action == TouchEvent.DOUBLE_MOVE
							|| displayMode != PoiVisibility.FingerPOI && action == TouchEvent.MOVE)
					{
						dragging = true;
						Point offset = screenOffset;
						TrigTable table = new TrigTable();
						// The rotation is undone on both touch points before taking the drag
						// delta, so dragging follows the finger on a rotated map.
						int rotation = -(int) viewState.rotation;
						Point last = new Point(event.getPrevX(), event.getPrevY());
						Point current = new Point(x, y);
						Point p1 = table.rotatePoint(last, offset, rotation);
						Point p2 = table.rotatePoint(current, offset, rotation);
						// The deltas are previous minus current, so the center moves against the
						// finger. Map y grows upward, which is why y takes the opposite sign
						// below.
						int dx = p1.x - p2.x;
						int dy = p1.y - p2.y;
						// span is the screen size in map units at the last layout, used only by
						// the clamp below.
						IntOffset span = viewport.unitsToPixel(lastWidth, lastHeight);
						IntOffset diff = viewport.unitsToPixel(Math.abs(dx), Math.abs(dy));
						Point res = new Point(viewState.center);
						if (dx < 0)
							res.x -= diff.offsetX;
						else
							res.x += diff.offsetX;
						if (dy < 0)
							res.y += diff.offsetY;
						else
							res.y -= diff.offsetY;
						Rect bounds = TileScaleGrid.getBounds();
						// The center is kept half a screen span inside the map bounds, so the view
						// never leaves the map.
						if (res.x < bounds.left + span.offsetX / 2)
							res.x = bounds.left + span.offsetX / 2;
						else if (res.x > bounds.right - span.offsetX / 2)
							res.x = bounds.right - span.offsetX / 2;
						if (res.y < bounds.top + span.offsetY / 2)
							res.y = bounds.top + span.offsetY / 2;
						if (res.y > bounds.bottom - span.offsetY / 2)
							res.y = bounds.bottom - span.offsetY / 2;
						setCenter(res.x, res.y);
					}
					result.retry = true;
					result.complete = true;
					break;
				case CLICK:
				{
					flingSteps = 0;
					interacting = false;
					result.retry = consumeChangedFlags();
					// interval is measured from the last accepted tap, and lastTapTime is updated
					// even when this tap is too soon.
					long now = System.currentTimeMillis();
					long interval = now - lastTapTime;
					lastTapTime = now;
					Math.abs(lastTouch.x - x);
					Math.abs(lastTouch.y - y);
					lastTouch.x = x;
					lastTouch.y = y;
					// taps closer than 600 ms to the previous one are ignored
					if (interval >= 600)
					{
						boolean hit = false;
						int size = controls.size();
						for (int i = 0; i < size; i++)
						{
							MapBubble btn = (MapBubble) controls.get(i);
							if (btn.state == VisibilityState.Visible && btn.clickable && btn.contains(x, y))
							{
								// The click point is passed relative to the control's position.
								result.retry = handleControlClick(btn.ownerId, x - btn.position.x, y - btn.position.y);
								result.complete = true;
								hit = true;
								break;
							}
						}
						// The search order is controls, then touch rects, then pins, and the first
						// hit ends it.
						if (!hit)
						{
							for (Object obj : touchTargets)
							{
								RectChange target = (RectChange) obj;
								if (target.bounds.contains(x, y))
								{
									if (listener != null)
									{
										AppClient.appStore.put("TouchedRect", target.bounds);
										listener.enqueue(30, target.changeType, 0);
									}
									result.complete = true;
									hit = true;
									break;
								}
							}
						}
						if (!hit)
						{
							for (int i = 0; i < userPins.length; i++)
							{
								OverlayStyle pin = userPins[i];
								if (pin != null && pin.visible && pin.action != null && pin.bounds.contains(x, y))
								{
									pin.highlighted = false;
									// The pin's action is copied, so filling in the placeholders
									// leaves the stored action unchanged for later taps.
									ActionItem pinAction = pin.action.copy();
									if (listener != null)
									{
										if (pinAction.target != null)
										{
											double longitude = TileScaleGrid.fixedToDouble(pin.position.x);
											double latitude = TileScaleGrid.fixedToDoubleAlt(pin.position.y);
											// The location placeholders are filled with the pin's
											// position to four decimals.
											pinAction.target = pinAction.target.replace("{#longitude#}",
													String.format("%.4f", Double.valueOf(longitude)));
											pinAction.target = pinAction.target.replace("{#latitude#}",
													String.format("%.4f", Double.valueOf(latitude)));
										}
										AppClient.appStore.put("TouchedRect", pin.bounds);
										listener.enqueue(10004, pinAction, 0);
									}
									result.complete = true;
									result.retry = true;
									hit = true;
									break;
								}
							}
						}
						// Moving the last tap 601 ms back means a tap right after a hit is never
						// treated as too soon.
						if (hit)
							lastTapTime = now - 600 - 1;
					}
					break;
				}
				case STROKE:
				{
					dragging = false;
					zooming = false;
					// In finger mode a stroke only ends the current path sample chain; no fling
					// starts.
					if (displayMode == PoiVisibility.FingerPOI)
					{
						lastFingerSample = null;
						break;
					}
					// A fling runs for 30 update ticks.
					flingSteps = 30;
					interacting = false;
					result.complete = true;
					result.retry = consumeChangedFlags();
					// The fling speed is set by the text size, split between x and y in the ratio
					// of the stroke; the stroke length only sets the signs and the ratio.
					int dx = (event.getDownX() - x) / 3;
					int dy = (event.getDownY() - y) / 3;
					float speedY = UiStyle.textSizeFor(TextSize.NORMAL) * 3.0f;
					float speedX;
					// A zero dx gives a purely vertical fling and a zero dy a purely horizontal
					// one; otherwise the larger axis keeps the full speed.
					if (dx == 0)
					{
						speedX = 0;
					}
					else if (dy == 0)
					{
						speedX = speedY;
						speedY = 0;
					}
					else
					{
						// With dx = 30 and dy = 60 the ratio is 0.5, so x moves at half the y
						// speed.
						float ratio = Math.abs((float) dx / dy);
						if (ratio < 1.0f)
						{
							speedX = ratio * speedY;
						}
						else
						{
							speedX = speedY;
							speedY /= ratio;
						}
					}
					// The pixel speed is turned into map units at the current scale; update adds
					// it to the center each tick.
					IntOffset velocity = viewport.unitsToPixel((int) speedX, (int) speedY);
					flingVelocity.offsetX = dx < 0 ? -velocity.offsetX : velocity.offsetX;
					// The y velocity's sign is the reverse of x's because map y runs opposite to
					// screen y.
					flingVelocity.offsetY = dy < 0 ? velocity.offsetY : -velocity.offsetY;
					break;
				}
				case ZOOM:
				{
					flingSteps = 0;
					interacting = false;
					Point pointA = event.getZoomPoint1();
					Point pointB = event.getZoomPoint2();
					Point prevA = event.getDownPoint1();
					Point prevB = event.getDownPoint2();
					// Both fingers are turned into map units with the current center, which this
					// event itself moves.
					Point mapA = screenToMap(pointA.x, pointA.y);
					Point mapB = screenToMap(pointB.x, pointB.y);
					float distance = (float) Math.sqrt((pointA.x - pointB.x) * (pointA.x - pointB.x)
							+ (pointA.y - pointB.y) * (pointA.y - pointB.y));
					if (!zooming)
					{
						zooming = true;
						// The pinch start is fixed in map units at the first zoom event and kept
						// until the next UP.
						pinchStartDistance = (int) (float) Math.sqrt((mapA.x - mapB.x) * (mapA.x - mapB.x)
								+ (mapA.y - mapB.y) * (mapA.y - mapB.y));
						pinchStartA = new Point(mapA);
						pinchStartB = new Point(mapB);
					}
					// The start points go back into screen positions for the s1 and s2 markers,
					// with y flipped to screen direction.
					Point startA = viewport.diffToCell(pinchStartA, getViewOrigin());
					Point startB = viewport.diffToCell(pinchStartB, getViewOrigin());
					markers = new LabelMarker[]
					{ new LabelMarker(this, pointA.x, pointA.y, "1", -536870752),
							new LabelMarker(this, pointB.x, pointB.y, "2", -536870752),
							new LabelMarker(this, startA.x, height - startA.y, "s1", -522190848),
							new LabelMarker(this, startB.x, height - startB.y, "s2", -522190848) };
					// Each drift is a finger's map point now minus its start. For example, drifts
					// of (+10, 0) and (+20, 0) move the center 15 units toward lower x.
					int dxA = mapA.x - pinchStartA.x;
					int dyA = mapA.y - pinchStartA.y;
					int dxB = mapB.x - pinchStartB.x;
					int dyB = mapB.y - pinchStartB.y;
					// The center moves by the mean drift of both fingers' map points from where
					// the pinch began.
					Point center = new Point(viewState.center);
					center.x -= (dxA + dxB) / 2;
					center.y -= (dyA + dyB) / 2;
					setCenter(center.x, center.y);
					boolean changed = consumeChangedFlags();
					Point mapPrevA = screenToMap(prevA.x, prevA.y);
					Point mapPrevB = screenToMap(prevB.x, prevB.y);
					float prevDistance = (float) Math.sqrt((prevA.x - prevB.x) * (prevA.x - prevB.x)
							+ (prevA.y - prevB.y) * (prevA.y - prevB.y));
					int squareX = (mapPrevA.x - mapPrevB.x) * (mapPrevA.x - mapPrevB.x);
					int deltaY = mapPrevA.y - mapPrevB.y;
					float mapPrevDistance = (float) Math.sqrt((mapPrevA.y - mapPrevB.y) * deltaY + squareX);
					int zoomDelta = event.getZoomDelta();
					findNearestSegment(distance, pinchStartDistance, viewport.getCurrentIndex(), zoomDelta > 0 ? -1 : 1);
					// Zooming in lowers the scale index by one and zooming out raises it, one step
					// per event whatever the pinch distance.
					boolean zoomed = zoomDelta > 0 ? tryScrollBack(1, center) : tryScrollBy(1, center);
					// The event asks for a redraw when a highlight was cleared or the scale was
					// allowed to step.
					result.retry = changed || zoomed;
					result.complete = true;
					break;
				}
				default:
					break;
				}
				// Any redraw request also restarts the fade countdown of the visible controls.
				if (result.retry)
					resetHideCountdowns();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}
	}

	// Linear search by ownerId; returns the first match, or null when no control has that id.
	public MapBubble getControl(int id)
	{
		int size = controls.size();
		for (int i = 0; i < size; i++)
		{
			if (((MapBubble) controls.get(i)).ownerId == id)
				return (MapBubble) controls.get(i);
		}
		return null;
	}

	public OverlayStyle getStartPin()
	{
		return userPins[0];
	}

	// Stores the view size only. initLayout then compares it with the buffer to decide whether to
	// rebuild and relayout.
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	// Paints the pins, the finger path and the controls onto the output canvas in screen
	// coordinates, and sets needsRedraw while a control animates. Each visible pin's bounds are
	// recomputed here even when it is off screen, and handleTouch tests taps against these bounds,
	// so a pin is hit where it was last drawn.
	public void drawPinsAndPath(Canvas output, int viewX, int viewY, int viewWidth, int viewHeight)
	{
		if (displayMode == PoiVisibility.Hide)
			return;

		Point anchor = getViewOrigin();
		Rect destRect = new Rect(viewX, viewY, viewX + viewWidth, viewY + viewHeight);

		for (int i = 0; i < userPins.length; i++)
		{
			OverlayStyle item = userPins[i];
			if (item == null || !item.visible)
				continue;

			int left = viewport.xDeltaToUnits(item.position.x, anchor.x);
			int top = height - viewport.yDeltaToUnits(item.position.y, anchor.y);

			// The icon's bottom centre sits on the pin's point. For example, a 20x30 icon at (100,
			// 200) spans 90 to 110 across and 170 to 200 down.
			item.bounds.left = left - item.iconSize.offsetX / 2;
			item.bounds.top = top - item.iconSize.offsetY;
			item.bounds.right = item.bounds.left + item.iconSize.offsetX;
			item.bounds.bottom = item.bounds.top + item.iconSize.offsetY;

			if (!Rect.intersects(destRect, item.bounds))
				continue;

			// The optional circle is centred on the point itself, so it sits behind the icon's
			// lower edge.
			if (item.bgColor != 0 && item.circleSize > 0)
			{
				fillPaint.setColor(item.bgColor);
				output.drawCircle(left, top, item.circleSize / 2.0f, fillPaint);
			}

			item.draw(output, viewX, viewY, 255);
		}

		this.needsRedraw = false;

		if (displayMode == PoiVisibility.FingerPOI)
		{ // draw finger path
			int count = fingerPoints.size();
			if (count > 2)
			{
				// Slot 0 stays zero, and slot i holds the line from point i-1 to point i, so the
				// first four floats draw a zero-length line at the origin.
				float items[] = new float[count * 4];
				// x and y carry the previous point's screen position into the next segment.
				for (int i = 0, x = 0, y = 0; i < count; i++)
				{
					Point item = (Point) fingerPoints.get(i);

					int cx = viewport.xDeltaToUnits(item.x, anchor.x);
					int cy = height - viewport.yDeltaToUnits(item.y, anchor.y);

					if (i > 0)
					{
						items[i * 4 + 0] = x;
						items[i * 4 + 1] = y;
						items[i * 4 + 2] = cx;
						items[i * 4 + 3] = cy;
					}

					x = cx;
					y = cy;
				}

				outlinePaint.setAntiAlias(true);
				outlinePaint.setStrokeWidth(UiStyle.textSizeFor(TextSize.SMALL));
				outlinePaint.setColor(-2130771776);
				output.drawLines(items, outlinePaint);
			}
		}

		// draw controls; animating ones request another frame
		for (Object obj : controls)
		{
			MapBubble btn = (MapBubble) obj;
			VisibilityState oldState = btn.state;

			btn.draw(output, viewX, viewY, labelPaint);

			switch (btn.state)
			{
			case BeingVisible:
			case Hiding:
				this.needsRedraw = true;
				break;
			default:
				break;
			}

			// A control whose state changed while drawing also asks for another frame.
			if (!this.needsRedraw)
				this.needsRedraw = oldState != btn.state;
		}

		if (!viewState.labelsVisible)
		{
			viewState.labelsVisible = true;
		}
	}

	// Copies the back buffer to the output at x, y under drawLock. The copy is flipped vertically
	// about the buffer's height, so buffer row r lands at height minus r. Nothing is copied before
	// initLayout has made the buffer.
	public void drawBackBuffer(Canvas output, int x, int y, int viewWidth, int viewHeight, boolean needsRedraw)
	{
		synchronized (drawLock)
		{
			// A caller asking for a redraw gets a detail render before the copy.
			if (needsRedraw)
			{
				renderMap(viewState.center, RenderMode.Detail);
			}

			if (offscreenCanvas != null)
			{
				// the back buffer is drawn upside down
				output.save();
				output.translate(0, offscreenBitmap.getHeight());
				output.scale(1, -1);
				output.drawBitmap(offscreenBitmap, x, y, null);
				output.restore();
			}
		}
	}

	// Draws one cell's labels onto the back buffer in screen units, inside the flip renderMap
	// applies. Each label passes a scale filter and gets one box; it is skipped if the box misses
	// the view, or if it overlaps or repeats an earlier label. Survivors are drawn by order: 0 as
	// a POI with an icon, 1 as a road name, and 255 as a place dot with text or a boxed name.
	protected void drawPoiLabels(Canvas canvas, int gridCode, RenderMode renderMode, int screenIndex, Point anchor, Rect viewBounds, ArrayList labels)
	{
		Point xy = new Point();
		// All sizes come from the small text size. For example, a 20 px font gives fontHeight 22
		// and a default box height of 39.
		float fontHeight = UiStyle.textSizeFor(TextSize.SMALL) * 1.1f;
		int height = (int) (fontHeight * 1.8);
		float scale = 0.5f * fontHeight;
		ArrayList bounds = new ArrayList(16);
		RectF rect0 = new RectF();
		Rect srcRect = new Rect();
		Rect desRect = new Rect();
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// twoLines carries over between labels, but it is set again for every order-0 label, the
		// only ones that read it.
		boolean twoLines = false;

		for (Object labelObj : labels)
		{
			MarkerIcon label = (MarkerIcon) labelObj;
			if (label.name == null || label.name.length() == 0)
				continue;

			// The low byte of label.width is the label type and the next byte is its order; for
			// example width 0xFF01 gives order 255 and type 1.
			int order = (label.width & 0xFF00) >> 8;
			int type = label.width & 0xFF;
			boolean isValid = false;
			RenderMode labelMode = RenderMode.Fast;
			// Decides per grid code whether a label is drawn at this scale; grid code 0 draws
			// every label, while codes 1 and 2 drop some orders at certain screen indexes.
			if (gridCode == 0 || (gridCode == 1 ? order != 1 && (order != 0 || screenIndex != TileScaleGrid.typeTwoStartIndex)
					: gridCode != 2 || order != 0 && order != 1 && (type == 0 || screenIndex < TileScaleGrid.typeOneStartIndex)))
				isValid = true;

			// For example, under grid code 1 an order-1 label is always dropped, and an order-0
			// label only at typeTwoStartIndex.
			if (!isValid)
				continue;

			// Grid code 2 gives the tallest box one index below typeOneStartIndex and a shorter
			// one elsewhere.
			int textHeight = (int) (1.8f * fontHeight);
			if (gridCode == 2)
				textHeight = screenIndex == TileScaleGrid.typeOneStartIndex - 1 ? (int) (3.5f * fontHeight) : (int) (1.6f * fontHeight);
			// The box width assumes every character is one font height wide.
			int textWidth = (int) (label.name.length() * fontHeight);
			// For example, an eight-character name goes on two lines, halving the box width and
			// raising its height to 2.8 font heights.
			if (order == 0)
			{
				// long POI names are split into two lines
				if (label.name.length() > 7)
					twoLines = true;
				else
					twoLines = false;
				if (twoLines)
				{
					textWidth /= 2;
					textHeight = (int) (2.8f * fontHeight);
				}
			}

			xy.x = viewport.xDeltaToUnits(label.origin.x, anchor.x);
			xy.y = this.height - viewport.yDeltaToUnits(label.origin.y, anchor.y);
			bounds.clear();
			float angle = label.height;
			if (angle != 0.0f)
			{
				angle %= 360.0f;
				// Angles from 90 to 270 degrees are turned by 180 so rotated text never reads
				// upside down.
				if (angle >= 90.0f && angle <= 270.0f)
					angle += 180.0f;
				// This equals angle * PI / 180, the angle in radians.
				double radians = 2.0f * angle * Math.PI / 360.0;
				int x = xy.x;
				int y = xy.y;
				// Road names are lifted half a font height here, as their unrotated boxes are
				// below.
				if (order == 1)
					y = (int) (y - fontHeight / 2.0f);
				// For example, a 100 px wide label at 30 degrees gives halfX = 43 and halfY = 25,
				// before the one-font-height minimum.
				int halfX = (int) (Math.abs(Math.cos(radians)) * textWidth / 2.0);
				int halfY = (int) (Math.abs(Math.sin(radians)) * textWidth / 2.0);
				// Each half extent of a rotated label's box is at least one font height, so
				// near-horizontal or near-vertical text still reserves room across its line.
				if (halfX < fontHeight)
					halfX = (int) fontHeight;
				if (halfY < fontHeight)
					halfY = (int) fontHeight;
				Rect rect = new Rect();
				rect.left = x - halfX;
				rect.top = y - halfY;
				rect.right = xy.x + halfX;
				rect.bottom = halfY + xy.y;
				bounds.add(rect);
			}
			else
			{
				Rect rect = new Rect();
				rect.left = xy.x - textWidth / 2;
				rect.top = xy.y;
				rect.right = rect.left + textWidth;
				rect.bottom = textHeight + rect.top;
				// Order-255 boxes are moved up to sit over the text drawn above the dot: type 0 by
				// 1.8 font heights at the top and 2 at the bottom, and type 1 by 1.5 at both.
				if (order == 255)
				{
					switch (type)
					{
					case 0:
						rect.top = (int) (rect.top - fontHeight * 1.8);
						rect.bottom = (int) (rect.bottom - 2.0f * fontHeight);
						break;
					case 1:
						rect.top = (int) (rect.top - fontHeight * 1.5);
						rect.bottom = (int) (rect.bottom - fontHeight * 1.5);
						break;
					default:
						break;
					}
				}
				else if (order == 1)
				{
					rect.top = (int) (rect.top - fontHeight / 2.0f);
					rect.bottom = (int) (rect.bottom - fontHeight / 2.0f);
				}
				else if (order == 0)
				{
					// An order-0 box starts at the point and reaches two font heights past the
					// text width, covering the icon circle drawn from the point and the text after
					// it.
					rect.left += textWidth / 2;
					float right = rect.right;
					rect.right = (int) (textWidth / 2 + 2.0f * fontHeight + right);
					rect.top = (int) (rect.top - fontHeight / 2.0f);
					rect.bottom = (int) (rect.bottom - fontHeight / 2.0f);
				}
				bounds.add(rect);
			}

			// A label whose box misses the view is skipped before the overlap test, so it never
			// claims space.
			boolean inView = false;
			for (Object rect : bounds)
			{
				if (Rect.intersects(viewBounds, (Rect) rect))
				{
					inView = true;
					break;
				}
			}
			if (!inView)
				continue;

			// skip labels overlapping drawn ones or repeating a drawn name
			boolean overlapped = false;
			// Order-255 labels skip the overlap and duplicate-name checks unless grid code 2 with
			// a nonzero type, or grid code 1 with a type above 1, applies.
			if (order != 255 || gridCode == 2 && type != 0 || gridCode == 1 && type > 1)
			{
				for (Object rect : bounds)
				{
					for (Object occupied : occupiedRects)
					{
						if (Rect.intersects((Rect) occupied, (Rect) rect))
						{
							overlapped = true;
							break;
						}
					}
					if (overlapped)
						break;
				}
				if (!overlapped)
				{
					// Names are compared exactly, so the same street name in two cells is drawn
					// only once per render.
					for (Object name : drawnLabels)
					{
						if (((String) name).equals(label.name))
						{
							overlapped = true;
							break;
						}
					}
				}
			}
			if (overlapped)
				continue;

			// The name and rectangles are recorded only after the label passes, so later labels in
			// the same render yield to this one.
			drawnLabels.add(label.name);
			for (Object rect : bounds)
			{
				occupiedRects.add(rect);
			}

			int x = xy.x;
			int y = xy.y;
			if (order == 0)
			{
				labelPaint.setTextAlign(Paint.Align.LEFT);
				float textSize;
				switch (gridCode)
				{
				case 0:
					textSize = 0.88f * fontHeight;
					break;
				case 1:
					textSize = 1.0f * fontHeight;
					break;
				default:
					textSize = fontHeight;
					break;
				}
				if (twoLines)
					textSize *= 0.95f;
				float iconSize = fontHeight * 1.2f;
				labelPaint.setTextSize(textSize);
				Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
				labelPaint.setTextAlign(Paint.Align.LEFT);
				labelPaint.setStrokeWidth(0);
				labelPaint.setColor(-1340071904);
				String icon = getPoiIcon(type);
				int iconWidth = 0;
				// getPoiIcon never returns an empty string, so this test passes for every POI.
				if (icon != null && icon.length() > 0)
				{
					// load prepares the image and fetch borrows it; every successful fetch is
					// matched by a release below.
					CacheItem source = UiStyle.defaultTheme.load(icon, true, null);
					if (source != null)
					{
						fillPaint.setColor(-520093697);
						outlinePaint.setColor(-2145378272);
						outlinePaint.setStrokeWidth(1.0f);
						outlinePaint.setAntiAlias(true);
						// The icon sits in a circle 1.2 icon sizes wide whose left edge is at the
						// point, and the text starts after it.
						float radius = 0.6f * iconSize;
						float cx = x + radius;
						float cy = y;
						canvas.drawCircle(cx, cy, radius, fillPaint);
						canvas.drawCircle(cx, cy, radius, outlinePaint);
						CachedBitmap image = UiStyle.defaultTheme.fetch(source.buildKey());
						if (image != null)
						{
							fillPaint.setAlpha(255);
							srcRect.left = 0;
							srcRect.top = 0;
							srcRect.right = source.getWidth();
							srcRect.bottom = source.getHeight();
							desRect.left = (int) (x + radius - iconSize / 2.0f);
							desRect.top = (int) (y - iconSize / 2.0f);
							desRect.right = (int) (desRect.left + iconSize);
							desRect.bottom = (int) (desRect.top + iconSize);
							canvas.drawBitmap(image.bitmap, srcRect, desRect, fillPaint);
							UiStyle.defaultTheme.release(image);
							// iconWidth stays 0 when the image could not be fetched, so the text
							// then starts at the point itself.
							iconWidth = (int) (2.0f * radius + 1.0f);
						}
					}
				}
				if (twoLines)
				{
					// For an odd length the second line gets the extra character; "ABCDEFGHI"
					// splits into "ABCD" and "EFGHI".
					int half = label.name.length() / 2;
					String first = label.name.substring(0, half);
					String second = label.name.substring(half);
					// The first line is raised by a full text size and the second sits at the
					// point, so the pair straddles where one line would go by half a size each
					// way.
					canvas.drawText(first, x + iconWidth, y - textSize / 2.0f - textSize / 2.0f - fontMetrics.ascent, labelPaint);
					canvas.drawText(second, iconWidth + x, y + textSize / 2.0f - textSize / 2.0f - fontMetrics.ascent, labelPaint);
				}
				else
					canvas.drawText(label.name, iconWidth + x, y - textSize / 2.0f - fontMetrics.ascent, labelPaint);
			}
			else if (order == 1)
			{
				labelPaint.setTextAlign(Paint.Align.CENTER);
				// Angles from the data are never negative, so only unrotated names skip the turn.
				if (angle > 0.0f)
				{
					canvas.save();
					canvas.rotate(angle, x, y);
				}
				float textSize = 0.95f * fontHeight;
				labelPaint.setTextSize(textSize);
				Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
				labelPaint.setStrokeWidth(0);
				labelPaint.setColor(-1070583712);
				// Subtracting the ascent puts the text's top half a text size above y, centring
				// the line on the point.
				canvas.drawText(label.name, x, y - textSize / 2.0f - fontMetrics.ascent, labelPaint);
				if (angle > 0.0f)
					canvas.restore();
			}
			else if (order == 255)
			{
				labelPaint.setTextAlign(Paint.Align.CENTER);
				if (type == 0)
				{
					// Type 0 gets a bigger dot and text than type 1, and both grow as the grid
					// code drops to 1 and 0.
					float dotRadius = 1.0f + 0.3f * fontHeight;
					float textSize = 1.3f * fontHeight;
					switch (gridCode)
					{
					case 0:
						textSize = 1.8f * fontHeight;
						break;
					case 1:
						textSize = 1.5f * fontHeight;
						break;
					default:
						break;
					}
					fillPaint.setColor(-1596981248);
					canvas.drawCircle(x, y, dotRadius, fillPaint);
					outlinePaint.setColor(-1594822416);
					outlinePaint.setStrokeWidth(0.5f * dotRadius);
					canvas.drawPoint(x - 1, y - 1, outlinePaint);
					labelPaint.setTextSize(textSize);
					Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
					int textX = xy.x;
					// The text sits above the dot: its top is one text size plus the dot radius
					// above the point, and it is centred on x.
					int textY = (int) (y - fontMetrics.ascent - (textSize + dotRadius));
					labelPaint.setStrokeWidth(0);
					labelPaint.setColor(-16777216);
					canvas.drawText(label.name, textX, textY, labelPaint);
				}
				else if (type == 1)
				{
					float dotRadius = 1.0f + 0.2f * fontHeight;
					float textSize = 1.1f * fontHeight;
					switch (gridCode)
					{
					case 0:
						textSize = 1.5f * fontHeight;
						break;
					case 1:
						textSize = 1.3f * fontHeight;
						break;
					default:
						break;
					}
					fillPaint.setColor(-1598029824);
					canvas.drawCircle(x, y, dotRadius, fillPaint);
					outlinePaint.setColor(-1594822416);
					outlinePaint.setStrokeWidth(0.5f * dotRadius);
					canvas.drawPoint(x - 1, y - 1, outlinePaint);
					labelPaint.setTextSize(textSize);
					Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
					int textX = xy.x;
					int textY = (int) (y - fontMetrics.ascent - (textSize + dotRadius));
					labelPaint.setStrokeWidth(0);
					labelPaint.setColor(-267382768);
					canvas.drawText(label.name, textX, textY, labelPaint);
				}
				else if (type == 2)
				{
					// Type 2 has no dot. The name is drawn in a rounded box whose top is half a
					// padding above the point.
					float textSize = 1.1f * fontHeight;
					switch (gridCode)
					{
					case 0:
						textSize = 1.5f * fontHeight;
						break;
					case 1:
						textSize = 1.0f * fontHeight;
						break;
					default:
						break;
					}
					labelPaint.setTextSize(textSize);
					Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
					int textWidth2 = (int) labelPaint.measureText(label.name);
					fillPaint.setColor(-802139952);
					float padding = 0.3f * fontHeight;
					rect0.left = (int) (x - padding) - textWidth2 / 2;
					rect0.top = (int) (y - padding / 2.0f);
					rect0.right = (int) (textWidth2 + 2.0f * padding) + rect0.left;
					rect0.bottom = rect0.top + (int) (fontMetrics.bottom - fontMetrics.top + padding);
					canvas.drawRoundRect(rect0, padding, padding, fillPaint);
					labelPaint.setStrokeWidth(0);
					labelPaint.setColor(-789516048);
					canvas.drawText(label.name, x, y - fontMetrics.ascent, labelPaint);
				}
			}
		}
		// The paint ends in stroke style, whatever style it had before the call.
		labelPaint.setStyle(Paint.Style.STROKE);
	}

	public void setListener(DelayedHandler cmd)
	{
		listener = cmd;
	}

	// Reads "key=value" pairs split by ';', with values optionally in single quotes, such as
	// "BorderSize=2;BkColor='...'". Keys are matched without case and unknown keys are ignored.
	public void applyStyle(String text)
	{
		ArrayList list = TextUtils.parseAttributeList(text, '=', '\'', ';', new char[]
		{ ' ', '\t', '\r', '\n' });
		int n = list.size();
		for (int i = 0; i < n; i++)
		{
			NamedValue item = (NamedValue) list.get(i);
			if (item.key.compareToIgnoreCase("BkColor") == 0)
				bkColor = ValueParser.parseIntValue(item.value);

			else if (item.key.compareToIgnoreCase("LineColor") == 0)
				lineColor = ValueParser.parseIntValue(item.value);

			else if (item.key.compareToIgnoreCase("BorderColor") == 0)
				borderColor = ValueParser.parseIntValue(item.value);

			else if (item.key.compareToIgnoreCase("BorderSize") == 0)
				borderSize = ValueParser.parseIntValue(item.value);
		}
	}

	public void setOverlay(Scene newOverlay)
	{
		overlay = newOverlay;
	}

	protected void setControlsState(VisibilityState state)
	{
		// Every category bubble must exist, or the cast and field access throw.
		IconTextBubble btn = null;
		for (int id : categoryIds)
		{
			btn = (IconTextBubble) getControl(id);
			btn.state = state;
		}
	}

	// A null pin clears its slot; a pin that is stored takes the index as its itemId.
	public boolean setPin(int index, OverlayStyle pin)
	{
		boolean rs = true;
		// Only two pin indexes are accepted: -2147483647 is the start pin and -2147483646 is the
		// target pin.
		if (index == -2147483647)
		{
			if (pin != null)
				pin.itemId = index;

			userPins[0] = pin;
		}
		else if (index == -2147483646)
		{
			if (pin != null)
				pin.itemId = index;

			userPins[1] = pin;
		}
		else
			rs = false;

		return rs;
	}

	// Draws the part of a cached tile from another scale block that covers this cell, scaled into
	// rect on the back buffer. Returns true only when something was drawn. Fast mode uses only
	// bitmaps already in the memory cache.
	protected boolean drawTileFromDisk(Canvas canvas, boolean fastMode, int scaleIndex, int offset, int tileX, int tileY, IntOffset topLeft,
			IntOffset size, Rect rect)
	{
		boolean rs = false;
		if (scaleIndex < viewport.getMinIndex() || scaleIndex > viewport.getMaxIndex())
			return rs;

		// Levels are grouped in blocks of 16; a tile can be borrowed only from a level with the
		// same minX group.
		RouteSegment baseLayer = viewport.getLevel(scaleIndex / 16 * 16);
		RouteSegment desiredLayer = viewport.getLevel(offset / 16 * 16);
		if (desiredLayer == null || desiredLayer.minX != baseLayer.minX)
			return rs;

		// The file name uses the base layer's minX and the borrowed block's number, offset / 16.
		String cachePath = TileRenderer.tilePath(TileRenderer.getCacheDir(), baseLayer.minX, tileX, tileY, offset / 16);
		File file = new File(cachePath);

		if (file.exists())
		{
			Bitmap bitmap = AppClient.memoryCache.get(cachePath);
			// A fast draw uses only a bitmap already in memory; other draws may load it from disk.
			if (!fastMode && bitmap == null)
			{
				bitmap = tileLoader.loadBitmap(cachePath, true);
				if (bitmap != null)
				{
					AppClient.memoryCache.put(cachePath, bitmap);
					// This get gives the bitmap a second hold, and only one release follows.
					AppClient.memoryCache.get(cachePath);
				}
			}

			if (bitmap != null)
			{
				// scale the source area from the other level to this one
				float hExp = ((float) desiredLayer.maxX) / baseLayer.maxX;
				float vExp = ((float) desiredLayer.level) / baseLayer.level;

				Rect areaSrc = new Rect();
				areaSrc.left = (int) (topLeft.offsetX * hExp);
				areaSrc.top = (int) (topLeft.offsetY * vExp);
				areaSrc.right = (int) (hExp * size.offsetX) + areaSrc.left;
				areaSrc.bottom = areaSrc.top + (int) (vExp * size.offsetY);
				offscreenCanvas.drawBitmap(bitmap, areaSrc, rect, null);
				rs = true;

				// Every successful get is paired with a release.
				AppClient.memoryCache.expire(cachePath);
			}
		}

		return rs;
	}

	// Redraws the back buffer for the given center: first the tiles cell by cell, then, in a
	// flipped system, cached or queried labels and the overlays. Fast mode uses only images
	// already in memory and skips the label query. Detail mode loads tiles from disk, asks the
	// service for missing labels and moves the tile renderer's viewport. It always returns false;
	// any failure is printed.
	protected boolean renderMap(Point centerOfCar, RenderMode renderMode)
	{
		try
		{
			long t0 = System.currentTimeMillis();

			clearBackground();
			touchTargets.clear();
			renderRound = 0;
			// The target records which center this render was made for.
			viewState.target.x = centerOfCar.x;
			viewState.target.y = centerOfCar.y;

			RouteSegment screenIndexLayer = viewport.getCurrentLevel();
			int screenIndex = viewport.getCurrentIndex();

			IntOffset mapPixelSize = new IntOffset(0, 0);
			Point mapTopLeft = computeMapOrigin(mapPixelSize);
			// bounds is the map-unit area the back buffer now shows.
			this.bounds.left = mapTopLeft.x;
			this.bounds.top = mapTopLeft.y;
			this.bounds.right = mapTopLeft.x + mapPixelSize.offsetX;
			this.bounds.bottom = mapTopLeft.y + mapPixelSize.offsetY;

			Point viewportOrigin = getViewOrigin();
			Rect viewportBounds = new Rect(0, 0, width, height);
			if (renderMode != RenderMode.Fast)
			{
				// Only detail renders move the renderer's viewport, so tile work follows settled
				// views and not every fast frame.
				tileLoader.setViewport(screenIndexLayer.minX, screenIndex, mapTopLeft.x, mapTopLeft.y, mapPixelSize.offsetX, mapPixelSize.offsetY);
			}

			// The cells covering the area are written to cellCoords, and their count, kept in
			// currentIndex, bounds the loops below.
			viewState.currentIndex = TileScaleGrid.fillTiles(mapTopLeft.x, mapTopLeft.y, mapPixelSize.offsetX, mapPixelSize.offsetY,
					viewport.getCurrentZoom(), viewState.cellCoords);
			int retries = 0;
			int count = 0;
			if (viewState.currentIndex > 0)
			{
				int levelIndex = screenIndexLayer.minX;
				// Tiles are looked up through the first level of the current block of 16.
				RouteSegment layer = viewport.getLevel(screenIndex / 16 * 16);
				int rowHeight = 0;
				int lastZoom = 0;
				Rect clip = new Rect();
				Rect dest = new Rect();
				Rect area = new Rect();
				int left = 0;
				int top = 0;

				for (int i = 0; i < viewState.currentIndex; i++)
				{
					CellCoord item = viewState.cellCoords[i];

					IntOffset sizeBase = TileScaleGrid.pixelToCell(layer, item.bottomRight.offsetX, item.bottomRight.offsetY);
					IntOffset cellBase = TileScaleGrid.pixelToCell(layer, item.topLeft.offsetX, item.topLeft.offsetY);
					IntOffset screenCell = TileScaleGrid.pixelToCell(screenIndexLayer, item.topLeft.offsetX, item.topLeft.offsetY);

					// A change of zoom between cells starts a new row in the back buffer.
					if (i > 0 && item.zoom != lastZoom)
					{
						// go to next line
						top += rowHeight;
						left = 0;
					}

					lastZoom = item.zoom;

					dest.left = left;
					dest.top = top;
					dest.right = dest.left + screenCell.offsetX;
					dest.bottom = dest.top + screenCell.offsetY;
					// Cells are laid left to right, each as wide as its size at the screen level;
					// rowHeight is the last cell's height and becomes the step to the next row.
					rowHeight = dest.height();

					boolean rendered = false;
					boolean counted;

					String cachePath = TileRenderer.tilePath(TileRenderer.getCacheDir(), levelIndex, item.tileY, item.zoom, screenIndex / 16);
					File imageFile = new File(cachePath);

					// For a missing file, memory copies of the three lower and then the three
					// higher blocks are tried first; in detail mode the three higher blocks may
					// then be loaded from disk.
					if (!imageFile.exists())
					{
						// borrow the tile from a neighbouring scale
						int offsets[] =
						{ screenIndex - 16, screenIndex - 32, screenIndex - 48, screenIndex + 16, screenIndex + 32, screenIndex + 48 };
						for (int ofs : offsets)
						{
							rendered = drawTileFromDisk(offscreenCanvas, true, screenIndex, ofs, item.tileY, item.zoom, sizeBase, cellBase, dest);
							if (rendered)
							{
								// count tracks cells drawn from memory, for the log line only.
								count++;
								break;
							}
						}

						// A detail render may also load coarser neighbour tiles from disk.
						if (!rendered && renderMode != RenderMode.Fast)
						{
							offsets = new int[]
							{ screenIndex + 16, screenIndex + 32, screenIndex + 48 };
							for (int ofs : offsets)
							{
								rendered = drawTileFromDisk(offscreenCanvas, false, screenIndex, ofs, item.tileY, item.zoom, sizeBase, cellBase, dest);
								if (rendered)
									break;
							}
						}
						// A tile that was never on disk counts as a retry, even if a neighbour was
						// drawn in its place.
						counted = false;
					}
					else if (imageFile.length() > 0)
					{
						try
						{
							Bitmap preCachedBitmap = AppClient.memoryCache.get(cachePath);
							if (preCachedBitmap == null)
							{
								// In fast mode an uncached tile is never loaded from disk; the
								// images used come only from memory.
								if (renderMode == RenderMode.Fast)
								{
									// fast mode only reuses cached neighbouring scales
									int offsets[] =
									{ screenIndex - 16, screenIndex - 32, screenIndex - 48, screenIndex + 16, screenIndex + 32, screenIndex + 48 };
									for (int ofs : offsets)
									{
										rendered = drawTileFromDisk(offscreenCanvas, true, screenIndex, ofs, item.tileY, item.zoom, sizeBase, cellBase, dest);
										if (rendered)
											break;
									}
								}
								else
								{
									// A detail render loads the tile and keeps it in the memory
									// cache; a failed load counts as a retry.
									preCachedBitmap = tileLoader.loadBitmap(cachePath, true);
									if (preCachedBitmap != null)
										AppClient.memoryCache.put(cachePath, preCachedBitmap);
									else
										retries++;
								}
							}
							else
								count++;

							if (preCachedBitmap != null)
							{
								clip.left = sizeBase.offsetX;
								clip.top = sizeBase.offsetY;
								clip.right = clip.left + cellBase.offsetX;
								clip.bottom = clip.top + cellBase.offsetY;

								offscreenCanvas.drawBitmap(preCachedBitmap, clip, dest, null);
								rendered = true;
								AppClient.memoryCache.expire(cachePath);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						counted = true;
					}
					else
					{
						// A zero-length file is drawn as plain background and counts as done, so
						// it is never retried.
						fillPaint.setColor(TileRenderer.backgroundColor);
						offscreenCanvas.drawRect(dest, fillPaint);
						rendered = true;
						counted = true;
					}

					if (!counted)
						retries++;

					// fill missing tiles with the grid pattern
					if (!rendered && gridBitmap != null)
					{
						// For example, a 100x70 cell with a 48x48 pattern needs 3 by 2 copies, the
						// last column 4 px wide and the last row 22 px high.
						int w = dest.width();
						int h = dest.height();
						int cx = gridBitmap.getWidth();
						int cy = gridBitmap.getHeight();
						// Rounds up to whole grid tiles; the last tile in each row and column is
						// clipped to what is left of dest.
						int xCount = (w + cx - 1) / cx;
						int yCount = (h + cy - 1) / cy;

						for (int y = 0; y < yCount; y++)
						{
							int iy = y * cy;
							int altHeight;
							if (dest.height() - iy >= cy)
								altHeight = cy;
							else
								altHeight = dest.height() - iy;

							area.top = dest.top + iy;
							area.bottom = area.top + altHeight;

							for (int x = 0; x < xCount; x++)
							{
								int ix = x * cx;
								int altWidth;
								if (dest.width() - ix >= cx)
									altWidth = cx;
								else
									altWidth = dest.width() - ix;

								area.left = ix + dest.left;
								area.right = area.left + altWidth;

								clip.left = 0;
								clip.top = 0;
								clip.right = altWidth;
								clip.bottom = altHeight;
								offscreenCanvas.drawBitmap(gridBitmap, clip, area, null);
							}
						}
					}
					// The next cell starts at this one's right edge.
					left += dest.width();
				}
				// Fast renders report no failures, so they never cause a detail re-render by
				// themselves.
				failedTileCount = renderMode == RenderMode.Fast ? 0 : retries;

				// labels are drawn in a flipped coordinate system
				offscreenCanvas.save();
				// This flip cancels the one drawBackBuffer applies on copy, so label text reads
				// upright on screen.
				offscreenCanvas.translate(0, height);
				offscreenCanvas.scale(1, -1);

				try
				{
					// Labels from all cells share one overlap list and one name list per render.
					occupiedRects.clear();
					drawnLabels.clear();

					ArrayList queryRequests = new ArrayList();
					for (int j = 0; j < viewState.currentIndex; j++)
					{
						CellCoord cell = viewState.cellCoords[j];

						// The key is built from tileX, tileY, zoom and screenIndex / 16, so all
						// screen indexes in one block of 16 share cached labels.
						String labelKey = String.format("%d.%d.%d.%d.base", Integer.valueOf(cell.tileX), Integer.valueOf(cell.tileY),
								Integer.valueOf(cell.zoom), Integer.valueOf(screenIndex / 16));
						// A cached cell is drawn at once; only uncached cells are queued for the
						// service.
						ArrayList cached = (ArrayList) labelCache.get(labelKey);
						if (cached == null)
						{
							CellData item = new CellData();
							item.Clear();
							item.QueryType = 1;
							item.Level = cell.tileX;
							item.Column = cell.tileY;
							item.Row = cell.zoom;
							item.UnitFlag = 0;
							item.POIMask = 0;

							// Level 0 cells get a wider POI mask and more unit flags at lower
							// screen indexes; past typeOneStartIndex they get no POIs.
							switch (item.Level)
							{
							case 0:
								if (screenIndex <= TileScaleGrid.poiMinIndex)
								{
									item.POIMask = 104;
									item.UnitFlag |= 0xd3;
									break;
								}
								if (screenIndex <= TileScaleGrid.poiMaxIndex)
								{
									item.POIMask = 96;
									item.UnitFlag |= 0x93;
									break;
								}
								if (screenIndex <= TileScaleGrid.typeOneStartIndex)
								{
									item.POIMask = 32;
									item.UnitFlag |= 0x93;
								}
								break;

							case 1:
								item.POIMask = 32;
								item.UnitFlag |= 3;
								break;

							case 2:
								item.POIMask = 0;
								item.UnitFlag |= 1;
								break;

							default:
								break;
							}

							queryRequests.add(item);
						}
						else
							drawPoiLabels(offscreenCanvas, levelIndex, renderMode, screenIndex, viewportOrigin, viewportBounds, cached);
					}

					// query label data for cells that are not cached
					if (renderMode != RenderMode.Fast && queryRequests.size() > 0)
					{
						CellData[] cellDescriptors = new CellData[queryRequests.size()];
						for (int i = 0; i < cellDescriptors.length; i++)
							cellDescriptors[i] = (CellData) queryRequests.get(i);

						// The descriptors are filled in place, and the return value is read as the
						// number of cells that got data.
						int updated = mapSource.queryCells(0, cellDescriptors, cellDescriptors.length, 0);
						if (updated > 0)
						{
							for (int i = 0; i < cellDescriptors.length; i++)
							{
								CellData item = cellDescriptors[i];
								if (!item.IsDataGot())
									continue;

								ArrayList levelLabels = new ArrayList(10);
								ArrayList roadLabels = new ArrayList(levelIndex == 0 ? 100 : 10);
								ArrayList poiLabels = new ArrayList(levelIndex == 0 ? 1000 : 10);

								if (item.Drawings != null)
								{
									for (Drawing drawing : item.Drawings)
									{
										// Only type-4 drawings that have points, characters and
										// names carry label texts.
										if (drawing.Type != 4 || drawing.PointsX == null || drawing.PointsY == null || drawing.Chars == null)
											continue;

										int pointCount = drawing.PointsX.length;
										int charCount = drawing.Chars.length;
										int textIndex = 0;
										int charEnd;

										// texts are separated by a 0x01 character
										for (int charStart = 0; charStart < charCount && textIndex < pointCount; charStart = charEnd + 2, textIndex++)
										{
											// The i-th text goes with the i-th point. For example,
											// the chars A, B, 0x01, C, D give "AB" at point 0 and
											// "CD" at point 1, and each next start is charEnd + 2,
											// past the separator.
											charEnd = charStart;
											while (true)
											{
												if (charEnd >= charCount)
												{
													// A text that runs off the end of the array gives
													// -1, which ends the scan for this drawing.
													charEnd = -1;
													break;
												}
												if (drawing.Chars[charEnd] == (char) 1)
												{
													--charEnd;
													break;
												}
												// The last text may end without a separator.
												if (charEnd == charCount - 1)
													break;
												charEnd++;
											}

											if (charEnd < 0)
												break;

											String text = new String(drawing.Chars, charStart, charEnd - charStart + 1);

											// An empty text between two separators is skipped, but
											// it still uses up its point.
											if (text == null || text.length() <= 0)
												continue;

											MarkerIcon info = new MarkerIcon(this);
											info.origin.x = drawing.PointsX[textIndex];
											info.origin.y = drawing.PointsY[textIndex];
											// Without Others, a text is not kept at all, since its
											// name is set and the label is added only inside this
											// branch.
											if (drawing.Others != null && drawing.Others.length > 0)
											{
												// The high 16 bits of each entry hold the label
												// angle, kept in height, and the low 16 bits hold
												// the order and type, kept in width.
												int itemSize = drawing.Others[textIndex];
												info.height = (itemSize >> 16) & 0xFFFF;
												info.width = itemSize & 0xFFFF;
												int order = (info.width & 0xFF00) >> 8;
												int subType = info.width & 0xFF;

												// Order-255 labels with type 0 go first, so they
												// claim space before the others during overlap
												// checks.
												if (order == 255)
												{
													info.name = text.trim();
													if (subType == 0)
														levelLabels.add(0, info);
													else
														levelLabels.add(info);
												}
												else if (order == 1)
												{
													info.name = text.trim();
													boolean inserted = false;
													// Each road label is inserted after the first label
													// whose x + y is smaller than its own; otherwise it
													// is appended.
													for (int j = 0; j < roadLabels.size(); j++)
													{
														MarkerIcon dst = (MarkerIcon) roadLabels.get(j);
														if (info.origin.x + info.origin.y > dst.origin.x + dst.origin.y)
														{
															roadLabels.add(j + 1, info);
															inserted = true;
															break;
														}
													}
													if (!inserted)
														roadLabels.add(info);
												}
												else
												{
													// Full-width digits and parentheses are turned into
													// ASCII in POI names.
													info.name = text.replace('０', '0').replace('１', '1').replace('２', '2').replace('３', '3')
															.replace('４', '4').replace('５', '5').replace('６', '6').replace('７', '7')
															.replace('８', '8').replace('９', '9').replace('（', '(').replace('）', ')');
													poiLabels.add(info);
												}
											}
										}
									}
								}

								// Level labels come first, then road labels, then POI labels;
								// drawPoiLabels lets earlier labels win overlaps.
								ArrayList labels = new ArrayList(levelLabels.size() + roadLabels.size() + poiLabels.size());
								for (int t2 = 0; t2 < levelLabels.size(); t2++)
								{
									labels.add((MarkerIcon) levelLabels.get(t2));
								}

								for (int t2 = 0; t2 < roadLabels.size(); t2++)
								{
									labels.add((MarkerIcon) roadLabels.get(t2));
								}

								for (int t2 = 0; t2 < poiLabels.size(); t2++)
								{
									labels.add((MarkerIcon) poiLabels.get(t2));
								}

								// This must produce the same key as the lookup above; Level,
								// Column and Row were copied from tileX, tileY and zoom.
								String labelKey = String.format("%d.%d.%d.%d.base", Integer.valueOf(item.Level), Integer.valueOf(item.Column),
										Integer.valueOf(item.Row), Integer.valueOf(screenIndex / 16));
								// The list is cached even when empty, so a cell without labels is
								// not queried again while it stays in the cache.
								labelCache.put(labelKey, labels);
								drawPoiLabels(offscreenCanvas, levelIndex, renderMode, screenIndex, viewportOrigin, viewportBounds, labels);
							}
						}

						// Cells the service did not fill count as failures, which makes update()
						// render in detail again.
						if (updated < cellDescriptors.length)
							failedTileCount += cellDescriptors.length - updated;
					}

					// Overlays are drawn last, in the same flipped system, after the labels of
					// every cell.
					drawOverlayItems(offscreenCanvas, 0, 0, width, height);
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}

				offscreenCanvas.restore();
			}

			// Logs failures, cell count, cells from memory, time, mode and cache use.
			Log.w(getClass().getSimpleName(),
					String.format("render: %d/%d(%d), %dms, %s, caches(%d/%d)", failedTileCount, viewState.currentIndex, count,
							System.currentTimeMillis() - t0, renderMode.toString(), AppClient.memoryCache.size(),
							AppClient.memoryCache.getMaxCount()));

			// After failures a detail render waits 10 ms before returning, so the next retry comes
			// later.
			if (failedTileCount > 0 && renderMode != RenderMode.Fast)
				Thread.sleep(10);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	// Moves the target pin to a new fix, corrected by a saved offset, and queues the pin's
	// location action when its map position changes. Always returns false.
	public boolean updateLocation(Location location, SavedPosition offset)
	{
		if (location != null && offset != null)
		{
			try
			{
				float longitude = (float) location.getLongitude();
				float latitude = (float) location.getLatitude();
				// A fix with zero longitude or zero latitude is ignored.
				if (longitude != 0.0f && latitude != 0.0f)
				{
					float fixedLongitude;
					float fixedLatitude;
					// With an offset, the fixed position moves by the same amount the raw fix
					// moved since the offset was taken.
					if (offset.isValid())
					{
						// For example, a saved fix at longitude 116.30 shown at map 116.31, and a
						// new fix at 116.40, give 116.41; the offset's correction is kept.
						float deltaLongitude = (float) (offset.longitude - longitude);
						float deltaLatitude = (float) (offset.latitude - latitude);
						fixedLongitude = (float) (offset.mapX - deltaLongitude);
						fixedLatitude = (float) (offset.mapY - deltaLatitude);
					}
					else
					{
						fixedLatitude = latitude;
						fixedLongitude = longitude;
					}
					OverlayStyle pin = userPins[1];
					if (pin != null && pin.visible)
					{
						int rawX = TileScaleGrid.doubleToFixed(longitude);
						int rawY = TileScaleGrid.doubleToFixedInt(latitude);
						int x = TileScaleGrid.doubleToFixed(fixedLongitude);
						int y = TileScaleGrid.doubleToFixedInt(fixedLatitude);
						// The location action is queued only when the fixed position actually
						// changes.
						if ((x != pin.position.x || y != pin.position.y) && pin.locationChangedAction != null)
						{
							listener.enqueue(10004, pin.locationChangedAction, 0);
						}
						// The raw fix goes to lastPosition and the corrected one to position,
						// which is where drawPinsAndPath draws the pin.
						pin.lastPosition.x = rawX;
						pin.lastPosition.y = rawY;
						pin.position.x = x;
						pin.position.y = y;
						pin.tracker = new DateTime(location.getTime());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	// Parses "key=value" pairs split by ';', with double-quoted values, and applies them under
	// drawLock. The keys are center, scale, minscale, angle, targetangle, deltaangle and
	// salutatory; unknown keys are ignored. Returns true for any non-null input, even when parsing
	// fails.
	public boolean applySettings(Object settings)
	{
		boolean rs = false;
		if (settings != null)
		{
			synchronized (drawLock)
			{
				try
				{
					ArrayList list = TextUtils.parseAttributeList((String) settings, '=', '"', ';', TextUtils.whitespaceChars);
					if (list != null)
					{
						for (Object obj : list)
						{
							NamedValue item = (NamedValue) obj;
							if (item.key.compareToIgnoreCase("center") == 0)
							{
								// Full-width commas in the center value are accepted.
								item.value = item.value.replace('，', ',');
								// For example, "center=1000,2000" moves nextCenter there; a value
								// without exactly two parts is ignored.
								ArrayList parts = TextUtils.splitByChar(item.value, ',');
								if (parts != null && parts.size() == 2)
								{
									// Values that fail to parse keep the current nextCenter
									// coordinates.
									setCenter(ValueParser.parseInt((String) parts.get(0), viewState.nextCenter.x),
											ValueParser.parseInt((String) parts.get(1), viewState.nextCenter.y));
								}
								continue;
							}
							if (item.key.compareToIgnoreCase("scale") == 0)
							{
								viewport.setCurrentIndex(ValueParser.parseInt(item.value, viewport.getCurrentIndex()));
								continue;
							}
							if (item.key.compareToIgnoreCase("minscale") == 0)
							{
								viewport.setMinIndex(ValueParser.parseInt(item.value, viewport.getMinIndex()));
								continue;
							}
							if (item.key.compareToIgnoreCase("angle") == 0)
							{
								// The angle is stored as given, without the wrap to 0 to 359 or
								// the pointer update that setRotation does.
								viewState.rotation = ValueParser.parseFloat(item.value, viewState.rotation);
								continue;
							}
							if (item.key.compareToIgnoreCase("targetangle") == 0)
							{
								viewState.targetRotation = ValueParser.parseFloat(item.value, viewState.targetRotation);
								continue;
							}
							if (item.key.compareToIgnoreCase("deltaangle") == 0)
							{
								viewState.rotationStep = ValueParser.parseFloat(item.value, viewState.rotationStep);
								continue;
							}
							if (item.key.compareToIgnoreCase("salutatory") == 0)
							{
								viewState.greeting = item.value;
								// Setting a greeting hides labels until the next pin draw turns
								// them on again.
								viewState.labelsVisible = false;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				rs = true;
			}
		}
		return rs;
	}

	public OverlayStyle getTargetPin()
	{
		return userPins[1];
	}

	// Only records where the view should go; update later copies nextCenter into center and
	// renders.
	public void setCenter(int x, int y)
	{
		viewState.nextCenter.x = x;
		viewState.nextCenter.y = y;
		// make the current center differ so the next update re-renders
		viewState.center.x = viewState.nextCenter.x - 1;
		viewState.center.y = viewState.nextCenter.y - 1;
	}

	// Sets the fade countdown of every category button; update counts it down by one per tick
	// while the button is visible and clickable.
	protected void setHideCountdown(int count)
	{
		IconTextBubble btn = null;
		for (int id : categoryIds)
		{
			btn = (IconTextBubble) getControl(id);
			btn.opacity = count;
		}
	}

	public void setScreenOffset(int x, int y)
	{
		screenOffset.x = x;
		screenOffset.y = y;
	}

	boolean isNeedsRedraw()
	{
		return needsRedraw;
	}

	// Turns a screen point into map units. The point and the screen middle are both unrotated
	// about screenOffset, and their difference, scaled to map units, is added to the center. The
	// result is clamped half a screen span inside the map bounds, as a drag is.
	public Point screenToMap(int x, int y)
	{
		Point offset = screenOffset;
		TrigTable table = new TrigTable();
		int rotation = -(int) viewState.rotation;
		Point anchor = new Point(width / 2, height / 2);
		Point p1 = table.rotatePoint(new Point(x, y), offset, rotation);
		Point p2 = table.rotatePoint(anchor, offset, rotation);
		int dx = (p1.x - p2.x);
		int dy = (p1.y - p2.y);

		IntOffset span = viewport.unitsToPixel(lastWidth, lastHeight);
		IntOffset diff = viewport.unitsToPixel(Math.abs(dx), Math.abs(dy));

		Point res = new Point(viewState.center);
		if (dx < 0)
			res.x -= diff.offsetX;
		else
			res.x += diff.offsetX;

		if (dy < 0)
			res.y += diff.offsetY;
		else
			res.y -= diff.offsetY;

		Rect bounds = TileScaleGrid.getBounds();
		if (res.x < bounds.left + span.offsetX / 2)
			res.x = bounds.left + span.offsetX / 2;
		else if (res.x > bounds.right - span.offsetX / 2)
			res.x = bounds.right - span.offsetX / 2;
		if (res.y < bounds.top + span.offsetY / 2)
			res.y = bounds.top + span.offsetY / 2;
		if (res.y > bounds.bottom - span.offsetY / 2)
			res.y = bounds.bottom - span.offsetY / 2;

		return res;
	}

	// Drops the back buffer, so a later initLayout sees no buffer and makes a new one.
	public void release()
	{
		synchronized (drawLock)
		{
			if (offscreenCanvas != null)
			{
				offscreenCanvas.setBitmap(null);
				offscreenCanvas = null;
			}
			if (offscreenBitmap != null)
			{
				if (!offscreenBitmap.isRecycled())
					offscreenBitmap.recycle();
				offscreenBitmap = null;
			}
		}

		System.gc();
	}

	public boolean setRotation(int newAngle)
	{
		boolean updated = true;
		// Turns any int into the range 0 to 359.
		newAngle %= 360;

		// For example, -30 becomes 330 and 725 becomes 5.
		if (newAngle < 0)
			newAngle += 360;
		else if (newAngle > 360)
			newAngle -= 360;

		// An unchanged angle gives false and skips the re-render.
		if (newAngle != viewState.rotation)
		{
			viewState.rotation = newAngle;

			// The pointer bubble is turned to the new angle too, before the render.
			PointerBubble arrow = (PointerBubble) getControl(1);
			if (arrow != null)
				arrow.setArrowOffset(newAngle);

			renderMap(viewState.center, RenderMode.Detail);
		}
		else
			updated = false;

		return updated;
	}

	// Sizes the back buffer to the view and builds the shared grid pattern once. When a new buffer
	// was made, it also renders and places every control. It always returns true and marks the
	// view as initialized.
	public boolean initLayout()
	{
		synchronized (drawLock)
		{
			boolean sizeChanged = false;
			// The size used for clamping drags is fixed here, so it follows setSize only at the
			// next layout.
			lastWidth = width;
			lastHeight = height;

			if (offscreenBitmap != null)
			{
				// The back buffer is made again only when the size changes; a null buffer also
				// counts as a size change.
				if (offscreenBitmap.getWidth() != width || offscreenBitmap.getHeight() != height)
				{
					sizeChanged = true;
					offscreenCanvas.setBitmap(null);
					offscreenCanvas = null;
					offscreenBitmap.recycle();
					offscreenBitmap = null;
					System.gc();
				}
			}
			else
				sizeChanged = true;

			if (gridBitmap == null)
			{
				// gridBitmap is static, so the first view to lay out builds the pattern for all
				// views.
				int scale = (int) (UiStyle.textSizeFor(TextSize.NORMAL) * 0.8);
				// 12x12 cells
				int width = scale * 12;
				int height = scale * 12;

				try
				{
					// For example, a 20 px normal text gives a scale of 16 and a 192 px square
					// pattern with a line every 16 px.
					gridBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					Canvas c = new Canvas(gridBitmap);
					c.drawColor(TileRenderer.backgroundColor);
					DashPathEffect dashes = new DashPathEffect(new float[]
					{ 2, 2 }, 1);
					{ // vertical lines
						// One dash effect serves both line sets and is cleared afterwards, since
						// outlinePaint is shared.
						outlinePaint.setPathEffect(dashes);
						outlinePaint.setStrokeWidth(1);
						outlinePaint.setColor(0xB0303030);

						int x, xCount = width / scale;
						for (int i = x = 0; i < xCount; i++, x += scale)
						{
							c.drawLine(x, 0, x, height, outlinePaint);
						}
					}
					{ // horizontal lines
						outlinePaint.setStrokeWidth(1);
						outlinePaint.setColor(0xB0303030);

						int y, yCount = height / scale;
						for (int i = y = 0; i < yCount; i++, y += scale)
						{
							c.drawLine(0, y, width, y, outlinePaint);
						}
					}

					outlinePaint.setPathEffect(null);
					c.setBitmap(null);
				}
				catch (OutOfMemoryError memoryErr)
				{
					Log.e(getClass().getSimpleName(), memoryErr.toString());
					// On out of memory, the bitmap cache is trimmed by the buffer size at two
					// bytes per pixel in RGB_565 before any retry.
					AppClient.memoryCache.trimTo(width * height * 2);
				}
			}

			if (offscreenBitmap == null && width > 0 && height > 0)
			{
				// Creating the buffer is tried twice, with a one second wait after a failure.
				int retry = 2;
				while (retry-- > 0)
				{
					try
					{
						offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
						offscreenCanvas = new Canvas(offscreenBitmap);
					}
					catch (OutOfMemoryError memoryErr)
					{
						AppClient.memoryCache.trimTo(width * height * 2);
						Log.e(getClass().getSimpleName(), memoryErr.toString());
					}

					if (offscreenBitmap == null)
					{
						try
						{
							// An interrupted wait just moves on to the next try.
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
						}
					}
					else
						break;
				}

				try
				{
					// The map center sits at mid-screen, the point that rotation works about.
					setScreenOffset(width / 2, height / 2);
					renderMap(viewState.center, RenderMode.Detail);

					// spanY, a fifth of the normal text size, is the margin between all the
					// controls.
					int spanY = (int) (UiStyle.textSizeFor(TextSize.NORMAL) / 5.0f);
					PointerBubble arrow = (PointerBubble) getControl(1);
					arrow.measure(labelPaint);
					arrow.setAnchor(spanY, spanY);
					arrow.setArrowOffset((int) viewState.rotation);
					// After a size change each control starts off screen and slides to its anchor.
					if (sizeChanged)
					{ // start animating
						arrow.clickable = false;
						// The pointer starts one width off the left edge, at its anchor's height.
						arrow.setTargetPosition(-arrow.width, spanY);
						arrow.setPosition(arrow.targetPosition.x, arrow.targetPosition.y);
					}

					MapBubble queryButton = getControl(7);
					queryButton.clickable = false;
					queryButton.measure(labelPaint);
					// The query button sits below the pointer, with one margin above it and one
					// between.
					int queryY = arrow.height + spanY + spanY;
					queryButton.setAnchor(spanY, queryY);
					if (sizeChanged)
					{
						queryButton.setTargetPosition(spanY - queryButton.width - spanY, queryY);
						queryButton.setPosition(queryButton.targetPosition.x, queryButton.targetPosition.y);
					}

					// category buttons fold out of the query button
					int defaultCol = queryButton.anchor.x;
					int defaultRow = queryButton.anchor.y;
					// Category rows start to the right of the pointer and its margins.
					int offsetX = arrow.width + spanY + spanY;
					int maxHeight = 0;
					int row = spanY;
					int col = offsetX;
					for (int id : this.categoryIds)
					{
						IconTextBubble btn = (IconTextBubble) getControl(id);
						btn.measure(labelPaint);
						btn.setAnchor(col, row);
						if (maxHeight < btn.height)
							maxHeight = btn.height;

						if (sizeChanged)
						{
							btn.state = VisibilityState.Hide;
							btn.clickable = true;
							// After a size change each category starts hidden at the query
							// button's anchor, so opening the panel slides it out from there.
							btn.setTargetPosition(defaultCol, defaultRow);
							btn.setPosition(btn.targetPosition.x, btn.targetPosition.y);
						}

						// For example, with width 480, offsetX 60, buttons 100 wide and a margin
						// of 4, col is 476 after four buttons, and 100 + 476 > 480 starts a new
						// row.
						col = btn.width + spanY + col;
						// Category buttons wrap to a new row when the next one would pass the
						// right edge.
						if (btn.width + col > width)
						{
							row = spanY + maxHeight + row;
							col = offsetX;
						}
					}

					MapBubble north = getControl(11);
					north.measure(labelPaint);
					int northX = (width - north.width) / 2;
					// North sits four button heights plus two margins above the bottom, over the
					// rotate pair at three heights.
					north.setAnchor(northX, height - north.height * 4 - spanY * 2);
					if (sizeChanged)
					{
						north.setTargetPosition(northX, -north.height);
						north.setPosition(north.targetPosition.x, north.targetPosition.y);
					}

					MapBubble anticlockwise = getControl(13);
					anticlockwise.measure(labelPaint);
					// Counter-clockwise sits left of the middle and clockwise right of it, a
					// margin away; after a size change each slides in from its own side.
					int leftX = width / 2 - spanY - anticlockwise.width;
					int leftY = height - anticlockwise.height * 3 - spanY;
					anticlockwise.setAnchor(leftX, leftY);
					if (sizeChanged)
					{
						anticlockwise.setTargetPosition(-anticlockwise.width, leftY);
						anticlockwise.setPosition(anticlockwise.targetPosition.x, anticlockwise.targetPosition.y);
					}

					MapBubble clockwise = getControl(12);
					clockwise.measure(labelPaint);
					int rightX = width / 2 + spanY;
					int rightY = height - clockwise.height * 3 - spanY;
					clockwise.setAnchor(rightX, rightY);
					if (sizeChanged)
					{
						clockwise.setTargetPosition(width + clockwise.width, rightY);
						clockwise.setPosition(clockwise.targetPosition.x, clockwise.targetPosition.y);
					}

					ScaleBar scaleBar = (ScaleBar) getControl(2);
					scaleBar.measure(labelPaint);
					int scaleY = height - spanY - scaleBar.height;
					scaleBar.setAnchor(spanY, scaleY);
					if (sizeChanged)
					{
						scaleBar.clickable = false;
						scaleBar.setTargetPosition(-scaleBar.width, scaleY);
						scaleBar.setPosition(scaleBar.targetPosition.x, scaleBar.targetPosition.y);
					}

					// The finger button sits right of the scale bar, two margins away, on the
					// bottom row.
					int startX = spanY * 2 + (scaleBar.width + scaleBar.anchor.x);
					int startY = height - spanY - clockwise.height;
					IconTextBubble finger = (IconTextBubble) getControl(6);
					finger.measure(labelPaint);
					finger.setAnchor(startX, startY);
					if (sizeChanged)
					{
						// A size change also resets the finger button to unselected.
						finger.selected2 = false;
						finger.clickable = false;
						finger.setTargetPosition(startX, clockwise.height + startY + spanY);
						finger.setPosition(finger.targetPosition.x, finger.targetPosition.y);
					}
					// The finger button is always hidden after a layout.
					finger.state = VisibilityState.Hide;

					if (mapSource != null)
					{
						MapDataService service = mapSource.service;
					}
				}
				catch (OutOfMemoryError memoryErr)
				{
					memoryErr.printStackTrace();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// initialized is set even when the buffer could not be made.
			initialized = true;

			return true;
		}
	}

	// Advances the view by one tick under drawLock: applies a pending center, steps a fling,
	// counts down control fades, and renders in detail or fast mode. Returns true when the frame
	// changed and needs drawing.
	public boolean update(int tick)
	{
		boolean changed = false;
		synchronized (drawLock)
		{
			try
			{
				// Any failed tiles from the last render cause a detail render on every tick until
				// they load.
				boolean renderDetail = failedTileCount != 0;
				boolean renderFast = dragging || zooming;
				// A move is pending only while nextCenter differs from center, as setCenter
				// arranges.
				if (viewState.nextCenter.x == viewState.center.x && viewState.nextCenter.y == viewState.center.y)
				{
					changed = false;
				}
				else
				{
					viewState.center.x = viewState.nextCenter.x;
					viewState.center.y = viewState.nextCenter.y;
					// A move while dragging renders only when dragging also sets renderFast; the
					// detail render waits for the finger to lift.
					if (!dragging)
						renderDetail = true;
					changed = true;
				}

				// fling animation slows down by 10% each step
				if (flingSteps > 0)
				{
					flingSteps--;
					// Both centers move together, so the fling step is not also seen as a pending
					// move on the next tick.
					viewState.nextCenter.x += flingVelocity.offsetX;
					viewState.nextCenter.y += flingVelocity.offsetY;
					viewState.center.x = viewState.nextCenter.x;
					viewState.center.y = viewState.nextCenter.y;
					if (flingSteps != 0)
						renderFast = true;
					else
						renderDetail = true;
					// For example, a velocity of 100 goes to 90, 81 and then 72, cut to whole
					// units each time.
					flingVelocity.offsetX = (int) (flingVelocity.offsetX * 0.9f);
					flingVelocity.offsetY = (int) (flingVelocity.offsetY * 0.9f);
					changed = true;
				}
				// interacting is dropped one second after the DOWN that set it.
				if (interacting && System.currentTimeMillis() - lastInteractionTime > 1000)
					interacting = false;

				int size = controls.size();
				for (int i = 0; i < size; i++)
				{
					MapBubble btn = (MapBubble) controls.get(i);
					if (btn.state == VisibilityState.Visible && btn.clickable)
					{
						// Visible, clickable controls count their opacity down one per tick, then
						// start hiding.
						if (btn.opacity > 0)
							btn.opacity--;
						else
							btn.state = VisibilityState.Hiding;
						// A fading control keeps the frame changing every tick until it is no
						// longer visible.
						changed = true;
					}
				}
				if (needsRedraw)
					changed = true;

				// A detail render wins over a fast one, and either returns true at once.
				if (renderDetail)
				{
					renderMap(viewState.center, RenderMode.Detail);
					return true;
				}
				if (renderFast)
				{
					renderMap(viewState.center, RenderMode.Fast);
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return changed;
		}
	}

	// Adds a screen point to the finger path. If the point is far enough from the kept samples, it
	// is also added to the POI sample list, the whole list is sent to the service, and the map is
	// re-rendered. Returns whether a sample was kept.
	protected boolean addFingerPoint(int x, int y)
	{
		Point point = screenToMap(x, y);
		GeoPoint sample = new GeoPoint(this);
		sample.longitude = TileScaleGrid.fixedToDouble(point.x);
		sample.latitude = TileScaleGrid.fixedToDoubleAlt(point.y);
		sample.radius = UiStyle.textSizeFor(TextSize.NORMAL) * 3.0f;
		// The radius is three normal text sizes, turned into map units and then into degrees of
		// longitude.
		sample.radius = TileScaleGrid.fixedToDouble(viewport.unitsToPixel((int) sample.radius, (int) sample.radius).offsetX);
		fingerPoints.add(new Point(point.x, point.y));

		// only keep samples that do not overlap a previous one
		boolean isNew = true;
		// For example, two samples with radius 0.002 degrees each clash while both axis gaps are
		// under 0.002.
		for (int i = 0; i < recentSamples.size(); i++)
		{
			GeoPoint other = (GeoPoint) recentSamples.get(i);
			// Samples are compared in degrees using the larger of the two axis distances; any
			// overlap with a kept sample drops the new one.
			if (Math.max(Math.abs(other.longitude - sample.longitude), Math.abs(other.latitude - sample.latitude)) < (sample.radius + other.radius) / 2.0)
			{
				isNew = false;
				break;
			}
		}

		boolean added = false;
		if (isNew)
		{
			// Once the list is over MAX_SAMPLES the oldest sample is dropped, so at most 101 are
			// kept.
			if (recentSamples.size() > MAX_SAMPLES)
				recentSamples.remove(0);
			recentSamples.add(sample);
			int size = recentSamples.size();
			if (size > 0)
			{
				double[] longitudes = new double[size];
				double[] latitudes = new double[size];
				double[] radii = new double[size];
				for (int i = 0; i < size; i++)
				{
					GeoPoint item = (GeoPoint) recentSamples.get(i);
					longitudes[i] = item.longitude;
					latitudes[i] = item.latitude;
					radii[i] = item.radius;
				}
				if (mapSource != null && mapSource.service != null)
				{
					// A failed service call is ignored; the sample stays in the list and is sent
					// again with the next one.
					try
					{
						// The whole sample list is sent again every time a sample is added.
						mapSource.service.setPoiAreas(longitudes, latitudes, radii);
						renderMap(viewState.center, RenderMode.Detail);
					}
					catch (Exception e)
					{
					}
				}
			}
			added = true;
		}
		// lastFingerSample is set even when the sample was dropped.
		lastFingerSample = sample;
		return added;
	}

	// Returns the map-unit corner the screen area starts from, ignoring rotation. For example,
	// center 5000 with a 1000-unit span and screenOffset at mid-screen gives 4500 before clamping.
	public Point getViewOrigin()
	{
		IntOffset span = viewport.unitsToPixel(width, height);
		// This matches the origin in computeMapOrigin for an unrotated map.
		int halfWidth = (int) (span.offsetX * ((float) screenOffset.x / width));
		int halfHeight = (int) (span.offsetY * ((float) screenOffset.y / height));
		Point anchor = new Point(viewState.center.x - halfWidth, viewState.center.y - halfHeight);
		viewport.clampPoint(anchor);
		return anchor;
	}

	// The first step sets the mask outright, so no bits carry over from an earlier call; each
	// later line sets or clears one bit. For example, only 72 and 80 selected gives 0x202.
	protected int buildCategoryMask()
	{
		int mask;
		// Each selected category sets its bit, from 1 for 71 up to 0x800 for 82.
		if (((IconTextBubble) getControl(71)).selected2)
			mask = 1;
		else
			mask = 0;
		mask = ((IconTextBubble) getControl(72)).selected2 ? mask | 2 : mask & ~2;
		mask = ((IconTextBubble) getControl(73)).selected2 ? mask | 4 : mask & ~4;
		mask = ((IconTextBubble) getControl(74)).selected2 ? mask | 8 : mask & ~8;
		mask = ((IconTextBubble) getControl(75)).selected2 ? mask | 0x10 : mask & ~0x10;
		mask = ((IconTextBubble) getControl(76)).selected2 ? mask | 0x20 : mask & ~0x20;
		mask = ((IconTextBubble) getControl(77)).selected2 ? mask | 0x40 : mask & ~0x40;
		mask = ((IconTextBubble) getControl(78)).selected2 ? mask | 0x80 : mask & ~0x80;
		mask = ((IconTextBubble) getControl(79)).selected2 ? mask | 0x100 : mask & ~0x100;
		mask = ((IconTextBubble) getControl(80)).selected2 ? mask | 0x200 : mask & ~0x200;
		mask = ((IconTextBubble) getControl(81)).selected2 ? mask | 0x400 : mask & ~0x400;
		return ((IconTextBubble) getControl(82)).selected2 ? mask | 0x800 : mask & ~0x800;
	}
}

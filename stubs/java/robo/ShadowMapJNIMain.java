package robo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import map.service.Drawing;
import map.service.JNIMain;
import map.service.MapScaleLevel;
import map.service.NotifyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library MapService (libMapService.so) behind map.service.JNIMain, under
 * Robolectric (registered in src/test/resources/robolectric.properties). Initialize checks the three
 * index files map0.idx..map2.idx that MapInitTask copies from res/raw into the map folder (it fails,
 * as the library does, when one is missing) and reports readiness through NotifyCallback (arg1 1),
 * as the service waits for. The three scale layers are fixed (LEVELS); the world range is China in
 * 1e-5 degrees. Like the library, its state lives as long as the process. Each cell's drawings are
 * computed from its level, column and row: a filled square in one of two tints (light blue or light
 * green, checkerboard), the cell's top and left grid lines and one road across it.
 */
@Implements(JNIMain.class)
public class ShadowMapJNIMain {
  static final int[] WORLD = {7360000, 380000, 13504000, 5500000};
  /** Cell size (1e-5 degrees), column and row count of the three layers, near to far. */
  static final int[][] LEVELS = {{1000, 6144, 5120}, {10000, 615, 512}, {200000, 31, 26}};
  static int lastError = 0;
  static final Map<Integer, Integer> unitColors = new ConcurrentHashMap<>();

  /** Called as (package, dataDir, cacheDir, mapDir, cacheSize) by MapInitTask. */
  @Implementation
  protected static int Initialize(String rootPath, String version, String host, String port, int poiMask) {
    NotifyCallback.NotifyProgress(0, 0, "loading map index...");
    for (int i = 0; i < 3; i++) {
      File index = new File(port, "map" + i + ".idx");
      if (index.length() == 0) {
        lastError = 2;
        NotifyCallback.NotifyProgress(-1, 0, "map index missing: " + index);
        return -1;
      }
    }
    NotifyCallback.NotifyProgress(1, 0, "map ready");
    return 0;
  }

  @Implementation
  protected static int GetLastError() {
    return lastError;
  }

  @Implementation
  protected static int SetServer(String host, int port, int pullTimes, int syncTimes) {
    return 0;
  }

  @Implementation
  protected static void SetReceiveWaitTime(int timeout) {}

  @Implementation
  protected static int[] GetWorldRange() {
    return WORLD.clone();
  }

  @Implementation
  protected static MapScaleLevel[] GetMapScaleLevels() {
    MapScaleLevel[] r = new MapScaleLevel[3];
    for (int i = 0; i < 3; i++) {
      r[i] = new MapScaleLevel();
      r[i].CellWidth = r[i].CellHeight = LEVELS[i][0];
      r[i].CellColCount = LEVELS[i][1];
      r[i].CellRowCount = LEVELS[i][2];
      r[i].Multiple = i == 0 ? 1 : LEVELS[i][0] / LEVELS[i - 1][0];
      r[i].Precision = 1;
    }
    return r;
  }

  @Implementation
  protected static Drawing[] RsLCDD(int level, int column, int row, int unitFlags, int poiMask) {
    if (level < 0 || level > 2) return null;
    int size = LEVELS[level][0];
    int left = WORLD[0] + column * size, top = WORLD[1] + row * size;
    int right = left + size, bottom = top + size;

    Drawing face = new Drawing();
    face.Type = Drawing.POLYGON;
    face.UnitType = Drawing.UnitGrass;
    face.FaceColor = ((column + row) % 2 == 0) ? 0xFFC0D8F0 : 0xFFC8F0C0;
    face.PointsX = new int[] {left, right, right, left};
    face.PointsY = new int[] {top, top, bottom, bottom};

    Drawing grid = new Drawing();
    grid.Type = Drawing.LINES;
    grid.UnitType = Drawing.UnitRailway;
    grid.LineColor = 0xFF808080;
    grid.PointsX = new int[] {left, right, -1, left, left};
    grid.PointsY = new int[] {top, top, -1, top, bottom};

    Drawing road = new Drawing();
    road.Type = Drawing.LINES;
    road.UnitType = Drawing.UnitRoad;
    road.LineColor = 0xFFFFFFFF;
    int y = top + size * (1 + (column + level) % 3) / 4;
    road.PointsX = new int[] {left, right};
    road.PointsY = new int[] {y, y};
    return new Drawing[] {face, grid, road};
  }

  @Implementation
  protected static Drawing[] RsRCDD(int level, int column, int row, int unitFlags, int poiMask) {
    return RsLCDD(level, column, row, unitFlags, poiMask);
  }

  @Implementation
  protected static byte[] RsLCD(int level, int column, int row) {
    return String.format("%d,%d,%d", level, column, row).getBytes();
  }

  @Implementation
  protected static byte[] RsRCD(int level, int column, int row) {
    return RsLCD(level, column, row);
  }

  @Implementation
  protected static int RtCD(int level, int column, int row) {
    return 0;
  }

  @Implementation
  protected static boolean SetUnitColor(int type, int value) {
    unitColors.put(type, value);
    return true;
  }

  @Implementation
  protected static int GetUnitColor(int unit) {
    Integer c = unitColors.get(unit);
    return c != null ? c : 0;
  }

  @Implementation
  protected static int TestBuffer(int count, int stringCode) {
    return count;
  }

  /** No offset between GPS and map coordinates here. */
  @Implementation
  protected static double[] GetDoubles(double[] latLons) {
    return latLons == null ? null : latLons.clone();
  }

  @Implementation
  protected static void SetPOIAreas(double[] xs, double[] ys, double[] mapLeftTopLatLon) {
    // the stand-in's cells carry no POIs, so there is nothing to filter
  }

  @Implementation
  protected static int TestConn() {
    return 0;
  }

  @Implementation
  protected static void CancelRequest(int callId) {}

  @Implementation
  protected static int SaveMap() {
    return 0;
  }

  @Implementation
  protected static int Uninitialize() {
    return 0;
  }
}

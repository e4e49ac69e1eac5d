/*
 * Runs the whole app under Robolectric with native graphics and a logged-in user, reusing the chat
 * end-to-end test's start, login, wait and view lookups. Each test opens the home form's map and
 * taps a scene button or a form element to reach a module: car tracking, car status, track
 * playback and query, car parts, contacts on the map, the number pad, and a chat on the map. The
 * helpers find what the user would touch by drawing the screen and reading laid-out elements
 * through reflection, then send real MotionEvents. Module threads are read from
 * CarPlayModule.context, and the app server's postbacks confirm what the forms sent.
 */
package map.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import app.car.CarPlayModule;
import app.car.PollingThread;
import app.carmap.CarMapUpdater;
import app.carmap.TrackPlayer;
import cc.sync.AppClient;
import cc.sync.InputActionsTest;
import cc.ui.DateTimeDialog;
import cc.view.ChartTabView;
import cc.view.ChartView;
import cc.view.ChatEndToEndTest;
import cc.view.FlowView;
import common.apkinfo.ActionItem;
import common.ui.view.ImageSpec;
import common.ui.view.ItemStore;
import common.ui.view.Page;
import common.ui.view.TouchEvent;
import common.ui.view.ViewElement;
import common.ui.view.NativeViewElement;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import robo.AppServer;

/**
 * The map and its modules in the app started with the stand-ins (server, map library), with a
 * user logged in: from the home form's Map entry to the form_map map and the module forms.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapModulesEndToEndTest {
  /** The app as the chat end-to-end test starts it (the sync and map services bound), and its login. */
  final ChatEndToEndTest chat = new ChatEndToEndTest();
  /**
   * The running activity, taken from the chat test once start() has built it.
   */
  ActivityController<CCActivity> app;

  @Before
  public void start() throws Exception {
    // start() must come before login, since it builds the activity and binds the services that the
    // login uses.
    chat.start();
    app = chat.app;
    chat.login("demo", "demo123");
  }

  @After
  public void stop() {
    // Stops the app that the chat test started, so threads and services do not carry over into the
    // next test.
    chat.stop();
  }

  /** Runs the main looper and draws the screen and its popups, as the device does, until c holds. */
  boolean waitFor(BooleanSupplier c, long ms) throws Exception {
    return chat.waitFor(c, ms);
  }

  /**
   * Draws the whole window into a bitmap of its size. Besides returning the picture, the drawing
   * runs the draw-time work of the views, such as the map's button fade and the tab layout that
   * tapTab reads.
   */
  Bitmap frame() {
    View decor = app.get().getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(b));
    return b;
  }

  <T extends View> T shown(Class<T> cls) {
    return chat.shown(cls);
  }

  /**
   * Sends a single-pointer event whose down time equals its event time, with no meta state,
   * straight to the view's dispatchTouchEvent.
   */
  public static void touch(View v, int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /**
   * A down and an up at the same point with no move between them, so the view sees a click rather
   * than a drag.
   */
  static void tap(View v, int x, int y) {
    touch(v, MotionEvent.ACTION_DOWN, x, y);
    touch(v, MotionEvent.ACTION_UP, x, y);
  }

  /**
   * Reads the private pages store of a ChartView; any reflection failure becomes an
   * AssertionError, so the test fails at that point rather than erroring later.
   */
  static ItemStore pages(ChartView v) {
    try {
      java.lang.reflect.Field f = ChartView.class.getDeclaredField("pages");
      f.setAccessible(true);
      return (ItemStore) f.get(v);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Taps the home form's Map entry (地图): form_map with its map ready. */
  MapView openMap() throws Exception {
    // The Map entry is only tapped once the home form is on top, up to 10 s after login.
    assertTrue(waitFor(() -> "form_home".equals(app.get().getCurrentFormName()), 10000));
    tapElement("Btn3");
    return mapOf("form_map");
  }

  /** Share of pixels in the stand-in's tile tints (light blue or light green) in the view. */
  static float tileShare(View v) {
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    int n = 0;
    for (int y = 0; y < b.getHeight(); y += 4) {
      for (int x = 0; x < b.getWidth(); x += 4) {
        int c = b.getPixel(x, y), r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, bl = c & 0xFF;
        if (bl - r > 25 || g - r > 25) {
          n++;
        }
      }
    }
    return n / (float) ((b.getHeight() / 4) * (b.getWidth() / 4));
  }

  @Test
  public void mapEntryShowsTilesThePinAndMovesWithDragAndZoom() throws Exception {
    MapView map = openMap();
    // More than half the sampled pixels tinted means the tiles have loaded and been drawn.
    assertTrue(waitFor(() -> tileShare(map) > 0.5f, 15000));
    // the scene's pin stands on its position, the map's centre
    OverlayStyle pin = map.mapWidget.getStartPin();
    // Map units are degrees times 100000: longitude 116.397 and latitude 39.908 give the point
    // (11639700, 3990800).
    assertEquals(new Point(11639700, 3990800).toString(), pin.position.toString());
    // The pin's drawn bounds are centred horizontally within one pixel.
    assertEquals(map.getWidth() / 2, pin.bounds.centerX(), 1);
    // A copy is taken because nextCenter is the map's own Point and would change along with the
    // drag.
    Point before = new Point(map.mapWidget.viewState.nextCenter);
    // A 100 px drag to the right in two moves of 50 px, all with one pointer.
    touch(map, MotionEvent.ACTION_DOWN, 100, 200);
    touch(map, MotionEvent.ACTION_MOVE, 150, 200);
    touch(map, MotionEvent.ACTION_MOVE, 200, 200);
    touch(map, MotionEvent.ACTION_UP, 200, 200);
    assertTrue("dragging right moves the centre west", map.mapWidget.viewState.nextCenter.x < before.x);
    int level = map.mapWidget.viewport.getCurrentIndex();
    // Fingers 60 px apart spreading to 200 px; a smaller viewport index is a closer level.
    pinch(map, 60, 200);
    assertEquals("spreading the fingers zooms in one level", level - 1, map.mapWidget.viewport.getCurrentIndex());
  }

  /**
   * Sends a second pointer going down with the fingers span1 apart around the view's centre, then
   * a move to span2 apart. Pointer ids are 0 and 1, and the first pointer is assumed already down
   * from the map's point of view.
   */
  static void pinch(View v, int span1, int span2) {
    int cx = v.getWidth() / 2, cy = v.getHeight() / 2;
    MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    pp[1].id = 1;
    int[] actions = {MotionEvent.ACTION_POINTER_2_DOWN, MotionEvent.ACTION_MOVE};
    int[] spans = {span1, span2};
    for (int i = 0; i < 2; i++) {
      MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
      a.x = cx - spans[i] / 2;
      a.y = cy;
      b.x = cx + spans[i] / 2;
      b.y = cy;
      long t = SystemClock.uptimeMillis();
      // Each finger stands half the span from the centre on the same row, so a span of 60 gives x
      // = cx - 30 and cx + 30.
      v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 2, pp, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
    }
  }

  /** Taps the map's button of this id (a scene's {@code <button>}). */
  void tapButton(MapView map, int id) throws Exception {
    // The control must exist and be Visible; a faded button would not take the tap.
    assertTrue(waitFor(() -> map.mapWidget.getControl(id) != null && map.mapWidget.getControl(id).state == VisibilityState.Visible, 5000));
    MapBubble b = map.mapWidget.getControl(id);
    // A condition that is never true always spends the full time, running the looper and drawing
    // meanwhile, and the returned false is ignored.
    waitFor(() -> false, 600); // the map takes taps 600 ms apart; it goes on drawing meanwhile
    // The tap lands on the middle of the button's bubble: its anchor plus half its width and
    // height.
    tap(map, b.anchor.x + b.width / 2, b.anchor.y + b.height / 2);
  }

  /**
   * Pinches the map one level out, then taps the map's button of this id after 30 s untouched, in
   * which the map, drawn as the device draws it, has faded the button out: a tap on the map's
   * empty space brings it back. The form's updates meanwhile and the tap leave the pinched level.
   */
  void tapAfter30s(MapView map, int id) throws Exception {
    waitFor(() -> false, 600); // the form's own moves have come, the last tap is 600 ms past
    // The pinch out is a user touch, so the level after it is the one the fade and the later taps
    // must keep.
    pinch(map, 200, 60);
    int level = map.mapWidget.viewport.getCurrentIndex();
    // 150 rounds of 200 ms make the 30 s, each one drawing a frame so the map's draw-driven fade
    // advances with the clock.
    for (int t = 0; t < 30000; t += 200) {
      frame();
      ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }
    // After 30 s untouched the button's state is Hide, which is why it is not tapped directly.
    assertEquals(VisibilityState.Hide, map.mapWidget.getControl(id).state);
    // A tap three quarters of the way across and down the map, away from the buttons, wakes them
    // again.
    tap(map, map.getWidth() * 3 / 4, map.getHeight() * 3 / 4);
    tapButton(map, id);
    assertEquals("the level the user pinched to", level, map.mapWidget.viewport.getCurrentIndex());
  }

  /** The map of the form on top once it is this form and ready. */
  MapView mapOf(String form) throws Exception {
    // Waits for three things: the form name, a MapView shown, and that view's ready flag; an
    // earlier form's map would fail the name check.
    assertTrue(waitFor(() -> form.equals(app.get().getCurrentFormName()) && shown(MapView.class) != null && shown(MapView.class).ready, 15000));
    return shown(MapView.class);
  }

  /** Whether the map shows a typed page of this id at this position ("lon,lat"). */
  static boolean pageAt(MapView map, String pageId, String position) {
    // Only the tabs, the pages placed on the map, are searched; the position is the page's value
    // as text, "lon,lat" with six decimals.
    for (int i = 0; i < map.viewContainer.getTabCount(); i++) {
      if (map.viewContainer.getTab(i).matchesPageId(pageId) && position.equals(String.valueOf(map.viewContainer.getTab(i).getValue()))) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void carTrackingShowsTheServersCarsOnTheMapUntilStopped() throws Exception {
    // Button 101 of the home map opens the car map form.
    tapButton(openMap(), 101);
    MapView map = mapOf("form_car_map");
    // the form's OnGotFocus starts the monitor; its typed pages put the server's cars on the map
    assertTrue(waitFor(() -> pageAt(map, "Car", "116.397000,39.908000"), 15000));
    // The monitor thread is taken from the module context now, so it can be checked after the stop
    // even once the context holds another.
    PollingThread monitor = (PollingThread) CarPlayModule.context.get("CarTrackMonitor");
    // its buttons: 1000 goes through the server's three cars in turn, after the fleet's overview
    press(map, 1000);
    // The press may already centre the map on a car; if it only showed the overview, one more step
    // reaches the first car.
    int first = carCentred(map) >= 0 ? carCentred(map) : step(map, 1000);
    int second = step(map, 1000), third = step(map, 1000);
    // Three distinct indices prove each car is visited once, and the fourth step returns to the
    // first.
    assertEquals(3, new java.util.HashSet<>(java.util.List.of(first, second, third)).size());
    assertEquals(first, step(map, 1000));
    // 1001 steps through the nearby cars, after their overview; 1002 shows the car, then steps back
    press(map, 1001);
    int near = step(map, 1001), next = step(map, 1001);
    press(map, 1002);
    // 1002 centres the car the nearby stepping had reached, then its next press goes back to the
    // one before.
    assertEquals(next, carCentred(map));
    assertEquals(near, step(map, 1002));
    // 1012 pauses the tracking and resumes it, its picture turning; 1013 takes the cars' tags off and back
    for (String pic : new String[] {"res:icon_play", "res:icon_pause"}) {
      tapButton(map, 1012);
      assertTrue(waitFor(() -> pic.equals(map.mapWidget.getControl(1012).icon.source)
          && (boolean) ReflectionHelpers.getField(monitor, "idle") == pic.endsWith("pause"), 8000));
    }
    // Whatever the starting state, the first tap must flip it and the second restore it.
    boolean tagged = carsTagged(map);
    for (boolean t : new boolean[] {!tagged, tagged}) {
      tapButton(map, 1013);
      assertTrue(waitFor(() -> carsTagged(map) == t, 8000));
    }
    // Button 107 is found faded after the pinch and 30 s; its tap ends the monitor, and the level
    // stays where the pinch left it.
    tapAfter30s(map, 107);
    assertTrue(waitFor(() -> !monitor.isAlive(), 8000));
    // Back and a new open follow the cars again, and so does one monitor after a plain Back and open
    for (int i = 0; i < 2; i++) {
      Object before = CarPlayModule.context.get("CarTrackMonitor");
      ChatEndToEndTest.back();
      tapButton(mapOf("form_map"), 101);
      assertTrue(waitFor(() -> CarPlayModule.context.get("CarTrackMonitor") != before && running(CarMapUpdater.class) == 1, 10000));
    }
  }

  /** How many threads of the class run. */
  static long running(Class<?> cls) {
    // Counts every live thread in the JVM that is an instance of the class, subclasses included.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> cls.isInstance(t) && t.isAlive()).count();
  }

  /** The server's cars (cars.txt), where the map centres on each (map units). */
  static final Point[] CARS = {new Point(11639700, 3990800), new Point(11641000, 3991500), new Point(11640300, 3990200)};

  /** The server's car that the map centres on, or -1. */
  static int carCentred(MapView map) {
    // Returns the first car within reach of the centre; the cars lie hundreds of units apart, so
    // at most one can match.
    for (int i = 0; i < CARS.length; i++) {
      if (centredAt(map, CARS[i])) {
        return i;
      }
    }
    return -1;
  }

  /** Whether the map centres on this place (map units). */
  static boolean centredAt(MapView map, Point p) {
    Point c = map.mapWidget.viewState.nextCenter;
    // Within 2 map units on each axis, which absorbs rounding when the map converts the cars'
    // positions.
    return Math.abs(c.x - p.x) < 3 && Math.abs(c.y - p.y) < 3;
  }

  /** Taps the car map's button and waits until its monitor has taken the tap: its mode or its car has changed. */
  void press(MapView map, int id) throws Exception {
    // cursor() is read before the tap so the wait can see any change in mode or car index.
    String before = cursor();
    tapButton(map, id);
    assertTrue(waitFor(() -> !before.equals(cursor()), 5000));
    // The wait always runs its full 300 ms.
    waitFor(() -> false, 300); // the monitor moves the map right after
  }

  static String cursor() {
    // The mode and the two indices joined with commas; a change in any of the three changes the
    // string.
    return ReflectionHelpers.getStaticField(CarMapUpdater.class, "lastMode") + "," + ReflectionHelpers.getStaticField(CarMapUpdater.class, "carIndex")
        + "," + ReflectionHelpers.getStaticField(CarMapUpdater.class, "nearbyIndex");
  }

  /** Presses the car map's button until the map centres on another car; that car. */
  int step(MapView map, int id) throws Exception {
    // Steps that leave the map between cars give -1, and the wait requires a real car that differs
    // from this one.
    int before = carCentred(map);
    press(map, id);
    // The press alone is not enough: the wait runs until the centre has reached a car other than
    // the one before.
    assertTrue(waitFor(() -> carCentred(map) >= 0 && carCentred(map) != before, 5000));
    return carCentred(map);
  }

  /** Whether the cars' pages on the map are the tagged ones (a location icon over the plate). */
  static boolean carsTagged(MapView map) {
    for (int i = 0; i < map.viewContainer.getTabCount(); i++) {
      // One car page with an "icon" element counts as tagged; tagged and untagged pages are not
      // counted against each other.
      if (map.viewContainer.getTab(i).matchesPageId("Car") && map.viewContainer.getTab(i).findElement("icon") != null) {
        return true;
      }
    }
    return false;
  }

  /** A fix of the device's GPS at this place and time (ms; places that float holds exactly, as the map takes them). */
  static Location fix(double lon, double lat, long time) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLongitude(lon);
    l.setLatitude(lat);
    l.setAccuracy(10);
    l.setTime(time);
    // The elapsed-realtime stamp follows the same ms time, so the two fixes, 20 s apart, are
    // ordered on both clocks.
    l.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
    return l;
  }

  @Test
  public void locateMeMovesTheMapToTheDevicesFixes() throws Exception {
    MapView map = openMap();
    // the scene's <location enabled trace>: the map listens to the device's GPS and follows its fixes
    ShadowLocationManager gps = shadowOf((LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE));
    // The fix is only simulated once the map has registered its GPS listener, since a fix sent
    // earlier would reach no one.
    assertTrue(waitFor(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
    gps.simulateLocation(fix(116.40625, 39.921875, 100000));
    // 39.921875 times 100000 is 3992187.5, and the centre's 3992187 shows the fraction is dropped;
    // the longitude gives exactly 11640625.
    assertTrue(waitFor(() -> map.mapWidget.viewState.nextCenter.equals(11640625, 3992187), 5000));
    gps.simulateLocation(fix(116.4375, 39.9375, 120000));
    assertTrue(waitFor(() -> map.mapWidget.viewState.nextCenter.equals(11643750, 3993750), 5000));
    // the location pin stands on the fix
    assertTrue(waitFor(() -> map.getProperty("LocationPos") != null && map.getProperty("LocationPos").toString().startsWith("116.437500,39.937500"), 5000));
  }

  public static boolean hasOverlay(MapView map, long id) {
    // overlays may be null, and its entries may be null; both count as no overlay of that id.
    Overlay[] all = map.mapState.overlays;
    for (int i = 0; all != null && i < all.length; i++) {
      if (all[i] != null && all[i].id == id) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void trackPlaybackDrawsTheServersTrackAndStops() throws Exception {
    MapView map = openMap();
    // Overlay 1 is the drawn track.
    tapButton(map, 102); // track 7001 from the server onto this map
    assertTrue(waitFor(() -> hasOverlay(map, 1), 10000));
    // The player is taken before the stop so that its end can be awaited after the context may
    // have changed.
    PollingThread player = (PollingThread) CarPlayModule.context.get("CarTrackPlayThread");
    tapAfter30s(map, 103);
    assertTrue(waitFor(() -> !player.isAlive(), 8000));
  }

  /** The picture that the play button of the form's playback bar shows. */
  String playPicture() {
    // The element itself, the second entry of laidOut, holds the private normalPicture field whose
    // source is the icon name.
    ImageSpec pic = ReflectionHelpers.getField(laidOut("PlayBtn")[1], "normalPicture");
    return pic.source;
  }

  @Test
  public void trackPlaybackPlaysPausesResumesAndSpeedsUp() throws Exception {
    MapView map = openMap();
    tapButton(map, 102);
    assertTrue(waitFor(() -> hasOverlay(map, 1), 10000));
    TrackPlayer player = (TrackPlayer) CarPlayModule.context.get("CarTrackPlayThread");
    // the playback bar's play button: the car icon moves along the route, the button shows pause
    tapElement("PlayBtn");
    // Overlay 11 appears once playing starts, and the button then shows the pause icon.
    assertTrue(waitFor(() -> hasOverlay(map, 11) && "res:icon_pause".equals(playPicture()), 10000));
    // A one-element array lets the lambda store the position it saw.
    Point[] car = new Point[1];
    assertTrue("the car icon is drawn", waitFor(() -> (car[0] = carShown(map)) != null, 5000));
    // The pinch out sets a user level that playback must keep up to the track's end.
    pinch(map, 200, 60);
    int level = map.mapWidget.viewport.getCurrentIndex();
    assertTrue("the car icon moves", waitFor(() -> carShown(map) != null && !carShown(map).equals(car[0]), 5000));
    // The wait needs the player's interval field to grow after FasterBtn.
    int speed = ReflectionHelpers.getField(player, "interval");
    tapElement("FasterBtn");
    assertTrue(waitFor(() -> (int) ReflectionHelpers.getField(player, "interval") > speed, 5000));
    tapElement("PlayBtn"); // pause
    assertTrue(waitFor(() -> !player.isPlaying() && "res:icon_play".equals(playPicture()), 5000));
    tapElement("PlayBtn"); // resume
    assertTrue(waitFor(() -> player.isPlaying() && "res:icon_pause".equals(playPicture()), 5000));
    // Playback stops on its own at the track's end, within 60 s.
    assertTrue(waitFor(() -> !player.isPlaying(), 60000)); // the track's end
    assertEquals("the level the user pinched to", level, map.mapWidget.viewport.getCurrentIndex());
  }

  /** Where on the map (map units) the drawn map shows the playback's car icon (overlay 11, red), or null. */
  public static Point carShown(MapView map) {
    // The map is drawn fresh so the pixel reflects the car icon's current place.
    Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
    map.draw(new Canvas(b));
    for (Overlay o : map.mapState.overlays) {
      // Only overlay 11's first screen point is sampled; other overlays give colour 0, which fails
      // the red test.
      int c = o != null && o.id == 11 && o.points != null ? b.getPixel(o.points[0].x, o.points[0].y) : 0;
      // Red must exceed both green and blue by more than 100, so a plain red icon passes while the
      // tile tints and grey lines do not.
      if (((c >> 16) & 0xFF) - ((c >> 8) & 0xFF) > 100 && ((c >> 16) & 0xFF) - (c & 0xFF) > 100) {
        // The returned point is the overlay's first map point, so comparing two results shows the
        // icon moved on the map, not just on the screen.
        return new Point(o.mapPoints[0]);
      }
    }
    return null;
  }

  String field(String id) {
    // Reads a form field by its full path of form, views and element.
    return app.get().getFormFieldValue(id);
  }

  /**
   * The element of this id in a Chart view of the form on top, or on the chosen tab's page of its
   * ChartTab view (the page it shows), once laid out; its view, and where its page is drawn.
   */
  Object[] laidOut(String id) {
    // Chart views are searched first across the whole window, in tree order; the first one holding
    // a laid-out element of this id wins, and its page offset is zero.
    java.util.List<ChartView> charts = new java.util.ArrayList<>();
    all(app.get().getWindow().getDecorView(), charts);
    for (ChartView v : charts) {
      ViewElement e = ChatEndToEndTest.element(pages(v), id);
      if (e != null && e.getBounds().width() > 0) {
        return new Object[] {v, e, new Point()};
      }
    }
    // Otherwise the ChartTab view's activated page is searched, and the element's place is offset
    // by that page's offsetX and offsetY.
    ChartTabView t = shown(ChartTabView.class);
    ItemStore tabs = t == null ? null : ReflectionHelpers.getField(t, "tabModel");
    Page[] page = tabs == null ? null : tabs.findItemsByName((String) t.getProperty("ActivatedPage"));
    ViewElement e = page == null ? null : page[0].findElement(id);
    // A bounds width of 0 means the element is not laid out yet, so callers keep waiting.
    if (e == null || e.getBounds().width() == 0) {
      return null;
    }
    return new Object[] {t, e, new Point(ReflectionHelpers.getField(page[0], "offsetX"), ReflectionHelpers.getField(page[0], "offsetY"))};
  }

  /** Taps the element of this id in the Chart view of the form on top that holds it. */
  void tapElement(String id) throws Exception {
    // laidOut is called again for each use below, so the element, offset and view are those of the
    // latest layout.
    assertTrue(waitFor(() -> laidOut(id) != null, 5000));
    ViewElement e = (ViewElement) laidOut(id)[1];
    Rect r = e.getBounds();
    Point at = (Point) laidOut(id)[2];
    // Bounds are in the element's own scrolled frame; adding its scroll and the page offset gives
    // view coordinates, for example bounds 10..50 with offset 100 give a tap at x 130.
    r.offset(e.getScrollX() + at.x, e.getScrollY() + at.y); // the element's place in its page
    tap((View) laidOut(id)[0], r.centerX(), r.centerY());
  }

  /**
   * Depth-first collection of every ChartView under v, v itself included, in child order.
   */
  static void all(View v, java.util.List<ChartView> out) {
    if (v instanceof ChartView) {
      out.add((ChartView) v);
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      all(((ViewGroup) v).getChildAt(i), out);
    }
  }

  /** Taps the tab header of this id in the form's tab view, as drawn on the screen. */
  void tapTab(String id) {
    // Drawing first lays out the tab view, so the tab's offsets and the element bounds read below
    // are current.
    frame();
    ChartTabView v = shown(ChartTabView.class);
    ItemStore tabs = ReflectionHelpers.getField(v, "tabModel");
    // Every tab page that has an element of this id gets a tap at that element's centre plus the
    // page's offset.
    for (int i = 0; i < tabs.getTabCount(); i++) {
      ViewElement e = tabs.getTab(i).findElement(id);
      if (e != null) {
        int x = ReflectionHelpers.getField(tabs.getTab(i), "offsetX"), y = ReflectionHelpers.getField(tabs.getTab(i), "offsetY");
        tap(v, x + e.getBounds().centerX(), y + e.getBounds().centerY());
      }
    }
  }

  /** Taps the drop list element of this id, then the row of this id in the list that it pops up. */
  void choose(String id, String row) throws Exception {
    tapElement(id);
    java.util.List<ChartView> list = new java.util.ArrayList<>();
    assertTrue(waitFor(() -> {
      list.clear();
      // The popup is the latest dialog; until it exists the list stays empty and the wait goes on.
      if (ShadowDialog.getLatestDialog() != null) {
        View pop = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Drawing the popup lays out its list view so the row's bounds can be read.
        pop.draw(new Canvas(frame())); // the popup's window, drawn as the screen does
        all(pop, list);
      }
      return !list.isEmpty() && ChatEndToEndTest.element(pages(list.get(0)), row) != null && ChatEndToEndTest.element(pages(list.get(0)), row).getBounds().width() > 0;
    }, 5000));
    ViewElement e = ChatEndToEndTest.element(pages(list.get(0)), row);
    // Thread.sleep, unlike waitFor, does not run the looper during the pause.
    Thread.sleep(600); // taps 600 ms apart, as a user's
    // The row's centre in the list view, corrected by the row element's scroll.
    tap(list.get(0), e.getScrollX() + e.getBounds().centerX(), e.getScrollY() + e.getBounds().centerY());
  }

  @Test
  public void carStatusFillsTheMonitorFormFromTheServerUntilStopped() throws Exception {
    // Button 104 opens the car monitor form.
    tapButton(openMap(), 104);
    // the form's OnGotFocus starts the monitor: the server's first car is chosen and its monitor page shown
    assertTrue(waitFor(() -> "3001".equals(field("form_car_monitor::TitleView::CarId"))
        && "车速".equals(field("form_car_monitor::MonitorView::SpeedMeter::Speed#text")), 15000));
    PollingThread monitor = (PollingThread) CarPlayModule.context.get("CarStatusMonitor");
    // The monitor polls every 2000 ms while running.
    assertEquals(2000, monitor.intervalMs);
    // the speed dial's needle turns to the car's speed (40 km/h: 215 - 40 * 1.5 degrees)
    String needle = "form_car_monitor::MonitorView::SpeedMeter::SpeedPointer#Angle";
    // 40 km/h gives 215 - 60 = 155 degrees.
    assertTrue(waitFor(() -> "155.0".equals(field(needle)), 10000));
    // the car list's second car (0 km/h): the needle turns back
    choose("CarId", "MenuRc1");
    // The second car's 0 km/h gives 215 - 0 * 1.5 = 215 degrees.
    assertTrue(waitFor(() -> "3002".equals(field("form_car_monitor::TitleView::CarId")) && "215.0".equals(field(needle)), 10000));
    // the position tab: the server's mark page of that car, a map with the car at its position
    tapTab("MarkChartTab");
    // The CarMap element is a native element wrapping a MapView; the map must exist and be ready
    // before its pin is read.
    assertTrue(waitFor(() -> laidOut("CarMap") != null && ((NativeViewElement) laidOut("CarMap")[1]).getView() != null
        && ((MapView) ((NativeViewElement) laidOut("CarMap")[1]).getView()).ready, 10000));
    MapView carMap = (MapView) ((NativeViewElement) laidOut("CarMap")[1]).getView();
    // The pin stands on the second of CARS, the car chosen above.
    assertEquals(new Point(11641000, 3991500).toString(), carMap.mapWidget.getStartPin().position.toString());
    // the lines and sheet tabs: that car's pages
    tapTab("LinesChartTab");
    assertTrue(waitFor(() -> laidOut("SpeedLine") != null, 10000));
    tapTab("SheetChartTab");
    String plate = "form_car_monitor::MonitorView::SheetChart::SheetPlate#text";
    // The plate text is for the second car, and no dial is laid out on this tab.
    assertTrue(waitFor(() -> "车牌: 京B67890".equals(field(plate)) && laidOut("SpeedPointer") == null, 10000));
    // the first car chosen on this tab: its sheet, and no dial until the speed tab shows its speed
    choose("CarId", "MenuRc0");
    // Choosing the first car on the sheet tab changes its plate, yet still lays out no dial.
    assertTrue(waitFor(() -> "车牌: 京A12345".equals(field(plate)) && laidOut("SpeedPointer") == null, 10000));
    tapTab("SpeedMeterTab");
    // Back on the speed tab the dial returns with the first car's 155 degrees.
    assertTrue(waitFor(() -> laidOut("SpeedPointer") != null && "155.0".equals(field(needle)), 10000));
    tapElement("StopBtn");
    // StopBtn slows the monitor to a 60000 ms interval rather than ending the thread.
    assertTrue(waitFor(() -> monitor.intervalMs == 60000, 5000));
    tapElement("SpeedPointer"); // a tap on the dial polls again
    // A tap on the dial puts the interval back to 2000 ms.
    assertTrue(waitFor(() -> monitor.intervalMs == 2000, 5000));
  }

  @Test
  public void carPartSelectionLoadsTheTemplateAndComposesThePartPictures() throws Exception {
    // the config sync has put the template and the part pictures into the app's temp folder
    assertTrue(waitFor(() -> new File(AppClient.tempDir, "parts_dhf.set").exists(), 15000));
    tapButton(openMap(), 106);
    assertTrue(waitFor(() -> "form_car_play".equals(app.get().getCurrentFormName()) && shown(ChartView.class) != null, 5000));
    // One file per angle: the shown stereo angle is composed at once, and the back angle later.
    File stereo = new File(AppClient.tempDir, "ex_car_p_dhf_stereo.png");
    File back = new File(AppClient.tempDir, "ex_car_p_dhf_back.png");
    tapElement("TypeBtn");
    // the car type's angle pages reach the car view: its Stereo page is now the one with the IconRc frame
    ItemStore angles = ReflectionHelpers.getField(shown(cc.view.ChartTabView.class), "tabModel");
    // The IconRc element in the tab model shows that the car type's pages have reached the car
    // view.
    assertTrue(waitFor(() -> ChatEndToEndTest.element(angles, "IconRc") != null, 5000));
    Thread.sleep(600); // as a user taps: the car type's action has run before the colour is chosen
    tapElement("pic1"); // the part selection page's first colour of the body: yellow
    // the shown angle is composed at once, the others by the rotator: the body in full yellow
    assertTrue(waitFor(() -> stereo.exists() && back.exists(), 10000));
    // 0xFFFFFF00 is opaque yellow in ARGB, read at pixel (16, 8) of the composed stereo picture.
    assertEquals(0xFFFFFF00, BitmapFactory.decodeFile(stereo.getPath()).getPixel(16, 8));
    // the door button opens the shown angle's door: the closed door no longer lies over the body
    int closed = BitmapFactory.decodeFile(stereo.getPath()).getPixel(12, 8);
    Thread.sleep(600);
    tapElement("DoorBtn");
    assertTrue(waitFor(() -> BitmapFactory.decodeFile(stereo.getPath()).getPixel(12, 8) != closed, 5000));
    // With the door open, the body's yellow shows at (12, 8).
    assertEquals(0xFFFFFF00, BitmapFactory.decodeFile(stereo.getPath()).getPixel(12, 8));
  }

  @Test
  public void usersOnTheMapRunOnTheContactMapUntilStopped() throws Exception {
    // Button 105 opens the contact map form.
    tapButton(openMap(), 105);
    MapView map = mapOf("form_map_contact");
    // the form's OnGotFocus starts the monitor; it puts its my-location button on the contact map
    assertTrue(waitFor(() -> map.mapWidget.getControl(2000) != null, 10000));
    // the user's contact 1002 (a member of their chat) stands on the contact map at its position
    assertTrue(waitFor(() -> pageAt(map, "Contact", "116.404000,39.915000"), 15000));
    PollingThread monitor = (PollingThread) CarPlayModule.context.get("MapUsersInfoThread");
    // once it has framed the users on the map, a tap on the contact shows their details
    assertTrue(waitFor(() -> !(boolean) ReflectionHelpers.getField(monitor, "mapPending"), 10000));
    Point[] contact = new Point[1];
    waitFor(() -> false, 600); // the map takes taps 600 ms apart
    // Scans for the click whose tag is Form.Popup and whose target names user id 1002, then taps
    // the middle of that element's visible part.
    assertTrue(waitFor(() -> (contact[0] = tapFor(map, "Form.Popup", "UserId[!attr!]1002")) != null, 10000));
    tap(map, contact[0].x, contact[0].y);
    assertTrue(waitFor(() -> chat.showsUser("form_user_detail", "1002", "李敏"), 25000)); // its picture: the downloader's round is 10 s
    // Back returns from the user detail form to the contact map.
    ChatEndToEndTest.back();
    assertTrue(waitFor(() -> "form_map_contact".equals(app.get().getCurrentFormName()), 5000));
    tap(map, map.getWidth() * 3 / 4, map.getHeight() * 3 / 4); // the map's buttons, faded meanwhile, come back
    // its button switches the user's view flag on, and, brought back after its fade, off again
    tapButton(map, 2000);
    // The first tap sets the monitor's viewFlags to 1; after the fade and wake in tapAfter30s the
    // next tap sets it back to 0.
    assertTrue(waitFor(() -> (int) ReflectionHelpers.getField(monitor, "viewFlags") == 1, 5000));
    tapAfter30s(map, 2000);
    assertTrue(waitFor(() -> (int) ReflectionHelpers.getField(monitor, "viewFlags") == 0, 5000));
    // Button 109 ends the contact monitor's thread.
    tapButton(map, 109);
    assertTrue(waitFor(() -> !monitor.isAlive(), 8000));
  }

  /** Where on the map as drawn now a tap does the action with this tag and target (the middle of its element's part on the map), or null. */
  static Point tapFor(MapView map, String tag, String target) {
    // The scan holds map.lock2, and the finally clears the container's selection on return and on
    // exception alike.
    synchronized (map.lock2) {
      try {
        // Every fourth pixel is hit-tested as a click; r receives the hit element's rectangle.
        for (int y = 0; y < map.getHeight(); y += 4) {
          for (int x = 0; x < map.getWidth(); x += 4) {
            Rect r = new Rect();
            ActionItem a = map.viewContainer.hitTest(TouchEvent.CLICK, x, y, null, r);
            // r is clipped to the map, so the returned point is the centre of the element's part
            // inside the map and not of a part off screen.
            if (a != null && a.matchesTag(tag) && target.equals(a.target) && r.intersect(0, 0, map.getWidth(), map.getHeight())) {
              return new Point(r.centerX(), r.centerY());
            }
          }
        }
        return null;
      } finally {
        map.viewContainer.clearSelection();
      }
    }
  }

  /** Taps a key of the form on top and waits until the form value named shows the key's effect. */
  void key(String id, String value, String expected) throws Exception {
    // The key must change the named form property to the expected text within 5 s; the id is the
    // assertion's message, naming the key that failed.
    tapElement(id);
    assertTrue(id, waitFor(() -> expected.equals(app.get().getFormProperty(value)), 5000));
    waitFor(() -> false, 200); // the pad that the key brings is shown
  }

  @Test
  public void trackQueryTakesThePlateTheDateAndTheDaysAndPlaysTheCarsTrack() throws Exception {
    MapView map = openMap();
    tapButton(map, 110);
    assertTrue(waitFor(() -> "form_track_query".equals(app.get().getCurrentFormName()), 5000));
    // the plate pads: a province, then letters and digits; the caption starts over, the arrow backs up
    String[][] keys = {{"rc8", "京"}, {"rc10", "京A"}, {"Caption", ""}, {"rc8", "京"}, {"rc10", "京A"}, {"rc1", "京A1"},
        {"rc2", "京A12"}, {"rc3", "京A123"}, {"rc4", "京A1234"}, {"rc6", "京A12346"}, {"Backspace", "京A1234"}, {"rc5", "京A12345"}};
    for (String[] k : keys) {
      key(k[0], "form_track_query::PlateNO", k[1]);
    }
    // The date field's tap opens a DateTimeDialog; the wait also makes sure it is the latest
    // dialog.
    tapElement("Day"); // the date field's picker: its date as the field sends it, unpadded
    assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DateTimeDialog, 5000));
    View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // DatePicker months are zero-based, so 11 is the twelfth month, and the field shows it without
    // padding.
    ChatEndToEndTest.find(picker, DatePicker.class).updateDate(2026, 11, 1);
    InputActionsTest.button(picker, "选择").performClick();
    assertTrue(waitFor(() -> "2026-12-1".equals(field("form_track_query::ResultView::Result::Day")), 5000));
    // the days slider dragged from 1 to 2
    View view = (View) laidOut("Days")[0];
    Rect r = ((ViewElement) laidOut("Days")[1]).getBounds();
    // Down near the slider's left end, past the target to +60, back to +40, and up there; the
    // field must then read 2.
    touch(view, MotionEvent.ACTION_DOWN, r.left + 12, r.centerY());
    touch(view, MotionEvent.ACTION_MOVE, r.left + 60, r.centerY());
    touch(view, MotionEvent.ACTION_MOVE, r.left + 40, r.centerY());
    touch(view, MotionEvent.ACTION_UP, r.left + 40, r.centerY());
    assertEquals("2", field("form_track_query::ResultView::Result::Days"));
    tapElement("Query");
    // the server's track of 京A12345 within 2026-12-1 and the next day: the form closes onto the map playing it
    assertTrue(waitFor(() -> "form_map".equals(app.get().getCurrentFormName()) && hasOverlay(map, 1), 10000));
    // The server keeps the query's postback, and its Days value shows what the form sent.
    assertEquals("2", AppServer.start().postback("Logistics::CarTrack.QueryTracks").get("Result::Days"));
  }

  @Test
  public void carNumberPadFocusesTheCarOnTheCarMap() throws Exception {
    tapButton(openMap(), 111);
    assertTrue(waitFor(() -> "form_car_number".equals(app.get().getCurrentFormName()), 5000));
    // the number pad (Mode number) takes four digits (LimitChar), the fifth is dropped; 退格 backs up
    String[][] keys = {{"rc3", "3"}, {"rc0", "30"}, {"rc0", "300"}, {"rc1", "3001"}, {"rc2", "3001"}, {"DelBtn", "300"}, {"rc1", "3001"}};
    for (String[] k : keys) {
      key(k[0], "form_car_number::NumberStr", k[1]);
    }
    // The server is taken before OK so the postbacks of this submit can be read from it.
    AppServer server = AppServer.start();
    tapElement("OkBtn");
    // the server knows car 3001: the app focuses it and shows the car map of this car alone
    assertTrue(waitFor(() -> server.postback("Logistics::CarTrack.SetFocusedCar") != null
        && "3001".equals(server.postback("Logistics::CarTrack.SetFocusedCar").get("CarId")), 10000));
    assertTrue(waitFor(() -> "form_car_map".equals(app.get().getCurrentFormName()) && server.postback("Logistics::Car.QueryCarList") != null
        && "3001".equals(server.postback("Logistics::Car.QueryCarList").get("CarIds")), 10000));
    // the server keeps demo's focused car, which the car map recentres on; a fresh server keeps it out of the next test
    server.stop();
  }

  /** The message bubble of the chat's members' pages on the map (their list, or by their pins), and where it is drawn. */
  static Object[] bubble(MapView map, boolean pinned) {
    // With pinned set, the pages on the map (tabs) are searched; otherwise the items of the list.
    for (int i = 0; i < (pinned ? map.viewContainer.getTabCount() : map.viewContainer.getItemCount()); i++) {
      Page p = pinned ? map.viewContainer.getTab(i) : map.viewContainer.getItem(i);
      ViewElement e = p.matchesPageId("ChatUser") ? p.findElement("Msg") : null;
      if (e != null && e.getBounds().width() > 0) {
        Rect r = new Rect(e.getBounds());
        // The Msg element's bounds moved by its scroll and by the page's offsetX and offsetY, as
        // view coordinates for a tap.
        r.offset(e.getScrollX() + (int) ReflectionHelpers.getField(p, "offsetX"), e.getScrollY() + (int) ReflectionHelpers.getField(p, "offsetY"));
        return new Object[] {e, r};
      }
    }
    return null;
  }

  @Test
  public void mapModeUsersChatOpensOnTheMapWithItsMembersAndTheirLatestMessages() throws Exception {
    // A second account whose chat list opens chats on the map; the chat test's tapChatRow opens
    // its first chat.
    chat.login("limin", "limin123"); // whose chat list opens chats on the map (stubs/data/users.txt)
    chat.tapChatRow();
    MapView map = mapOf("form_map_chat");
    // the chat's members stand on the map at their positions; its list has limin's latest message
    Point demo = new Point(11639100, 3990600), limin = new Point(11640400, 3991500);
    assertTrue(waitFor(() -> pageAt(map, "ChatUser", "116.404000,39.915000") && pageAt(map, "ChatUser", "116.391000,39.906000")
        && bubble(map, false) != null, 15000));
    Object text = ReflectionHelpers.getField(bubble(map, false)[0], "text");
    assertEquals("我到停车场东门了", ReflectionHelpers.getField(text, "text"));
    // its buttons: the members in turn, each once (demo, the owner, first), and back to the first; the nearby
    // ones, between them, with their messages by their pins; one close up
    for (Point member : new Point[] {demo, limin, demo}) {
      tapButton(map, 1000);
      assertTrue(waitFor(() -> centredAt(map, member), 5000));
    }
    tapButton(map, 1001);
    // The nearby view centres between the two members: (11639100 + 11640400) / 2 = 11639750 and
    // (3990600 + 3991500) / 2 = 3991050, with a bubble drawn by a pin.
    assertTrue(waitFor(() -> centredAt(map, new Point(11639750, 3991050)) && bubble(map, true) != null, 5000));
    int level = map.mapWidget.viewport.getCurrentIndex();
    tapButton(map, 1002);
    // A smaller index is a closer level, and the map centres on one member or the other.
    assertTrue(waitFor(() -> map.mapWidget.viewport.getCurrentIndex() < level && (centredAt(map, demo) || centredAt(map, limin)), 5000));
    // a tap on the message in the list opens that chat in its message form
    waitFor(() -> false, 600); // taps 600 ms apart, as a user's
    // The bubble in the list, not the one by a pin, is tapped at its centre.
    Rect msg = (Rect) bubble(map, false)[1];
    tap(map, msg.centerX(), msg.centerY());
    assertTrue(waitFor(() -> "form_message".equals(app.get().getCurrentFormName()) && shown(FlowView.class) != null, 10000));
    // The message form's SuperId value is the chat's id, 5001.
    assertEquals("5001", app.get().getFormValue("form_message", "{#Value:SuperId#}"));
  }
}

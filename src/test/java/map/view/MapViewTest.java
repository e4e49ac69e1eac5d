/*
 * Runs a MapView end to end under Robolectric with native graphics, so drawn pixels can be read
 * back. setUp installs the static AppClient and UiStyle globals the view reads, maps the
 * MapService intent to a real service binder, attaches the view and waits for it to report ready.
 * Each test feeds XML scenes through setProperty("ControlValue") as "#action#"-tagged values,
 * renders frames into a bitmap and injects touches. It then checks the centre, the zoom index,
 * overlays, pin positions, the actions the view posts back (collected in posted) and the location
 * listeners. The main looper is idled after every step so queued work runs; pump also waits, in
 * real time, for work done off the looper.
 */
package map.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import cc.sync.AppClient;
import cc.sync.AppController;
import common.apkinfo.ActionItem;
import common.apkinfo.BitmapCache;
import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.ui.UiStyle;
import common.ui.view.ImageCache;
import map.service.MapService;

/**
 * A form's Map element: the MapView bound to the real MapService (native library by
 * robo.ShadowMapJNIMain), fed scenes the way FormManager feeds them (ControlValue actions).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    /**
     * A fixed name under the JVM's temp folder, so every run and every test points
     * AppClient.sdcardDir at the same path.
     */
    static final File SDCARD = new File(System.getProperty("java.io.tmpdir"), "map-view-test-sdcard");
    /**
     * A pick element placed on the same point that the pick test centres the map on. Its body is
     * one action string: tag Pick.Done, value Map.Pick, and target "{#longitude#},{#latitude#}".
     * The test shows the view fills those placeholders with four-decimal coordinates, as in
     * "116.4000,39.9100".
     */
    static final String PICK = "<pick enabled='true' position='116.40000,39.91000' label='P'>"
            + "[!action!][!action!]Pick.Done[!action!]Map.Pick[!action!]{#longitude#},{#latitude#}[!action!][!action!]</pick>";

    Activity activity;
    MapView view;
    /**
     * Actions the view sends to its external handler, in the order they arrive; JUnit makes a new
     * instance per test, so each test starts with an empty list.
     */
    ArrayList<ActionItem> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // what AppClient.initialize sets up for the views
        AppClient.memoryCache = ImageCache.memoryCache = new BitmapCache();
        AppClient.sdcardDir = SDCARD.getPath();
        AppClient.mainLogic = new AppController(activity, new DelayedHandler());
        UiStyle.defaultTheme = new ImageCache(activity);
        // the system's part: create the service and hand its binder to bindService
        MapService service = Robolectric.setupService(MapService.class);
        Intent intent = new Intent(activity, MapService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(activity, MapService.class), service.onBind(intent));

        // No AttributeSet, so the view gets no XML attributes.
        view = new MapView(activity, null);
        // Installed before the view is attached, so actions posted while it starts up are still
        // caught.
        view.setExMessageHandler(new DelayedHandler() {
            @Override
            public void handleMessage(Message m) {
                // Only messages with what 30 that carry an ActionItem are recorded; all others are
                // dropped silently.
                if (m.what == 30 && m.obj instanceof ActionItem) posted.add((ActionItem) m.obj);
            }
        });
        activity.setContentView(view);
        // Waits up to 15 s for the view's ready flag, which comes only after the work started by
        // attaching it has run.
        pump(() -> view.ready);
    }

    /**
     * Alternates idling the main looper with checking the condition. Because the check comes after
     * the idle, a condition that is already true returns after one round. Between rounds it sleeps
     * 20 ms in real time, so threads off the looper can make progress.
     */
    static void pump(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            // The deadline is checked on every round, so a condition that never becomes true fails
            // with "timed out" about 15 s after the call, not by hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Scene positions go through float, so they land within a few 1e-5 degrees. */
    static void assertNear(Point expected, Point actual) {
        // Scene coordinates are degrees × 100000, so a tolerance of 3 units is 3e-5 degrees. For
        // example, an expected 11650000 passes against an actual 11650002 but fails against
        // 11650004.
        assertTrue(expected + " ~ " + actual, Math.abs(expected.x - actual.x) <= 3 && Math.abs(expected.y - actual.y) <= 3);
    }

    /**
     * The property must be a String of the form "lon,lat,label". A label that contains a comma
     * would split further, and v[2] would then hold only its first part.
     */
    static void assertPosition(double lon, double lat, String label, Object property) {
        String[] v = ((String) property).split(",");
        assertEquals(lon, Double.parseDouble(v[0]), 1e-4);
        assertEquals(lat, Double.parseDouble(v[1]), 1e-4);
        assertEquals(label, v[2]);
    }

    void send(String tag, String xml) {
        // The value's name carries the tag after "#action#", which is how the view tells
        // view.initialize apart from view.update.params.
        view.setProperty("ControlValue", new NamedValue("#action#" + tag, xml));
        // Only one idle: work the scene starts on other threads is not waited for here; callers
        // use pump for that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bitmap frame() {
        // The first call lays the view out at 320×480; later calls keep whatever size it already
        // has.
        if (view.getWidth() == 0) view.layout(0, 0, 320, 480);
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        // Idles after drawing, so work posted while drawing, such as follow-up redraws, runs
        // before the caller inspects the state.
        shadowOf(Looper.getMainLooper()).idle();
        return b;
    }

    void touch(int action, int x, int y) {
        MapModulesEndToEndTest.touch(view, action, x, y);
    }

    void tap(int x, int y) {
        // A down and an up at the same point with no move in between, followed by an idle so the
        // click handling posted to the looper runs.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A full scene sets the centre, the zoom index and one drawing, and a later update removes
     * that drawing.
     */
    @Test
    public void sceneCentresTheMapAndDrawsTilesAndDrawings() throws Exception {
        // Centre 116.5,39.8 (11650000,3980000 in scene units), zoom index 20, and one dot drawing
        // with id 7 on that same point, whose first colour is opaque red (0xFFFF0000).
        send("view.initialize", "<scene><map position='116.50000,39.80000'/><scale current='20'/><drawings>"
                + "<drawing id='7' type='dot' color='0xFFFF0000,0' size='8,0'>116.5,39.8</drawing></drawings></scene>");
        assertNear(new Point(11650000, 3980000), view.mapWidget.viewState.nextCenter);
        assertEquals(20, view.mapWidget.viewport.getCurrentIndex());
        // the red dot of the drawing sits on the centre
        pump(() -> frame().getPixel(view.getWidth() / 2, view.getHeight() / 2) == 0xFFFF0000);

        // merge='remove' on id 7 takes away the only drawing. The assertion requires overlays to
        // become null, not an empty collection.
        send("view.update.params", "<scene><drawings><drawing id='7' type='' merge='remove'/></drawings></scene>");
        assertEquals(null, view.mapState.overlays);
    }

    @Test
    public void dragMovesAndPinchZoomsTheMap() throws Exception {
        // No position is given, so the drag starts from whatever centre the view already has.
        send("view.initialize", "<scene><scale current='20'/></scene>");
        // Lays the view out before the touches, so they land on a view that has a size.
        frame();
        Point before = new Point(view.mapWidget.viewState.nextCenter);
        // Drags 100 px to the right in two moves of 50 px each. The y stays at 200 throughout, so
        // the centre's y must not change at all.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        assertTrue("dragging right moves the centre west", view.mapWidget.viewState.nextCenter.x < before.x);
        assertEquals(before.y, view.mapWidget.viewState.nextCenter.y);
        touch(MotionEvent.ACTION_UP, 200, 200);

        // Zooming in lowers the index: after starting at 20 and spreading the fingers, the
        // expected index is 19.
        int index = view.mapWidget.viewport.getCurrentIndex();
        MapModulesEndToEndTest.pinch(view, 60, 200);
        assertEquals("spreading the fingers zooms in one level", index - 1, view.mapWidget.viewport.getCurrentIndex());
    }

    @Test
    public void sceneWithoutPositionKeepsTheCentreAndUpdateParamsMovesIt() throws Exception {
        // Renders before any scene arrives, so start is the centre the view has on its own.
        frame();
        Point start = new Point(view.mapWidget.viewState.nextCenter);
        // A scene that gives a range but no position must leave the centre exactly where it was,
        // with no tolerance.
        send("view.initialize", "<scene><map range='116,39,117,40'/></scene>");
        assertEquals(start, view.mapWidget.viewState.nextCenter);
        // An update can move the centre: 121.47,31.23 becomes 12147000,3123000 in scene units.
        send("view.update.params", "<scene><map position='121.47000,31.23000'/></scene>");
        assertNear(new Point(12147000, 3123000), view.mapWidget.viewState.nextCenter);
    }

    /**
     * The pick pin starts at its configured point, posts its action when tapped, and jumps to
     * wherever the map is tapped.
     */
    @Test
    public void pickPinShowsAtItsPositionFollowsTapsAndAnswersWithItsAction() throws Exception {
        // The map is centred on the pick's own position, so the pin should be drawn at the middle
        // of the view.
        send("view.initialize", "<scene><map position='116.40000,39.91000'/>" + PICK + "</scene>");
        // The test keeps this reference and later checks its position, so a tap must move this
        // same pin object rather than replace it.
        OverlayStyle pin = view.mapWidget.getStartPin();
        // PickedPos is already set from the scene alone, before anything has been drawn.
        assertPosition(116.4, 39.91, "P", view.getProperty("PickedPos"));
        // The pin's bounds are checked only after a frame has been drawn.
        frame();
        // the pin stands on the map centre: its foot at the middle of the view
        assertEquals(view.getWidth() / 2, pin.bounds.centerX(), 1);
        assertEquals(view.getHeight() / 2, pin.bounds.bottom, 1);

        // Tapping on the pin itself posts Pick.Done once, with the placeholders filled in to four
        // decimals.
        tap(pin.bounds.centerX(), pin.bounds.centerY());
        assertEquals(1, posted.size());
        assertEquals("Pick.Done", posted.get(0).tag);
        assertEquals("116.4000,39.9100", posted.get(0).target);

        // This map point is computed before the tap, so the equality below also requires that the
        // tap does not pan the map.
        Point target = view.mapWidget.screenToMap(60, 80);
        tap(60, 80);
        assertEquals(target, pin.position);
        // Tapping elsewhere moves the pin and posts a second Pick.Done.
        assertEquals(2, posted.size());
        assertEquals("Pick.Done", posted.get(1).tag);
    }

    @Test
    public void locationFixCentresTheMapAndMovesTheLocationPin() throws Exception {
        // GPS is enabled in the shadow so that the view's location requests have a provider to
        // listen to.
        LocationManager lm = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // trace='true' is what the tracker check below depends on; 'Me' becomes the label in
        // LocationPos.
        send("view.initialize", "<scene><location enabled='true' trace='true' label='Me'/></scene>");

        // The same fix is sent on every enabled provider, so it arrives whichever provider the
        // view registered on.
        for (String provider : lm.getProviders(true)) {
            Location fix = new Location(provider);
            fix.setLongitude(113.26);
            fix.setLatitude(23.13);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        // Waits for the fix to reach the view, which may take several looper rounds.
        pump(() -> view.getProperty("LocationPos") != null);
        assertNear(new Point(11326000, 2313000), view.mapWidget.viewState.nextCenter);
        assertPosition(113.26, 23.13, "Me", view.getProperty("LocationPos"));
        assertNotNull(view.mapWidget.getTargetPin().tracker);
        // leaving the form stops the updates, and coming back to it starts them again
        activity.setContentView(new android.view.View(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // Once detached, the view must have no GPS listener left.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one listener, so re-attaching must not register a second one on top of an old
        // one.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }
}

/*
 * Polls the server for vehicle positions while the car map form is on top. It merges each reply
 * into a shared car list and pushes incremental map markup to the map view: drawings, tags, typed
 * pages, buttons, center and scale. doWork runs the loop: open a request handle, check the top
 * form, query cars, merge them under lock, redraw changed cars, compute the fleet bounding box and
 * scale, then wait in short naps that stop and wake requests can cut short. UI-side methods step
 * through all cars or through the cars near the current one, reusing the centers and scales that
 * the loop and recomputeNearby store in static fields. Shared static state is read and written
 * under lock and per-instance flags under stateLock; where both are held, lock is taken first.
 */
package app.carmap;

import android.util.Log;

import app.car.CarPlayModule;
import app.car.PollingThread;
import common.apkinfo.DataResult;
import common.apkinfo.DateTime;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.util.DoublePoint;
import common.util.GeoMath;

import java.util.ArrayList;
import java.util.Random;

/**
 * 地图监控的线程。主要是定时检查车辆的位置，将变动的标记显示出来。
 * 车辆的位置信息从服务器上查询。
 */
public class CarMapUpdater extends PollingThread
{
    protected final int refreshIntervalMs = 2000;
    protected String mapViewId = "form_car_map::MapView";
    /**
     * Tracked cars as TrackPoint objects, shared by every instance and guarded by lock. doWork
     * merges each server reply into it and the navigation methods index into it with carIndex.
     */
    protected static ArrayList cars = new ArrayList(50);
    /**
     * Subset of cars close to the car at carIndex. recomputeNearby rebuilds it and doWork clears
     * it when no cars remain; nearbyIndex points into it.
     */
    protected static ArrayList nearbyCars = new ArrayList(30);
    /**
     * Position in cars of the car that main-mode navigation last showed. It is -1 until first use
     * and is clamped or wrapped to the list size before each use.
     */
    protected static int carIndex = -1;
    protected static int nearbyIndex = -1;
    /**
     * Mode of the last navigation press: -1 none yet, 0 whole fleet via showNextCar, 1 nearby
     * forward, 2 nearby backward. The first press in a new mode shows that mode's overview (or, in
     * mode 2, the current car) instead of advancing.
     */
    protected static int lastMode = -1;
    /**
     * Map scales for the fleet view, the nearby view and a single car. The first two are replaced
     * by Map.GetBetterScale replies but are never set below their starting CarPlayModule values.
     */
    protected static int currentScale = CarPlayModule.maxItems;
    protected static int nearbyScale = CarPlayModule.iconSize;
    protected static int defaultScale = CarPlayModule.pageCount;
    /**
     * Car id that nearby navigation last selected, 0 meaning none. recomputeNearby uses it to keep
     * the same car selected after the nearby list is rebuilt.
     */
    protected static long selectedCarId = 0;
    /**
     * Midpoints of the fleet and nearby bounding boxes. A zero in either coordinate makes
     * navigation send only a scale, with no map position.
     */
    protected static DoublePoint mainCenter = new DoublePoint();
    protected static DoublePoint nearbyCenter = new DoublePoint();
    /**
     * Monitor for the shared static state. It also covers the per-cycle merge and redraw, so UI
     * navigation never sees a half-merged list.
     */
    protected static Object lock = new Object();
    /**
     * When true, doWork skips the top-form query and does no map work, but it keeps looping and
     * waiting.
     */
    protected static boolean paused2 = false;
    /**
     * Selects the marker style. Rich mode draws each car as two typed pages with a clickable
     * picture; plain mode draws a rotated icon plus one label page.
     */
    protected static boolean richMode = true;
    /**
     * Last visibility sent for the five map buttons, so the show or hide message goes out only
     * when the car list turns empty or non-empty.
     */
    protected static boolean buttonsVisible = true;
    /**
     * Per-instance flags guarded by stateLock. idle is set while the loop runs unpaused, dirty
     * forces every car to be redrawn next cycle, and wakeRequested cuts the current wait short.
     */
    protected boolean idle = false;
    protected boolean dirty = false;
    protected boolean wakeRequested = false;

    // 服务器返回的关注车辆
    protected long focusedCarId = 0;
    /**
     * Helper thread created lazily on the first cycle that finds the map form on top, then kept
     * for the life of this instance.
     */
    protected TrackQueryThread trackerThread = null;

    /**
     * Forwards every argument to PollingThread, then sets a 3000 ms polling interval.
     */
    public CarMapUpdater(RequestSender con, Object target, String typedMessage, String typedResult, int version)
    {
        super(con, target, typedMessage, typedResult, version);
        setIntervalMs(3000);
    }

    /**
     * 通知服务器当前关注的车辆。sessionId 为 0 时使用保存的会话号。
     */
    public static boolean setFocusedCar(RequestSender connection, long sessionId, long carId, int version)
    {
        // handle lives outside the try so that a handle opened before a failure can still be
        // released at the end.
        int handle = 0;
        boolean ok;
        if (connection != null)
        {
            try
            {
                // A sessionId of 0 falls back to session_id from CarPlayModule.session; a missing
                // or unparsable value gives 0.
                if (sessionId == 0)
                {
                    sessionId = ValueParser.parseLong((String)CarPlayModule.session.get("session_id"), 0);
                }
                // RequestS0 opens a request handle whose number is the first response element;
                // RequestS1 below closes it.
                Result result = connection.send("RequestS0", 0, 0, null, 0, null);
                if (result != null && result.response != null)
                {
                    handle = (Integer)result.response.getAt(0);
                    // Handle 0 means nothing was opened, so the method returns false with nothing
                    // to release.
                    if (handle == 0)
                    {
                        return false;
                    }
                }
                String content = String.format("Target=\"Form.Postback::Logistics::CarTrack.SetFocusedCar\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"CarId\";Version=\"%d\";%c%d%c",
                    sessionId, version, (char)1, carId, (char)1);
                // Success means only that sendRequest returned a non-null reply; the reply content
                // is not inspected.
                ok = sendRequest(connection, handle, content, (char)1) != null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ok = false;
            }
        }
        else
        {
            ok = false;
        }
        // Runs on success and on failure alike, so an opened handle is closed even when
        // sendRequest threw.
        if (handle != 0 && connection != null)
        {
            connection.send("RequestS1", handle, 0, null, 0, null);
        }
        return ok;
    }

    /**
     * Replaces the view id that doWork puts into every later Form.SetViewValue key.
     */
    public void setMapViewId(String mapViewId)
    {
        synchronized (stateLock)
        {
            this.mapViewId = mapViewId;
        }
    }

    /**
     * 选择下一辆车，将地图中心移动到该车的位置。
     * @param pageId 地图的Page Id
     * @param refreshMap 是否将当前地图中心移动到选择后的位置
     */
    public void showNextCar(String pageId, boolean refreshMap)
    {
        // Holds lock for the whole step, so doWork cannot merge or reorder cars between choosing
        // an index and reading the car.
        synchronized (lock)
        {
            try
            {
                int carNum = cars.size();
                if (carNum > 0)
                {
                    // On entering mode 0 from another mode, the index is only clamped into range
                    // and the map shows the whole fleet at mainCenter and currentScale. Later
                    // presses advance to the next car.
                    if (lastMode != 0)
                    {
                        lastMode = 0;
                        if(carIndex < 0) carIndex = 0;
                        else if (carIndex >= carNum) carIndex = 0;
                        if (refreshMap)
                        {
                            // The position is left out when either center coordinate is 0, so only
                            // the scale changes.
                            String point = (mainCenter.x != 0 && mainCenter.y != 0 ?
                                String.format("<map position='%f,%f' angle='0'/>", mainCenter.x, mainCenter.y) : "");
                            String content = String.format("<?xml version='1.0'?><params>%s<scale range='-1,-1' current='%d'/></params>", point, currentScale);
                            NamedValue nvParams = new NamedValue(String.format("%s::#action#view.update.params#map",pageId), content);
                            connection.send("Form.SetViewValue", 0, 0, nvParams, 0, this.target);
                        }
                        // The nearby list is rebuilt around the car at carIndex even when the map
                        // is not moved.
                        recomputeNearby();
                    }
                    else
                    {
                        // Advances with wrap-around: with 3 cars and carIndex 2, the next press
                        // gives 3, which resets to 0.
                        carIndex++;
                        if(carIndex < 0) carIndex = 0;
                        else if (carIndex >= carNum) carIndex = 0;
                        TrackPoint t = (TrackPoint)cars.get(carIndex);
                        recomputeNearby();

                        if (refreshMap)
                        {
                            // Centers on the car at the fleet scale currentScale, writing the
                            // latitude field first and the longitude field second with six
                            // decimals.
                            String point = String.format("%.6f,%.6f", t.latitude, t.longitude);
                            String content = String.format("<?xml version='1.0'?><params><map position='%s' angle='0' /><scale range='-1,-1' current='%d'/></params>", point, currentScale);
                            NamedValue nvParams = new NamedValue(String.format("%s::#action#view.update.params#map",pageId), content);
                            connection.send("Form.SetViewValue", 0, 0, nvParams, 0, this.target);
                        }
                    }
                    // Sets dirty so the next doWork cycle redraws every car marker.
                    synchronized(stateLock) { dirty = true; }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void showNextNearby(String pageId, boolean refreshMap)
    {
        synchronized (lock)
        {
            try
            {
                int carNum = nearbyCars.size();

                // With an empty nearby list this delegates to showNextCar, which rebuilds the
                // list. carNum was read beforehand, so this call does nothing more and the next
                // press starts nearby mode.
                if (carNum == 0) showNextCar(pageId, refreshMap);

                if (carNum > 0)
                {
                    // The first press in mode 1 shows the nearby overview at nearbyCenter and
                    // nearbyScale without changing the selection. Later presses advance
                    // nearbyIndex with wrap-around.
                    if (lastMode != 1)
                    {
                        lastMode = 1;
                        if(nearbyIndex < 0) nearbyIndex = 0;
                        else if (nearbyIndex >= carNum) nearbyIndex = 0;
                        if (refreshMap)
                        {
                            String point = (nearbyCenter.x != 0 && nearbyCenter.y != 0 ?
                                String.format("<map position='%f,%f' angle='0'/>", nearbyCenter.x, nearbyCenter.y) : "");
                            String content = String.format("<?xml version='1.0'?><params>%s<scale range='-1,-1' current='%d'/></params>", point, nearbyScale);
                            NamedValue nvParams = new NamedValue(String.format("%s::#action#view.update.params#map",pageId), content);
                            connection.send("Form.SetViewValue", 0, 0, nvParams, 0, this.target);
                        }
                    }
                    else
                    {
                       	nearbyIndex++;
                        if(nearbyIndex < 0) nearbyIndex = 0;
                        else if (nearbyIndex >= carNum) nearbyIndex = 0;
                        TrackPoint t = (TrackPoint)nearbyCars.get(nearbyIndex);
                        // selectedCarId lets recomputeNearby find the same car again after the
                        // nearby list is rebuilt.
                        selectedCarId = t.carId;

                        if (refreshMap)
                        {
                            String point = String.format("%.6f,%.6f", t.latitude, t.longitude);
                            String content = String.format("<?xml version='1.0'?><params><map position='%s' angle='0' /><scale range='-1,-1' current='%d'/></params>", point, nearbyScale);
                            NamedValue nvParams = new NamedValue(String.format("%s::#action#view.update.params#map",pageId), content);
                            connection.send("Form.SetViewValue", 0, 0, nvParams, 0, this.target);
                        }
                    }
                    synchronized(stateLock) { dirty = true; }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void showPrevNearby(String pageId, boolean refreshMap)
    {
        synchronized (lock)
        {
            try
            {
                int carNum = nearbyCars.size();
                // An empty nearby list is filled through showNextCar without moving the map; this
                // method acts only on a later press.
                if (carNum == 0) showNextCar(pageId, false);

                if (carNum > 0)
                {
                    // This mode steps the index back, the opposite way to showNextNearby; it
                    // moves straight to a car on the first call and zooms to defaultScale.
                    if (lastMode != 2)
                    {
                        lastMode = 2;
                    }
                    else
                    {
                        nearbyIndex--;
                    }
                    // Backward wrap: with 4 nearby cars, index 0 becomes -1 and then 3. An index
                    // left too high by a shrunken list resets to 0.
                    if(nearbyIndex < 0) nearbyIndex = carNum - 1;
                    else if (nearbyIndex >= carNum) nearbyIndex = 0;
                    TrackPoint t = (TrackPoint)nearbyCars.get(nearbyIndex);
                    selectedCarId = t.carId;

                    if (refreshMap)
                    {
                        String point = String.format("%.6f,%.6f", t.latitude, t.longitude);
                        // Zooms to the single-car defaultScale rather than nearbyScale.
                        String content = String.format("<?xml version='1.0'?><params><map position='%s' angle='0' /><scale range='-1,-1' current='%d'/></params>", point, defaultScale);
                        NamedValue nvParams = new NamedValue(String.format("%s::#action#view.update.params#map",pageId), content);
                        connection.send("Form.SetViewValue", 0, 0, nvParams, 0, this.target);
                    }
                    synchronized(stateLock) { dirty = true; }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds nearbyCars around the car at carIndex, sets nearbyCenter and nearbyScale from their
     * bounding box, and restores nearbyIndex to selectedCarId if that car is still near. Callers
     * in this class hold lock when calling it.
     */
    protected void recomputeNearby()
    {
        int i;
        int carNum = cars.size();
        int nearbyCarNum = nearbyCars.size();

        // Cleared before the empty check, so an empty cars list leaves nearbyCars empty too.
        nearbyCars.clear();

        if (carNum == 0) return;
        // A car counts as nearby when GeoMath.distance from the current car is below 5, in that
        // function's units.
        int distance = 5;
        double lon1 = 0, lat1 = 0, lon2 = 0, lat2 = 0;

        // Clamps instead of wrapping, so an index past the end picks the last car.
        if (carIndex < 0) carIndex = 0;
        else if (carIndex >= carNum) carIndex = carNum - 1;
        TrackPoint t = (TrackPoint)cars.get(carIndex);
        // Both cars are passed as (latitude field, longitude field), the same order used
        // everywhere a position is sent.
        lon1 = t.latitude;
        lat1 = t.longitude;

        for (i = 0; i < carNum; i++)
        {
            TrackPoint t2 = (TrackPoint)cars.get(i);
            lon2 = t2.latitude;
            lat2 = t2.longitude;
            double d = GeoMath.distance(lon1, lat1, lon2, lat2);
            if(d < distance) nearbyCars.add(t2);
        }
        nearbyCarNum = nearbyCars.size();

        if (carNum > 0)
        {
            DoublePoint topLeft = new DoublePoint();
            DoublePoint bottomRight = new DoublePoint();
            boolean first = true;
            for (i = 0; i < nearbyCars.size(); i++)
            {
                t = (TrackPoint)nearbyCars.get(i);
                // Cars with a zero coordinate stay in the list but are left out of the bounding
                // box.
                if(t.latitude == 0 || t.longitude == 0) continue;
                if (first)
                {
                    topLeft.x = t.latitude;
                    topLeft.y = t.longitude;
                    bottomRight.x = t.latitude;
                    bottomRight.y = t.longitude;
                    first = false;
                }
                else
                {
                    // Once the first point has set both corners, a value below the minimum cannot
                    // also exceed the maximum, so else-if is enough.
                    if(t.latitude < topLeft.x)
                    {
                        topLeft.x = t.latitude;
                    }
                    else if(t.latitude > bottomRight.x)
                    {
                        bottomRight.x = t.latitude;
                    }
                    if (t.longitude < topLeft.y)
                    {
                        topLeft.y = t.longitude;
                    }
                    else if(t.longitude > bottomRight.y)
                    {
                        bottomRight.y = t.longitude;
                    }
                }
            }

            // nearbyCenter is the box midpoint; with a single usable car the box is one point and
            // the center is that car.
            nearbyCenter.x = (topLeft.x + bottomRight.x) / 2;
            nearbyCenter.y = (topLeft.y + bottomRight.y) / 2;

            // Spans become integers in units of 0.00001. A span of 0.03 by 0.02 gives 3000 and
            // 2000, and Map.GetBetterScale is asked for 3000 × 1.5 = 4500, which leaves margin
            // around the nearby cars.
            int distX = (int)Math.abs((bottomRight.x - topLeft.x) * 100000);
            int distY = (int)Math.abs((bottomRight.y - topLeft.y) * 100000);
            Result result = connection.send("Map.GetBetterScale", (int)(Math.max(distX, distY) * 1.5f), 0, null, 0, this.target);
            if (result != null && result.response != null)
            {
                nearbyScale = (Integer)result.response.get("Scale");
                // A returned scale below CarPlayModule.iconSize is raised to it; with no reply,
                // nearbyScale keeps its old value.
                if (nearbyScale < CarPlayModule.iconSize) nearbyScale = CarPlayModule.iconSize;
            }

            boolean found = false;
            // Keeps the previous selection if that car is still near; otherwise the first nearby
            // car is selected.
            if (selectedCarId != 0)
            {
                for (i = 0; i < nearbyCarNum; i++)
                {
                    t = (TrackPoint)nearbyCars.get(i);
                    if (t.carId == selectedCarId)
                    {
                        found = true;
                        nearbyIndex = i;
                        break;
                    }
                }
            }
            if (!found)
            {
                nearbyIndex = 0;
                selectedCarId = ((TrackPoint)nearbyCars.get(0)).carId;
            }

            // Final clamp of nearbyIndex into the rebuilt list.
            if (nearbyIndex < 0)
            {
                nearbyIndex = 0;
            }
            else if (nearbyIndex >= nearbyCarNum)
            {
                nearbyIndex = nearbyCarNum - 1;
            }
        }
    }

    /**
     * Makes doWork's wait loop end at its next check, which comes at least every intervalMs / 10 +
     * 1 ms.
     */
    public void wake()
    {
        synchronized (stateLock)
        {
            wakeRequested = true;
        }
    }

    /**
     * Forces the next cycle to redraw every car, not only those whose data changed.
     */
    public void markDirty()
    {
        synchronized (stateLock)
        {
            dirty = true;
        }
    }

    /**
     * Static setter under lock; doWork reads the value once at the top of each cycle.
     */
    public static void setPaused2(boolean value)
    {
        synchronized(lock)
        {
            paused2 = value;
        }
    }

    /**
     * The redraw pass reads richMode, so a change shows on markers as they are next redrawn.
     * markDirty makes that all of them on the next cycle.
     */
    public static void setRichMode(boolean rich)
    {
        synchronized(lock)
        {
            if(richMode != rich) richMode = rich;
        }
    }

    public static boolean isPaused2()
    {
        synchronized (lock) { return paused2; }
    }

    public static boolean isRichMode()
    {
        synchronized (lock) { return richMode; }
    }

    /**
     * Runs the polling loop until a stop or pause request. One request handle serves every
     * car-list query and is closed at the end.
     */
    @Override
    protected void doWork()
    {
        Result result;
        // The builders are sized once and reset with setLength(0) before each use, so a cycle does
        // not reallocate them.
        StringBuilder drawings = new StringBuilder(32*1024);
        StringBuilder tags = new StringBuilder(8*1024);
        StringBuilder html = new StringBuilder(16*1024);
        // Stays true until the first cycle with the map form on top has laid out the map. That
        // cycle centers the view and leaves dirty set for a full redraw next cycle.
        boolean relayout = true;
        // Car id used in the previous cycle, kept as the default when the form gives none.
        long mapCarId = 0;
        // Extra wait the server asks for through ExWaitMS, applied once after the current cycle.
        long delay = 0;
        // Coordinates of the requested car taken from the reply, used to jump to it on the first
        // layout.
        double lon0 = 0, lat0 = 0;

        int handle1 = 0;
        try
        {
            result = connection.send("RequestS0", 0, 0, null, 0, null);
            if (result != null && result.response != null)
            {
                handle1 = (Integer)result.response.getAt(0);
                // A zero handle logs an error and ends doWork without looping.
                if (handle1 == 0)
                {
                    Log.e(getClass().getSimpleName(), String.format("net creation error"));
                    return;
                }
            }
            // This local copy is read once per cycle, before stateLock, since it takes lock, which
            // the UI holds while it takes stateLock. It shadows the static field so that the whole
            // cycle sees one consistent value.
            boolean paused2 = false;
            boolean done = false;
            for (; connection != null && !done;)
            {
                paused2 = isPaused2();
                synchronized (stateLock)
                {
                    // idle is true only while the loop runs and paused2 is off; it is also cleared
                    // below whenever the map form is not on top.
                    done = (stopRequested || isPaused());
                    idle = (!done && !paused2);
                }
                if(done) break;

                String topFormId = null;
                String topFormPageId = null;
                // While paused2 is set the top form is not queried, so topFormId stays null and
                // the cycle only waits.
                if (!paused2)
                {
                    result = connection.send("Form.GetTopFormId", 0, 0, null, 0, null);
                    if (result != null && result.response != null)
                    {
                        topFormId = (String)result.response.get("TopFormId");
                        topFormPageId = (String)result.response.get("TopFormPageId");
                    }
                }

                // All map work happens only while form_car_map is the top form; the comparison
                // ignores case.
                if (topFormId != null && topFormId.equalsIgnoreCase("form_car_map"))
                {
                    synchronized(stateLock)
                    {
                        // Created once, under stateLock, at priority 4, with this updater passed
                        // in.
                        if (trackerThread == null)
                        {
                            trackerThread = new TrackQueryThread(this);
                            trackerThread.setPriority(4);
                            trackerThread.start();
                        }
                    }


                    // The form's CarId wins when it is non-empty and numeric. An empty value, a
                    // non-numeric value, a missing reply or a failed query falls back to last
                    // cycle's car id.
                    long carId = mapCarId;
                    // 检查是否在查看指定车辆的轨迹
                    result = connection.send("Form.GetFormValue", 0, 0, "CarId", 0, null);
                    if (result != null && result.response != null)
                    {
                        String carIdText = (String)result.response.get("CarId");
                        if (carIdText != null && carIdText.length() > 0)
                        {
                            carId = ValueParser.parseLong(carIdText, carId);
                        }
                        else
                        {
                            carId = mapCarId;
                        }
                    }
                    else
                    {
                        carId = mapCarId;
                    }

                    // 查询车辆列表
                    String content = String.format("Target=\"Form.Postback::Logistics::Car.QueryCarList\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"%s\";Version=\"%d\";%c",
                        sessionId, carId != 0 ? "CarIds" : "", this.flags, (char) 1);
                    if (carId != 0)
                    {
                        content += String.format("%d%c", carId, (char)1);
                    }
                    DataResult r2 = sendRequest(connection, handle1, content, (char)1);
                    // Only a string-table reply is merged. Otherwise cars keep their previous
                    // data, but the redraw pass below still runs.
                    if (r2 != null && r2.isStringTable())
                    {
                        ArrayList carData = new ArrayList(32);
                        // fieldNames and strings are parallel, so entry i is a name and its
                        // string. A reply may hold any number of car entries, one per vehicle,
                        // besides FocusedCarId and ExWaitMS.
                        for (int i = 0; i < r2.response.fieldNames.length; i++)
                        {
                            String name = r2.response.fieldNames[i];
                            String value = r2.response.strings.get(i);
                            if (name.equalsIgnoreCase("FocusedCarId"))
                            {
                                long focusedCarId = ValueParser.parseLong(value, 0);
                                synchronized(stateLock)
                                {
                                    // A change of the server's focused car sets dirty, so every
                                    // marker is redrawn and the trail style moves to the new car.
                                    if (this.focusedCarId != focusedCarId)
                                    {
                                        dirty = true;
                                        this.focusedCarId = focusedCarId;
                                    }
                                }
                            }
                            else if(name.equalsIgnoreCase("car"))
                            {
                                // Each car entry is a list of key and value items; an entry that
                                // does not parse is skipped.
                                NamedValue[] row = TextUtils.parseItems(value);
                                if(row == null) continue;

                                // Columns map by key, not by field name. Longitude fills latitude,
                                // Latitude fills longitude, ownerId fills timestamp and Speed
                                // fills heading. UTC fills position, Category tag, CarSeries text,
                                // Icon label and Plate title.
                                TrackPoint t = new TrackPoint(this);
                                for (int j = 0; j < row.length; j++)
                                {
                                    if (row[j].matchesKey("carId"))
                                    {
                                        t.carId = ValueParser.parseLong(row[j].value, 0);
                                    }
                                    else if(row[j].matchesKey("ownerId"))
                                    {
                                        t.timestamp = ValueParser.parseLong(row[j].value, 0);
                                    }
                                    else if (row[j].matchesKey("Category"))
                                    {
                                        t.tag = row[j].value;
                                    }
                                    else if (row[j].matchesKey("CarSeries"))
                                    {
                                        t.text = row[j].value;
                                    }
                                    else if (row[j].matchesKey("Icon"))
                                    {
                                        t.label = row[j].value;
                                    }
                                    else if (row[j].matchesKey("Plate"))
                                    {
                                        t.title = row[j].value;
                                    }
                                    else if (row[j].matchesKey("UTC"))
                                    {
                                        t.position = DateTime.fromString(row[j].value);
                                    }
                                    else if (row[j].matchesKey("Longitude"))
                                    {
                                        t.latitude = ValueParser.parseDouble(row[j].value, 0);
                                    }
                                    else if (row[j].matchesKey("Latitude"))
                                    {
                                        t.longitude = ValueParser.parseDouble(row[j].value, 0);
                                    }
                                    else if (row[j].matchesKey("Speed"))
                                    {
                                        t.heading = ValueParser.parseFloat(row[j].value, 0);
                                    }
                                }
                                // Rows without a nonzero carId are dropped. For the requested car,
                                // its coordinates are kept in lon0 and lat0.
                                if (t.carId != 0)
                                {
                                    carData.add(t);
                                    if (carId != 0)
                                    {
                                        if(carId == t.carId)
                                        {
                                            lon0 = t.latitude;
                                            lat0 = t.longitude;
                                        }
                                    }
                                }
                            }
                            else if (name.equalsIgnoreCase("ExWaitMS"))
                            {
                                long ms = ValueParser.parseLong(value, 0);
                                // Caps the server wait at 300000 ms. ExWaitMS 400000 gives a
                                // five-minute extra wait; a non-numeric value gives 0, which means
                                // no wait.
                                if(ms > 300 * 1000) ms = 300 * 1000;
                                delay = ms;
                            }
                        }
                        int i, j;

                        // 处理刚获取到的车数据
                        synchronized(lock)
                        {
                            // The builders first collect remove commands for cars missing from the
                            // reply. They are reset again for each car in the redraw pass.
                            tags.setLength(0);
                            drawings.setLength(0);
                            for (i = 0; i < cars.size(); i++)
                            {
                                TrackPoint t = (TrackPoint)cars.get(i);
                                boolean found = false;
                                // Matching is by carId with a nested scan. Each match is removed
                                // from carData, so whatever remains afterwards is a new car.
                                for (j = 0; j < carData.size(); j++)
                                {
                                    TrackPoint t2 = (TrackPoint)carData.get(j);
                                    if(t.carId != t2.carId)
                                    {
                                        continue;
                                    }
                                    // timeDelta is the gap in whole seconds between the new and
                                    // the stored report times.
                                    long timeDelta = (t2.position.toMillis() - t.position.toMillis()) / 1000;
                                    // distDelta is the larger of the two coordinate changes:
                                    // moving 0.00015 in one coordinate and 0 in the other gives
                                    // 0.00015.
                                    double distDelta = Math.max(Math.abs(t2.latitude - t.latitude), Math.abs(t2.longitude - t.longitude));
                                    // The stored object is updated in place, keeping its history
                                    // points, when the report is newer, moved more than 0.0001, or
                                    // changed tag or title. loaded then marks it for redraw.
                                    if (timeDelta > 0 || distDelta > 0.0001 || (t.tag != null && !t.tag.equalsIgnoreCase(t2.tag)) || (t.title != null && !t.title.equalsIgnoreCase(t2.title)))
                                    {
                                        t.position = t2.position;
                                        t.timestamp = t2.timestamp;
                                        t.tag = t2.tag;
                                        t.label = t2.label;
                                        t.title = t2.title;
                                        t.position = t2.position;
                                        t.latitude = t2.latitude;
                                        t.longitude = t2.longitude;
                                        t.heading = t2.heading;
                                        t.loaded = true;
                                    }

                                    // A gap over 1800 seconds or a jump above 0.02 clears
                                    // requested. No history point is appended while requested
                                    // stays false.
                                    if (timeDelta > 1800 || distDelta > 0.02)
                                    {
                                        t.requested = false;
                                    }

                                    // For a car with requested set, each matching reply appends
                                    // its current position as a history point, newest first at
                                    // index 0.
                                    if (t.requested)
                                    {
                                        HistoryPoint t3 = new HistoryPoint();
                                        t3.key = t.position;
                                        // The history point stores the latitude field in longitude
                                        // and the longitude field in latitude. The trail writes
                                        // them back as longitude then latitude, which gives the
                                        // same order as car positions.
                                        t3.longitude = t.latitude;
                                        t3.latitude = t.longitude;
                                        // The label shows the report time and the heading field,
                                        // which holds the Speed column, as km/h.
                                        t3.name = String.format("时间: %s\n速度: %d km/h", t.position.formatDateTime(), (int)t.heading);
                                        t.points.add(0, t3);
                                    }

                                    found = true;
                                    carData.remove(j);
                                    break;
                                }
                                if (!found)
                                {
                                    // Cars absent from the reply are removed, and i steps back so
                                    // the next car, now at index i, is not skipped. When the
                                    // request named a single car, this removes every other car.
                                    cars.remove(i);
                                    i--;
                                    drawings.append(String.format("<drawing id='%d' type='' merge='remove'/>", t.carId));
                                    tags.append(String.format("<tag id='%d' type='' merge='remove'/>", t.carId));
                                    synchronized(stateLock) { dirty = true; }
                                }
                            }
                            // Remove commands for every vanished car go out as one view update.
                            if (tags.length() > 0 || drawings.length() > 0)
                            {
                                String content2 = String.format("<?xml version='1.0'?><params><tags>%s</tags><drawings>%s</drawings></params>",
                                    tags.toString(), drawings.toString());
                                NamedValue nv = new NamedValue(String.format("%s::#action#view.update.params#map", mapViewId), content2);
                                connection.send("Form.SetViewValue", 0, 0, nv, 0, target);
                            }

                            // 合并完成后添加到总车列表
                            for (i = 0; i < carData.size(); i++)
                            {
                                // New cars are marked loaded so they are drawn this cycle, and
                                // they start with requested false.
                                TrackPoint t = (TrackPoint)carData.get(i);
                                t.loaded = true;
                                t.requested = false;
                                cars.add(t);
                            }
                        }
                    }

                    // 计算显示范围，生成地图标记和页面内容
                    synchronized(lock)
                    {
                        int i, j;
                        // Pen and icon sizes follow the medium text size. A value of 20 gives pens
                        // 8 and 4 and an icon width of 40; a value of 10 gives 4 (raised to 6), 2
                        // and 20.
                        float dpi = UiStyle.textSizeFor(TextSize.MEDIUM);
                        final int defPenSize = (int)(dpi / 2.5);
                        final int bigPenSize = (defPenSize < 6) ? 6 : defPenSize;
                        final int smallPenSize = bigPenSize - 4;
                        int imageWidth = (int)(2.0f * dpi);
                        DoublePoint topLeft = new DoublePoint();
                        DoublePoint bottomRight = new DoublePoint();
                        boolean first = true;
                        boolean forced = false;
                        // dirty is sampled once, so the whole pass redraws either every car or
                        // only the changed ones.
                        synchronized(stateLock) { forced = dirty; }

                        html.setLength(0);
                        // Moves the requested car to the end of the list, by appending the same
                        // object and then removing it at its old index, so it is processed last.
                        if (carId != 0)
                        {
                            for (i = 0; i < cars.size(); i++)
                            {
                                TrackPoint t = (TrackPoint)cars.get(i);
                                if (t.carId == carId)
                                {
                                    cars.add(t);
                                    cars.remove(i);
                                    break;
                                }
                            }
                        }
                        for (i = 0; i < cars.size(); i++)
                        {
                            TrackPoint t = (TrackPoint)cars.get(i);
                            // Cars with a zero coordinate are neither counted in the bounding box
                            // nor drawn.
                            if(t.latitude == 0 || t.longitude == 0) continue;

                            if (first)
                            {
                                topLeft.x = t.latitude;
                                topLeft.y = t.longitude;
                                bottomRight.x = t.latitude;
                                bottomRight.y = t.longitude;
                                first = false;
                            }
                            else
                            {
                                if (t.latitude < topLeft.x)
                                {
                                    topLeft.x = t.latitude;
                                }
                                else if(t.latitude > bottomRight.x)
                                {
                                    bottomRight.x = t.latitude;
                                }
                                if (t.longitude < topLeft.y)
                                {
                                    topLeft.y = t.longitude;
                                }
                                else if(t.longitude > bottomRight.y)
                                {
                                    bottomRight.y = t.longitude;
                                }
                            }

                            // A car is resent only when its data changed or a full redraw is
                            // forced; loaded is cleared once its update has been sent.
                            if (t.loaded || forced)
                            {
                                tags.setLength(0);
                                drawings.setLength(0);
                                boolean focused = (t.carId == focusedCarId);

                                // Each update first removes the car's old drawing and tag with
                                // merge='remove', then adds the new ones under the same id.
                                drawings.append(String.format("<drawing id='%d' type='' merge='remove'/>", t.carId));
                                tags.append(String.format("<tag id='%d' type='' merge='remove'/>", t.carId));

                                String position = null;
                                // Only the focused car gets the double-dash trail with dots, and
                                // the map pans to it only when its data changed.
                                if (focused)
                                {
                                    if (t.loaded)
                                    {
                                        position = String.format("<map position='%f,%f'/>", t.latitude, t.longitude);
                                    }
                                    int pointNum = t.points.size();
                                    if(pointNum > 0)
                                    {
                                        // The trail is one polyline through all history points
                                        // from newest to oldest, drawn with the big and small pen
                                        // sizes.
                                        drawings.append(String.format("<drawing id='%d' type='line' merge='add' mode='doubleDash' color='0x81FF00F0,0xD1000000' size='%d,%d' effect='10,10' level='1,2,3'>",
                                            t.carId, bigPenSize, smallPenSize));
                                        for (j = 0; j < pointNum; j++)
                                        {
                                            HistoryPoint tp = (HistoryPoint)t.points.get(j);
                                            if(j > 0) drawings.append(',');
                                            drawings.append(String.format("%f,%f", tp.longitude, tp.latitude));
                                        }
                                        drawings.append("</drawing>");

                                        // 标出过去的轨迹点
                                        for (j = pointNum - 1; j > 0; j--)
                                        {
                                            // The loop stops before index 0, so every history
                                            // point except the newest gets a dot.
                                            HistoryPoint tp = (HistoryPoint)t.points.get(j);
                                            drawings.append(String.format("<drawing id='%d' type='dot' merge='add' color='0xFFFFA000,0xA0000000' size='6,1' level='1'>%f,%f</drawing>",
                                                t.carId, tp.longitude, tp.latitude));
                                        }
                                    }
                                }
                                else
                                {
                                    int pointNum = t.points.size();
                                    if(pointNum > 0)
                                    {
                                        // 画历史轨迹
                                        int gridSize = 5;
                                        // Seeding Random with carId gives each car the same trail
                                        // color on every cycle.
                                        Random r = new Random(t.carId);
                                        int pointSize = smallPenSize + 2;
                                        int R = r.nextInt(150) + 10, G = r.nextInt(150) + 10, B = r.nextInt(150) + 10;
                                        // Each channel falls in 10 to 159 and alpha is 0xA8; draws
                                        // of 32, 64 and 96 give 0xA8204060.
                                        int color = 0xA8000000 | R << 16 | G << 8 | B;
                                        // Dashes are five small pens long with one small pen of
                                        // gap, and the line is two wider than the small pen. With
                                        // a small pen of 4 that gives 20, 4 and width 6.
                                        drawings.append(String.format("<drawing id='%d' type='line' merge='add' mode='Dash' effect='%d,%d' color='0x%08X' size='%d' level='1,2,3'>",
                                            t.carId, smallPenSize * gridSize, smallPenSize, color, pointSize));
                                        for (j = 0; j < pointNum; j++)
                                        {
                                            HistoryPoint tp = (HistoryPoint)t.points.get(j);
                                            if(j > 0) drawings.append(',');
                                            drawings.append(String.format("%f,%f", tp.longitude, tp.latitude));
                                        }
                                        drawings.append("</drawing>");
                                    }
                                }

                                if(!richMode)
                                {
                                    // The icon follows the tag: 货车 gives the truck icon, 电动车 the
                                    // moto icon, anything else the car icon.
                                    String iconRes = t.tag.equalsIgnoreCase("货车") ?
                                        "res:icon_truck" : (t.tag.equalsIgnoreCase("电动车") ?
                                        "res:icon_moto" : "res:icon_car");
                                    double bearing = 0;
                                    // The heading runs from the second-newest history point to the
                                    // current position; with fewer than two points, bearing stays
                                    // 0.
                                    if (t.points.size() >= 2)
                                    {
                                        HistoryPoint tp = (HistoryPoint)t.points.get(1);
                                        DoublePoint t1 = new DoublePoint(tp.longitude, tp.latitude);
                                        DoublePoint t2 = new DoublePoint(t.latitude, t.longitude);
                                        bearing = GeoMath.bearing(t1, t2);
                                    }
                                    // The icon angle is 270 minus the bearing: bearing 30 gives
                                    // 240, and bearing 0 gives 270.
                                    double angle = 90 - bearing + 180;
                                    drawings.append(String.format("<drawing id='%d' type='icon' merge='add' icon='%s,BOX,0xE0,%d,%d,%.1f' level='1,2,3'>%.6f,%.6f</drawing>",
                                        t.carId, iconRes, imageWidth, imageWidth, angle, t.latitude, t.longitude));
                                }

                                // Rich mode adds two typed pages per car: a label page, and a
                                // picture page whose click opens form_ecm_car_tag with the car id.
                                // Pages are joined by [!page!].
                                if(richMode)
                                {
                                    if (html.length() > 0) html.append("[!page!]");
                                    html.append(String.format("type='KEYWORDS';PageType='Location';PageId='Car';Value='%s';[!entity!]", String.format("%f,%f", t.latitude, t.longitude)));
                                    html.append("type='Rect';id='LocRc1';layout='LEFT_TOP';width='UNIT,3.5';height='UNIT,1.2';Colors='0xD03030A0,0xC0F0F0F0';Sizes='2,4';[!entity!]");
                                    html.append(String.format("type='Text';layout='CENTER_MIDDLE:LocRc1';Colors='0xE0F0F0F0,0';Sizes='SMALL,0,0';Text='%s';[!entity!]", t.title));

                                    if (html.length() > 0) html.append("[!page!]");
                                    html.append(String.format("type='KEYWORDS';PageType='Location';PageId='Car';Value='%s';[!entity!]", String.format("%f,%f", t.latitude, t.longitude)));
                                    html.append("type='Rect';id='LocRc';layout='LEFT_TOP';width='UNIT,3';height='UNIT,6';[!entity!]");

                                    html.append(String.format("type='Picture';id='icon';layout='CENTER_TOP:LocRc';width='UNIT,3';height='UNIT,3';picture='res:icon_location,STRETCH,0xE0,0,,,0,0';OnClicked='[!action!][!action!]Form.Popup[!action!]form_ecm_car_tag[!action!]CarId[!attr!]%d[!item!]ShowMapTag[!attr!]false[!action!][!action!]';ShowPressed='true';enbaled='true';[!entity!]", t.carId));
                                    // The Icon column serves as the picture source when present;
                                    // otherwise a built-in sign picture is used.
                                    String source = t.label != null && t.label.length() > 0 ? t.label : "res:icon_car_sign";
                                    html.append(String.format("type='Picture';layout='CENTER_TOP:icon';width='UNIT,1.6';height='UNIT,1.6';OffsetY='UNIT,0.2';picture='%s,STRETCH,0xE0,0,,,0,0';[!entity!]", source));
                                }
                                else
                                {
                                    // Plain mode adds one label page per car; its icon is the
                                    // rotated drawing added above.
                                    if (html.length() > 0) html.append("[!page!]");
                                    html.append(String.format("type='KEYWORDS';PageType='Location';PageId='Car';Value='%s';[!entity!]", String.format("%f,%f", t.latitude, t.longitude)));
                                    html.append("type='Rect';id='LocRc0';layout='LEFT_TOP';width='UNIT,3.5';height='UNIT,4';[!entity!]");
                                    html.append("type='Rect';id='LocRc1';layout='LEFT_TOP:LocRc0';width='UNIT,3.5';height='UNIT,1';Colors='0xD03030A0,0xC0F0F0F0';Sizes='2,4';[!entity!]");
                                    html.append(String.format("type='Text';layout='CENTER_MIDDLE:LocRc1';Colors='0xE0F0F0F0,0';Sizes='SMALL,0,0';Text='%s';[!entity!]", t.title));
                                }
                                // One view update per car carries its optional pan, its drawings
                                // and its tags.
                                String content2 = String.format("<?xml version='1.0'?><params>%s<drawings>%s</drawings><tags>%s</tags></params>",
                                    position != null ? position : "", drawings.toString(), tags.toString());
                                NamedValue nv = new NamedValue(String.format("%s::#action#view.update.params#map", mapViewId), content2);
                                connection.send("Form.SetViewValue", 0, 0, nv, 0, target);
                                t.loaded = false;
                            }
                        }

                        // 设置按钮的显示状态
                        if (cars.size() == 0)
                        {
                            // Hides or shows the five navigation buttons only when the list
                            // changes between empty and non-empty.
                            if (buttonsVisible)
                            {
                                String content2 = String.format("<?xml version='1.0'?><params><buttons><button id='1000' hide='true'></button><button id='1001' hide='true'></button><button id='1002' hide='true'></button><button id='1012' hide='true'></button><button id='1013' hide='true'></button></buttons></params>");
                                NamedValue nv = new NamedValue(String.format("%s::#action#view.update.params#map", mapViewId), content2);
                                connection.send("Form.SetViewValue", 0, 0, nv, 0, target);
                                buttonsVisible = false;
                            }
                        }
                        else
                        {
                            if (!buttonsVisible)
                            {
                                String content2 = String.format("<?xml version='1.0'?><params><buttons><button id='1000' show='true'></button><button id='1001' show='true'></button><button id='1002' show='true'></button><button id='1012' show='true'></button><button id='1013' show='true'></button></buttons></params>");
                                NamedValue nv = new NamedValue(String.format("%s::#action#view.update.params#map", mapViewId), content2);
                                connection.send("Form.SetViewValue", 0, 0, nv, 0, target);
                                buttonsVisible = true;
                            }
                        }

                        // 更新UI的HTML内容
                        if (html.length() == 0 && cars.size() == 0) html.append("type='KEYWORDS';PageType='Location';PageId='Car';[!entity!]");
                        // With no cars, one bare keywords page is still sent. With cars, pages are
                        // sent only when at least one car was redrawn this pass.
                        if (html.length() > 0)
                        {
                            NamedValue nvText = new NamedValue(String.format("%s::#action#view.set.page#typed", mapViewId), html.toString());
                            connection.send("Form.SetViewValue", 0, 0, nvText, 0, target);
                        }

                        // 有车时计算中心点和最佳放大比例
                        if(cars.size() > 0)
                        {
                            // The fleet center is the bounding-box midpoint. The scale request
                            // uses the larger span with only a 1% margin, so a 3000 by 2000 span
                            // asks for 3030.
                            mainCenter.x = (topLeft.x + bottomRight.x) / 2;
                            mainCenter.y = (topLeft.y + bottomRight.y) / 2;
                            int distX = (int)Math.abs((bottomRight.x - topLeft.x) * 100000);
                            int distY = (int)Math.abs((bottomRight.y - topLeft.y) * 100000);

                            // 获取最佳放大比例
                            Result result2 = connection.send("Map.GetBetterScale", (int)(Math.max(distX, distY) * 1.01f), 0, null, 0, target);
                            if(result2 != null && result2.response != null)
                            {
                                currentScale = (Integer)result2.response.get("Scale");
                                // Replies below CarPlayModule.maxItems are raised to it; with no
                                // reply, the old scale is kept.
                                if(currentScale < CarPlayModule.maxItems) currentScale = CarPlayModule.maxItems;
                            }
                            if(relayout)
                            {
                                // On the first layout this picks a view through the same path as a
                                // nearby button press. showNextNearby retakes lock, which Java
                                // allows because monitors are reentrant.
                                showNextNearby(mapViewId, true);
                                // 第一次显示时，如果有指定车辆，直接跳到该车。
                                if (carId != 0 && lon0 != 0 && lat0 != 0)
                                {
                                    // When the form named a car with known coordinates, the map
                                    // then jumps to it at defaultScale, replacing the view just
                                    // chosen.
                                    String point = String.format("%.6f,%.6f", lon0, lat0);
                                    String content2 = String.format("<?xml version='1.0'?><params><map position='%s' angle='0' /><scale range='-1,-1' current='%d'/></params>", point, defaultScale);
                                    NamedValue nvParams = new NamedValue(String.format("%s::#action#view.update.params#map",mapViewId), content2);
                                    connection.send("Form.SetViewValue", 0, 0, nvParams, 300, this.target);
                                }
                            }

                        }
                        else
                        {
                            // With no cars the nearby list is emptied, so nearby presses fall
                            // through to showNextCar, which does nothing on an empty list.
                            nearbyCars.clear();
                        }
                        synchronized(stateLock)
                        {
                            // The layout cycle leaves dirty set so the next cycle redraws every
                            // car; any other cycle clears dirty after this pass.
                            if (relayout)
                            {
                                dirty = true;
                                relayout = false;
                            }
                            else
                            {
                                dirty = false;
                            }
                        }
                    }
                    // Remembered as the default car id for the next cycle.
                    mapCarId = carId;
                }
                else
                {
                    // With another form on top, or while paused2, idle is cleared and only the
                    // wait below runs.
                    synchronized(stateLock) { idle = false; }
                }

                if (delay > 0)
                {
                    // The server-requested wait is a plain sleep that stop and wake requests do
                    // not shorten, and it is used once.
                    Thread.sleep(delay);
                    delay = 0;
                }

                // 等待到下一个调度时间
                long start = System.currentTimeMillis();
                // Waits one intervalMs in naps of intervalMs / 10 + 1 ms, checking stop, pause and
                // wake between naps; with 3000 ms each nap is 301 ms.
                while (System.currentTimeMillis() - start < intervalMs)
                {
                    synchronized (stateLock)
                    {
                        done = (stopRequested || isPaused());
                        // A wake request is consumed here, so one wake shortens exactly one wait.
                        if (wakeRequested)
                        {
                            wakeRequested = false;
                            break;
                        }
                    }

                    if (done)
                    {
                        break;
                    }

                    // 分段休眠，期间检查唤醒和停止请求
                    Thread.sleep(intervalMs / 10 + 1);
                }
            }
            // Closes the handle that served every query once the loop exits.
            if (handle1 != 0)
            {
                connection.send("RequestS1", handle1, 0, null, 0, null);
            }
        }
        catch (Exception e)
        {
            // Any exception, including an interrupted sleep, ends doWork after the stack trace is
            // printed.
            e.printStackTrace();
        }
    }
}

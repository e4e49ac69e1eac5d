package app.carmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.car.CarPlayModule;
import app.car.FakeSender;
import app.car.PollingThread;
import common.apkinfo.NamedHandler;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarTrackTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        new CarPlayModule(null, null, 3, "m", "", "pkg");
        PollingThread.setPaused(false);
    }

    static void run(NamedHandler h, String value, String attrs, FakeSender s) {
        h.handler.create(h.name, value, attrs, 0, '\1', null, s, null);
    }

    @Test
    public void playbackDrawsTheTrackMovesTheCarAndStops() throws Exception {
        File track = dir.newFile("t.trk");
        Files.write(track.toPath(), ("Points=\"2026-01-01 10:00:00,0,0,116.40,39.90;"
                + "2026-01-01 10:01:00,0,0,116.41,39.90;2026-01-01 10:02:00,0,0,116.41,39.91\";").getBytes("GBK"));
        FakeSender s = new FakeSender();
        run(CarTrackCommands.playStart, "0",
                "MapViewId=\"form_track::MapView\";PlayCtrlId=\"PlayBtn\";TrackFilePath=\"" + track + "\";", s);
        TrackPlayer player = (TrackPlayer) CarPlayModule.context.get("CarTrackPlayThread");

        String route = s.await("Form.SetViewValue", "form_track::MapView::#action#view.update.params#map");
        assertTrue(route.contains("<drawing id='1' type='line'"));
        assertTrue(route.contains("116.410000, 39.910000"));

        run(CarTrackCommands.playToggle, "", "", s);
        s.await("Action.Do", "PlayBtn[!attr!]res:icon_pause");
        s.await("Form.SetViewValue", "<drawing id='11' type='icon'");

        run(CarTrackCommands.playStop, "", "", s);
        player.join(5000);
        assertFalse(player.isAlive());
        assertEquals(null, CarPlayModule.context.get("CarTrackPlayThread"));
    }

    @Test
    public void speedStepsAreKeptWithinTheirBounds() {
        TrackPlayer player = new TrackPlayer(new FakeSender(), null, "Logistics", "CarTrack.GetTrack", 3);
        CarPlayModule.context.put("CarTrackPlayThread", player);
        FakeSender s = new FakeSender();
        run(CarTrackCommands.playSpeed, "increase", "", s);
        assertEquals(550, player.interval);
        for (int i = 0; i < 40; i++) {
            run(CarTrackCommands.playSpeed, "Increase", "", s);
        }
        assertEquals(2000, player.interval);
        for (int i = 0; i < 40; i++) {
            run(CarTrackCommands.playSpeed, "decrease", "", s);
        }
        assertEquals(50, player.interval);
    }

    @Test
    public void traceMonitorShowsTheCarsOfTheListOnTheMapUntilStopped() throws Exception {
        FakeSender s = new FakeSender()
                .answer("Form.GetTopFormId", "TopFormId", "form_car_map", "TopFormPageId", "Map")
                .answer("Map.GetBetterScale", "Scale", 10);
        StringBuilder requests = new StringBuilder();
        s.server = request -> {
            synchronized (requests) {
                requests.append(request).append('\n');
            }
            if (request.contains("Logistics::Car.QueryCarList")) {
                return FakeSender.table("FocusedCarId,car", "7", "carId[!attr!]7[!item!]Plate[!attr!]A123"
                        + "[!item!]Category[!attr!]truck[!item!]UTC[!attr!]2026-01-01 10:00:00"
                        + "[!item!]Longitude[!attr!]116.4[!item!]Latitude[!attr!]39.9[!item!]Speed[!attr!]30");
            }
            if (request.contains("CarTrack.QueryCarActivePoints")) {
                return FakeSender.table("points", "2026-01-01 09:59:00,116.39,39.89,20;2026-01-01 10:00:00,116.4,39.9,30");
            }
            return null;
        };
        run(CarTrackCommands.traceStart, "form_car_map::MapView", "", s);
        CarMapUpdater monitor = (CarMapUpdater) CarPlayModule.context.get("CarTrackMonitor");

        String page = s.await("Form.SetViewValue", "form_car_map::MapView::#action#view.set.page#typed");
        assertTrue(page, page.contains("PageId='Car'") && page.contains("116.400000,39.900000"));
        long end = System.currentTimeMillis() + 10000;
        while (!requests.toString().contains("FieldNames=\"CarId\"") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(requests.toString(), requests.toString().contains("CarTrack.QueryCarActivePoints"));

        run(CarTrackCommands.traceStop, "form_car_map::MapView", "", s);
        monitor.join(8000);
        assertFalse(monitor.isAlive());
    }
}

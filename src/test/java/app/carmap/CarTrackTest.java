/*
 * Drives the car-track speed command and the car-map updater through their handlers with fake
 * senders, under Robolectric. One test steps the player's interval through the speed command and
 * checks its bounds. The other holds the updater's lock while the updater starts, so that a
 * deadlock between the two threads would fail the test.
 */
package app.carmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.car.CarPlayModule;
import app.car.FakeSender;
import app.car.PollingThread;
import common.apkinfo.NamedHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarTrackTest {
    /**
     * The CarPlayModule instance is not kept, so it is built only for what its construction sets
     * up. Unpausing polling keeps a paused state left by another test out of these tests.
     */
    @Before
    public void setUp() {
        new CarPlayModule(null, null, 3, "m", "", "pkg");
        PollingThread.setPaused(false);
    }

    static void run(NamedHandler h, String value, String attrs, FakeSender s) {
        h.handler.create(h.name, value, attrs, 0, '\1', null, s, null);
    }

    @Test
    public void speedStepsAreKeptWithinTheirBounds() {
        TrackPlayer player = new TrackPlayer(new FakeSender(), null, "Logistics", "CarTrack.GetTrack", 3);
        // The speed command looks up the player it changes under the "CarTrackPlayThread" key, so
        // the player must be registered before the command runs.
        CarPlayModule.context.put("CarTrackPlayThread", player);
        FakeSender s = new FakeSender();
        run(CarTrackCommands.playSpeed, "increase", "", s);
        assertEquals(550, player.interval);
        // Forty increases are more than enough to reach the top, so the loop checks that the
        // interval stops at 2000 rather than climbing. It also expects the capitalised "Increase"
        // to count as an increase.
        for (int i = 0; i < 40; i++) {
            run(CarTrackCommands.playSpeed, "Increase", "", s);
        }
        assertEquals(2000, player.interval);
        // Forty decreases likewise cross the whole range, down to the floor of 50.
        for (int i = 0; i < 40; i++) {
            run(CarTrackCommands.playSpeed, "decrease", "", s);
        }
        assertEquals(50, player.interval);
    }

    @Test(timeout = 20000)
    public void aCarPickedAsThePollingCycleStartsBlocksNeitherThread() throws Exception {
        CarMapUpdater updater = new CarMapUpdater(new FakeSender().answer("RequestS0", "net", 1), null, "Logistics", "", 3);
        Thread ui = new Thread(() -> {
            // as showNextCar does: lock, then stateLock
            synchronized (CarMapUpdater.lock) {
                updater.start();
                // The sleep gives the updater time to begin its polling cycle while this thread
                // still holds lock, so markDirty then meets a running cycle.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                updater.markDirty();
            }
        });
        ui.start();
        // join with a time limit returns even if the threads deadlock; a thread still alive after
        // five seconds fails the test instead of hanging it.
        ui.join(5000);
        assertFalse(ui.isAlive());
        // Stopping and joining the updater keeps its thread from outliving the test.
        updater.requestStop();
        updater.join();
    }
}

package app.telrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.car.CarPlayModule;
import app.car.FakeSender;
import app.car.PollingThread;
import common.apkinfo.ActionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarStatusTest {
    @Test
    public void monitorFillsTheCarMonitorFormFromTheWebServiceReplies() throws Exception {
        new CarPlayModule(null, null, 3, "m", "", "pkg");
        PollingThread.setPaused(false);
        FakeSender s = new FakeSender()
                .answer("Form.GetTopFormId", "TopFormId", "form_car_monitor", "TopFormPageId", "MarkChart")
                .answer("Form.GetViewValue", "form_car_monitor::TitleView::CarId", "");
        s.server = request -> {
            if (!request.contains("Target=\"WebService.Handle\"") || !request.contains("Logistics")) {
                return null;
            }
            if (request.contains("Car.QueryCarCollecion")) {
                return FakeSender.table("Cars", "7|A123,8|B456");
            }
            if (request.contains("CarStatus.QueryMonitorUI")) {
                return "Error=\"0\";DataFormat=\"StringTable\";FieldNames=\"Target,form_car_monitor::MonitorView::Title\";"
                        + "Action=\"[!action!][!action!]Form.Invalidate[!action!]ui[!action!][!action!][!action!]\";\0x\0Car 7\0";
            }
            if (request.contains("CarStatus.QueryMark") && request.contains("CarId[!attr!]7")) {
                return FakeSender.table("form_car_monitor::MonitorView::Mark", "88");
            }
            return null;
        };
        CarStatusCommands.startCarStatusCommand.handler.create("", "", "", 0, '\1', null, s, null);
        TelroVelTask monitor = (TelroVelTask) CarPlayModule.context.get("CarStatusMonitor");

        s.await("Form.SetViewValue", "form_car_monitor::TitleView::CarId#Items=,A123,7;,B456,8");
        s.await("Form.SetViewValue", "form_car_monitor::TitleView::CarId#Value=7");
        s.await("Form.SetViewValue", "form_car_monitor::MonitorView::Title=Car 7");
        s.await("Form.SetViewValue", "form_car_monitor::MonitorView::Mark=88");
        assertEquals("ui", ((ActionItem) s.data("Action.Do").get(0)).value);

        // Stop only slows the polling down; the thread keeps running.
        CarStatusCommands.stopCarStatusCommand.handler.create("", "", "", 0, '\1', null, s, null);
        assertEquals(60000, monitor.intervalMs);
        assertTrue(monitor.isAlive());
        monitor.requestStop();
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }
}

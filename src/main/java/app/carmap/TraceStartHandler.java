/*
 * Starts live car tracing: any running CarMapUpdater is asked to stop, and a new one is built for
 * the map view named by the command text. The new monitor is started at priority 4 and stored
 * under "CarTrackMonitor" for the other trace and click handlers.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class TraceStartHandler implements HandlerFactory{
	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		CarMapUpdater monitor = (CarMapUpdater)CarPlayModule.context.get("CarTrackMonitor");
		if(monitor != null){
			if(!monitor.isStopRequested()){
				monitor.requestStop();
				// This clears CarTrackMonitor; the key is
				// replaced at the end anyway.
				CarPlayModule.context.put("CarTrackMonitor", null);
			}
		}
		// A fresh monitor is built every time, even when the old one was already stopping.
		monitor = new CarMapUpdater(sender, actor, "Logistics", "Car.TraceMonitor", CarPlayModule.mode);
		monitor.setMapViewId(cmdText);
		// Priority 4 is one below Thread.NORM_PRIORITY (5). It is set before start(), as the
		// thread begins running at that point.
		monitor.setPriority(4);
		monitor.start();
		
		CarPlayModule.context.put("CarTrackMonitor", monitor);
		
		ret.type = ErrorCode.OK;
		return ret;
	}
}

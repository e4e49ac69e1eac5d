/*
 * Stops live car tracing by asking the monitor under "CarTrackMonitor" to stop and clearing that
 * key.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class TraceStopHandler implements HandlerFactory{
	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		CarMapUpdater monitor = (CarMapUpdater)CarPlayModule.context.get("CarTrackMonitor");
		if(monitor != null){
			// The key is cleared only here, when a stop is issued; a monitor already stopping
			// remains stored.
			if(!monitor.isStopRequested()){
				monitor.requestStop();
				CarPlayModule.context.put("CarTrackMonitor", null);
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	}
}

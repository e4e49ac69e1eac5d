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
		// Always returns OK; stopping an absent or already stopped monitor is a no-op.
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		CarMapUpdater monitor = (CarMapUpdater)CarPlayModule.ServiceRegistry.get("CarTrackMonitor");
		if(monitor != null){
			if(!monitor.isStopped()){
				monitor.shutdown();
				// Clears the registry entry so click and trace commands ignore the stopped
				// monitor.
				CarPlayModule.ServiceRegistry.put("CarTrackMonitor", null);
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	}
}

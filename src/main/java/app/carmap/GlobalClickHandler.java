/*
 * Handles a global click by telling the running trace monitor, found under "CarTrackMonitor" in
 * CarPlayModule.context, to show the next car, with the command text as argument.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class GlobalClickHandler implements HandlerFactory{	

	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		CarMapUpdater monitor = (CarMapUpdater)CarPlayModule.context.get("CarTrackMonitor");
		if(monitor != null){
			// A missing or stopping monitor is left alone, and the status is still OK, so callers
			// cannot tell whether anything happened.
			if(!monitor.isStopRequested()){
				monitor.showNextCar(cmdText, true);
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	} 
}

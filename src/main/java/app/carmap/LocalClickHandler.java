/*
 * Handles a local click by telling the running trace monitor, found under "CarTrackMonitor", to
 * show the next nearby car, with the command text as argument.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class LocalClickHandler implements HandlerFactory{
	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		CarMapUpdater monitor = (CarMapUpdater)CarPlayModule.context.get("CarTrackMonitor");
		if(monitor != null){
			// Nothing is done when there is no monitor or it is stopping, yet OK is returned
			// either way.
			if(!monitor.isStopRequested()){
				monitor.showNextNearby(cmdText, true);
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	}
}

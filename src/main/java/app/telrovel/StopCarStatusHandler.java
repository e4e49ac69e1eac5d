/*
 * Slows the registered car status task rather than ending it.
 */
package app.telrovel;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class StopCarStatusHandler implements HandlerFactory {
	// 调用目标
	@Override
	public Status create(String tag, String value, String param, 
        int flags, char sessionId, DelayedHandler delayedHandler, 
        RequestSender req, Object requestObject) {
		Status xStatus = new Status(ErrorCode.UNKNOWN);
        do {
        	TelroVelTask monitor = (TelroVelTask)
        		CarPlayModule.context.get("CarStatusMonitor");
			if (monitor != null && !monitor.isStopRequested()) {
				// The interval goes to 60000 ms and the task stays registered, so a later Start
				// finds it alive and sets the interval back to 2000 ms.
				monitor.setIntervalMs(60000);
			}
			
			xStatus.type = ErrorCode.OK;
        } while (false);
        return xStatus;
	}

}

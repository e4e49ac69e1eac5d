/*
 * Starts the car status task if no live one is registered, or reuses the running one. Either way
 * it sets the polling interval to 2000 ms.
 */
package app.telrovel;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class StartCarStatusHandler implements HandlerFactory {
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
			} else {
				// A new task gets car id 0, priority 4, and is registered under "CarStatusMonitor"
				// once it has started.
				monitor = new TelroVelTask(
					req, requestObject, 
					"", "", CarPlayModule.mode);
				monitor.setCarId(0);
				monitor.setPriority(4);
				monitor.start();
				CarPlayModule.context.put("CarStatusMonitor", monitor);
			}
			// Reached for both a reused and a new task, so Start also restores the fast interval
			// after Stop has slowed it.
			monitor.setIntervalMs(2000);

			xStatus.type = ErrorCode.OK;
        } while (false);
        return xStatus;
	}

}

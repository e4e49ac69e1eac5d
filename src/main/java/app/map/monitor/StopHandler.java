/*
 * Asks the registered map users monitor to stop and removes it from CarPlayModule.context.
 */
package app.map.monitor;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class StopHandler implements HandlerFactory {
	// 调用目标
	@Override
	public Status create(String tag, String value, String param, 
        int flags, char sessionId, DelayedHandler delayedHandler, 
        RequestSender req, Object requestObject) {
		Status xStatus = new Status(ErrorCode.UNKNOWN);
        do {
            // 停止定位服务
        	MapUsersMonitor monitor = (MapUsersMonitor) 
        		CarPlayModule.context.get("MapUsersInfoThread");
            if (monitor != null && !monitor.isStopRequested()) {
                // requestStop only sets the flag and does not wait for the thread to end, so the
                // thread may still be running after the entry is cleared.
                monitor.requestStop();

                CarPlayModule.context.put("MapUsersInfoThread", null);
            }

			xStatus.type = ErrorCode.OK;
        } while (false);
        return xStatus;
	}

}

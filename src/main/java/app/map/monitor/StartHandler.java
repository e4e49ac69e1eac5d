/*
 * Starts a fresh map users monitor on every call. A running monitor is first asked to stop and
 * removed from CarPlayModule.context. A new MapUsersMonitor is then built with the name "MMU" and
 * CarPlayModule.mode, started, and registered under "MapUsersInfoThread".
 */
package app.map.monitor;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class StartHandler implements HandlerFactory {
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
            // A monitor that has already stopped is not touched here; it is simply overwritten by
            // the put below.
            if (monitor != null && !monitor.isStopRequested()) {
                monitor.requestStop();

                CarPlayModule.context.put("MapUsersInfoThread", null);
            }

            monitor = new MapUsersMonitor(
            	req, requestObject, 
            	"MMU", "", CarPlayModule.mode);
            // Priority 4 sits one below Thread.NORM_PRIORITY (5).
            monitor.setPriority(4);
            monitor.start();
            CarPlayModule.context.put("MapUsersInfoThread", monitor);

			xStatus.type = ErrorCode.OK;
        } while (false);
        return xStatus;
	}

}

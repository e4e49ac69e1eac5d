/*
 * Command handler that passes its value to the registered "MapUsersInfoThread" monitor's
 * updateViewFlags.
 */
package app.map.monitor;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class ShowMyLocationHandler implements HandlerFactory {
	// 调用目标
	@Override
	public Status create(String tag, String value, String param, 
        int flags, char sessionId, DelayedHandler delayedHandler, 
        RequestSender req, Object requestObject) {
		Status xStatus = new Status(ErrorCode.UNKNOWN);
        do {
            // 显示我的位置
        	MapUsersMonitor monitor = (MapUsersMonitor) 
        		CarPlayModule.context.get("MapUsersInfoThread");
            // Nothing is done without a live monitor; the returned status is OK regardless.
            if (monitor != null && !monitor.isStopRequested()) {
            	monitor.updateViewFlags(value);
            }

			xStatus.type = ErrorCode.OK;
        } while (false);
        return xStatus;
	}

}

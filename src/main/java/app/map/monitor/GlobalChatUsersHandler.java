/*
 * Command handler that forwards its value to the map users monitor registered under
 * "MapUsersInfoThread" in CarPlayModule.context, by calling switchContactView.
 */
package app.map.monitor;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class GlobalChatUsersHandler implements HandlerFactory {
	// 调用目标
	@Override
	public Status create(String tag, String value, String param, 
        int flags, char sessionId, DelayedHandler delayedHandler, 
        RequestSender req, Object requestObject) {
		Status xStatus = new Status(ErrorCode.UNKNOWN);
        do {
            // 切换全局聊天用户
        	MapUsersMonitor monitor = (MapUsersMonitor) 
        		CarPlayModule.context.get("MapUsersInfoThread");
            // A missing or already stopped monitor is skipped silently, and the status below is
            // still OK.
            if (monitor != null && !monitor.isStopRequested()) {
            	monitor.switchContactView(value);
            }

			xStatus.type = ErrorCode.OK;
        } while (false);
        return xStatus;
	}

}

/*
 * Routes a show-message action to the router's listener as a queued event with code 10 carrying
 * params unchanged, and reports success.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class ShowMessageHandler implements HandlerFactory
{
    // 构造
    ShowMessageHandler(ActionRouter router) {
        owner = router;
    }

    final ActionRouter owner;       // 主处理器

    // 实现ActionItem接口
    @Override
    public Status create(String page, String target, String params, int createType, char sep, DelayedHandler progress, RequestSender uisender, Object data) {
        // OK is returned even when no listener is set, in which case the message is simply
        // dropped.
        Status ret = new Status(ErrorCode.UNKNOWN);
        do 
        {
            // 交给监听器处理
            if(owner.listener != null)
                owner.listener.enqueue(10, 0, 0, params, 0);
            // 命令成功
            ret.type = ErrorCode.OK;
        } while(false);
        return ret;
    }
}

package cc.sync;

import common.apkinfo.ActionItem;
import common.base.ActionResult;
import common.base.ProgressNotifier;
import common.base.ResultType;
import common.base.UiSender;

class ShowMessageHandler implements ActionItem
{
    // 构造
    ShowMessageHandler(ActionRouter router) {
        owner = router;
    }

    final ActionRouter owner;       // 主处理器

    // 实现ActionItem接口
    @Override
    public ActionResult create(String page, String target, String params, int createType, char sep, ProgressNotifier progress, UiSender uisender, Object data) {
        // The raw params string goes to the listener unparsed. The result is OK even without a
        // listener, when nothing is queued.
        ActionResult ret = new ActionResult(ResultType.UNKNOWN);
        do 
        {
            // 交给监听器处理
            if(owner.listener != null)
                owner.listener.enqueue(10, 0, 0, params, 0);
            // 命令成功
            ret.type = ResultType.OK;
        } while(false);
        return ret;
    }
}

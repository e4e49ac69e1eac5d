package cc.sync;

import common.apkinfo.ActionItem;
import common.base.ActionResult;
import common.base.AttributeParser;
import common.base.Command;
import common.base.KeyValue;
import common.base.ProgressNotifier;
import common.base.ResultType;
import common.base.UiSender;

class TrackGetFileHandler implements ActionItem
{
    // 构造
    TrackGetFileHandler(ActionRouter router) {
        owner = router;
    }

    final ActionRouter owner;       // 主处理器

    // 实现ActionItem接口
    @Override
    public ActionResult create(String page, String target, String params, int createType, char sep, ProgressNotifier progress, UiSender uisender, Object data) {
        ActionResult ret = new ActionResult(ResultType.UNKNOWN);
        // 由CCActivity去发出通知
        do 
        {
            // The result is OK even when mainActivity is null and nothing is posted.
            if(AppContext.mainActivity != null) {
                // 解析SuperId和SuperType
                String SuperId = null, SuperType = null;
                KeyValue[] pvals = AttributeParser.parseQuotedAttributes(params);
                if(pvals != null) {
                    for(KeyValue pv : pvals) {
                        if(pv.matchesKey("SuperId"))
                            SuperId = pv.value;
                        else if(pv.matchesKey("SuperType"))
                            SuperType = pv.value;
                    }
                }
                // Attributes are joined with the [!attr!] and [!item!] markers. A missing SuperId
                // or SuperType is formatted as the text "null".
                String attrs = String.format("SuperId[!attr!]%s[!item!]SuperType[!attr!]%s", SuperId, SuperType);
                Command item = new Command("", "Form.Popup", "form_track_getfile", attrs);
                AppContext.mainActivity.postItem(30, item, 0);
            }
            // 命令成功
            ret.type = ResultType.OK;
        } while(false);
        return ret;
    }
}

/*
 * Turns a track-get-file action into a Form.Popup of form_track_getfile posted to the main
 * activity. create pulls SuperId and SuperType out of the quoted attributes in params. It then
 * packs them into the item's attribute string using [!attr!] and [!item!] markers.
 */
package cc.sync;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;

class TrackGetFileHandler implements HandlerFactory
{
    // 构造
    TrackGetFileHandler(ActionRouter router) {
        owner = router;
    }

    final ActionRouter owner;       // 主处理器

    // 实现ActionItem接口
    @Override
    public Status create(String page, String target, String params, int createType, char sep, DelayedHandler progress, RequestSender uisender, Object data) {
        Status ret = new Status(ErrorCode.UNKNOWN);
        // 由CCActivity去发出通知
        do 
        {
            // With no main activity nothing is posted, yet the status is still OK.
            if(AppClient.mainActivity != null) {
                // 解析SuperId和SuperType
                String SuperId = null, SuperType = null;
                NamedValue[] pvals = TextUtils.parseQuotedAttributes(params);
                if(pvals != null) {
                    // If a key repeats, its last occurrence wins; a key that is absent leaves its
                    // variable null.
                    for(NamedValue pv : pvals) {
                        if(pv.matchesKey("SuperId"))
                            SuperId = pv.value;
                        else if(pv.matchesKey("SuperType"))
                            SuperType = pv.value;
                    }
                }
                // A missing value is formatted as the text null: with only SuperId 7 given, attrs
                // is SuperId[!attr!]7[!item!]SuperType[!attr!]null.
                String attrs = String.format("SuperId[!attr!]%s[!item!]SuperType[!attr!]%s", SuperId, SuperType);
                ActionItem item = new ActionItem("", "Form.Popup", "form_track_getfile", attrs);
                AppClient.mainActivity.postAction(30, item, 0);
            }
            // 命令成功
            ret.type = ErrorCode.OK;
        } while(false);
        return ret;
    }
}

/*
 * Handles date dialog events for PageOpenAction by writing the dialog's result into a view on the
 * main form. The dialog's tag names that view, and send passes the main logic's UI sender a
 * NamedValue of tag and text under Form.SetViewValue. Date.Cleared sends empty text and
 * Date.Selected sends the display text.
 */
package cc.sync;

import cc.ui.DateTimeDialog;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;

class DateSelectHandler implements RequestSender
{
    // 构造
    DateSelectHandler(PageOpenAction host) {
        owner = host;
    }

    final PageOpenAction owner;       // 主处理器

    @Override
    public Result send(String action, int createType, long targetHandle, Object target, long data1, Object data2) {
        Result ret = new Result();
        // The do/while(false) lets each failed check break straight to the return with complete
        // left false.
        do
        {
            try {
                // A target that is not a DateTimeDialog throws ClassCastException, which is caught
                // below and also leaves complete false.
                DateTimeDialog dialog = (DateTimeDialog)target;
                // A null target casts to null without error, so it is caught here rather than by
                // the catch.
                if(dialog == null) break;
                String page = (String)dialog.getTag();
                // The UI sender is fetched from AppClient.mainLogic on each call rather than
                // passed in by the caller.
                RequestSender uisender = AppClient.mainLogic.getSender();
                if(action == null || page == null || uisender == null)
                    break;
                else if(action.equalsIgnoreCase("Date.Cleared")) {
                    // 清除Date控件值
                    uisender.send("Form.SetViewValue", 0, 0, new NamedValue(page,""), 0, data2);
                    ret.complete = true;
                }
                else if(action.equalsIgnoreCase("Date.Selected")) {
                    // 将该Date显示到主页的Date控件上 
                    uisender.send("Form.SetViewValue", 0, 0, new NamedValue(page,dialog.getDisplayText()), 0, data2);
                    // 通知后续动作响应
                    if(AppClient.mainActivity != null)
                        AppClient.mainActivity.postAction(9, 1, 0, null, 0);

                    ret.complete = true;
                }
            }
            catch(Exception e) { e.printStackTrace(); }
        } while(false);
        // complete is true only for the two recognised actions; any other action, a missing tag,
        // or an exception thrown before the flag is set leaves it false.
        return ret;
    }
}

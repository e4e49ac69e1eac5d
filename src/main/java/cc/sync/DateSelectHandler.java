package cc.sync;

import cc.ui.DateDialog;
import common.base.KeyValue;
import common.base.SendResult;
import common.base.UiSender;

class DateSelectHandler implements UiSender
{
    // 构造
    DateSelectHandler(PageHost host) {
        owner = host;
    }

    final PageHost owner;       // 主处理器

    @Override
    public SendResult send(String action, int createType, long targetHandle, Object target, long data1, Object data2) {
        SendResult ret = new SendResult();
        // The do/while(false) lets any missing piece break to the single return. ret.complete
        // stays false unless one of the two known actions was handled.
        do
        {
            try {
                // A target that is not a DateDialog throws ClassCastException, which is caught
                // below and also leaves complete false.
                DateDialog dialog = (DateDialog)target;
                if(dialog == null) break;
                String page = (String)dialog.getViewName();
                UiSender uisender = AppContext.mainLogic.getSender();
                if(action == null || page == null || uisender == null)
                    break;
                else if(action.equalsIgnoreCase("Date.Cleared")) {
                    // 清除Date控件值
                    uisender.send("Form.SetViewValue", 0, 0, new KeyValue(page,""), 0, data2);
                    ret.complete = true;
                }
                else if(action.equalsIgnoreCase("Date.Selected")) {
                    // 将该Date显示到主页的Date控件上 
                    uisender.send("Form.SetViewValue", 0, 0, new KeyValue(page,dialog.getSelectedValue()), 0, data2);
                    // 通知后续动作响应
                    if(AppContext.mainActivity != null)
                        AppContext.mainActivity.postAction(9, 1, 0, null, 0);

                    ret.complete = true;
                }
            }
            catch(Exception e) { e.printStackTrace(); }
        } while(false);
        return ret;
    }
}

/*
 * Routes messages for a popup dialog: code 30 passes the action item to the dialog's callback and
 * then dismisses the dialog if its CloseCaller attribute parses true, 101 redraws the content
 * panel, and other codes go to the callback with their arguments.
 */
package cc.ui;

import android.os.Message;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ValueParser;

public class DialogHandler extends DelayedHandler {
	final PopupDialog owner;

	protected DialogHandler(PopupDialog dlg){
		this.owner = dlg;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			if(msg.what == 30){
				ActionItem item = (ActionItem)msg.obj;
				boolean close = ValueParser.parseBoolean(item.getAttribute("CloseCaller"),false);
				if(owner.callback != null){
					owner.callback.enqueue(msg.what, item, 0);
				}
				if(close){
					owner.dismiss();	
				}
			}
			else if(msg.what == 101){
				owner.contentPanel.invalidate();
			}
			else{
				if(owner.callback != null){
					owner.callback.enqueue(msg.what, msg.arg1, msg.arg2, msg.obj, 0);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
}

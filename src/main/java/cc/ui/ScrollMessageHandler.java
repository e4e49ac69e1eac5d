/*
 * Handles messages for a BaseDialog: one code scrolls the dialog's scroll view to its end, and
 * every other message goes to the dialog's onMessage.
 */
package cc.ui;

import android.os.Message;
import android.widget.ScrollView;

import common.apkinfo.DelayedHandler;

import icar.app.ECM.HCXY.R;

public class ScrollMessageHandler extends DelayedHandler {
	
	final BaseDialog owner;
	
	protected ScrollMessageHandler(BaseDialog owner) 
	{
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg)
	{
		try {
			// -1 asks to scroll the dialog content to the bottom
			if (msg.what == -1) {
				ScrollView sv = (ScrollView) owner.findViewById(R.id.dlg_base_scrollview);
				// Nothing scrolls if the dialog lacks that view.
				if(sv != null)
				{
					sv.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}
			else owner.onMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

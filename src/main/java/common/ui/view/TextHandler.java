/*
 * Applies messages queued for a PropertyEditText. Code 1000 sets its text and 1001 sets its hint.
 * Other codes are ignored, and a non-String payload's exception is printed.
 */
package common.ui.view;

import android.os.Message;

import common.apkinfo.DelayedHandler;

public class TextHandler extends DelayedHandler
{
	//操作的视图
	final PropertyEditText view;
	
	protected TextHandler(PropertyEditText diffButton)
	{
		super();
		this.view = diffButton;
	}
	
	//消息事件
	@Override
	public void handleMessage(Message msg)
	{
		try
		{
			if (msg.what == 1000)
				this.view.setText((String)msg.obj);
			else if (msg.what == 1001)
				this.view.setHint((String)msg.obj);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}

/*
 * Turns MSG_REDRAW messages into invalidate() on the owning DrawView and ignores every other
 * message code.
 */
package common.ui.view;

import android.os.Message;

import common.apkinfo.DelayedHandler;

public class InvalidateHandler extends DelayedHandler
{
	static final int MSG_REDRAW = 10001;
	final DrawView owner;

	public InvalidateHandler(DrawView view)
	{
		super();
		owner = view;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == MSG_REDRAW)
		{
			owner.invalidate();
		}
	}
}

/*
 * An EditText whose only property is "Text". A read returns the current text at once. A write is
 * queued to its TextHandler as message 1000 rather than applied directly, and true is returned.
 */
package common.ui.view;

import android.content.Context;
import android.widget.EditText;

public class PropertyEditText extends EditText implements PropertyHolder
{
	//操作句柄
	protected TextHandler handler = new TextHandler(this);
	
	public PropertyEditText(Context context)
	{
		super(context);
	}
	
	@Override
	public Object getProperty(String whichProperty)
	{
		if (whichProperty != null && whichProperty.equalsIgnoreCase("Text"))
			return getText().toString();
		// Any other property reads as Boolean false, not null.
		return false;
	}
	
	public void postMessage(int what, Object data)
	{
		handler.enqueue(what, data, 0);
	}
	
	@Override
	public boolean setProperty(String whichProperty, Object value)
	{
		if (whichProperty != null && whichProperty.equalsIgnoreCase("Text"))
		{
			postMessage(1000, value);
			return true;
		}
		return false;
	}
	
}

/*
 * Handles messages for a view. The view itself gets the first chance, and only messages it
 * declines are acted on here. 10003 replaces one style property chosen by arg1, the redraw message
 * invalidates, 10006 plays a sound, and 10007 vibrates. Exceptions, including casts of a wrong obj
 * type, are caught and printed.
 */
package common.ui.view;

import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;

import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Background;
import common.ui.Border;
import common.ui.Margin;

public class ViewMessageHandler extends DelayedHandler
{
	final ViewBase view;
	
	protected ViewMessageHandler(ViewBase view)
	{
		this.view = view;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		try
		{
			// A true return means the view consumed the message and nothing below runs.
			if(this.view.handleMessage(msg) == false)
			{
				switch(msg.what)
				{
				// An arg1 not listed, such as 3, changes nothing.
				case 10003: /*视图属性变更，arg1 为变更类型*/
					switch(msg.arg1)
					{
					case 1:
						this.view.bkColor = (Integer)msg.obj;
						break;
						
					case 2:
						this.view.bkBorder = (Border)msg.obj;
						break;
						
					case 4:
						this.view.bkFace = (Background)msg.obj;
						break;
						
					case 5:
						this.view.margin = (Margin)msg.obj;
						break;
						
					case 6:
						this.view.styles = (NamedValue[])msg.obj;
						break;
						
					default:
						break;
					}
					break;
					
				case InvalidateHandler.MSG_REDRAW: /*重绘*/
					this.view.invalidate();
					break;
					
				case 10006: /*播放音效*/
					// An arg1 of 0 selects the standard click sound.
					if(msg.arg1 == 0) msg.arg1 = SoundEffectConstants.CLICK;
					this.view.playSoundEffect(msg.arg1);
					break;
					
				case 10007: /*振动，obj 为逗号分隔的时长序列*/
					Vibrator vk = null;
					// The default pattern waits 0 ms and then vibrates for 100 ms, used when obj
					// is not a non-empty String.
					long[] pattern = new long[]{0, 100};
					if(msg.obj != null && msg.obj instanceof String)
					{
						String[] strs = TextUtils.splitByString((String)msg.obj, ",");
						if(strs != null && strs.length > 0)
						{
							pattern = new long[strs.length];
							for(int i = 0; i < strs.length; i++)
							{
								// Entries that fail to parse become 0.
								pattern[i] = ValueParser.parseLong(strs[i], 0);
							}
						}
					}
					
					vk = (Vibrator)this.view.getContext().getSystemService(android.content.Context.VIBRATOR_SERVICE);
					
					// A repeat index of -1 plays the pattern once.
					vk.vibrate(pattern, -1);
					break;
				
				default:
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}

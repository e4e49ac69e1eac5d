/*
 * Maps touch gestures on the picture view to rotation, panning and zoom. Clicks rotate by 90
 * degrees, drags move the offset along the image's rotated axes, and zoom gestures call zoomIn or
 * zoomOut. Moves, zooms and UP end with clampOffset, and the view redraws only when something
 * changed.
 */
package cc.view;

import android.util.Log;
import android.view.SoundEffectConstants;

import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;

class PictureEventHandler implements RequestSender
{
	protected final PictureView view;
	
	PictureEventHandler(PictureView backingView)
	{
		view = backingView;
	}
	
	// 处理图片视图上的触摸事件.
	@Override
	public Result send(String cmd, int userTag, long param1, Object obj1, long param2, Object obj2)
	{
		Log.i(this.getClass().getSimpleName(), cmd);
		Result res = new Result();
		try
		{
			boolean update = false;
			TouchDetector det = ((TouchDetector)obj1);
			
			if (cmd.equalsIgnoreCase(TouchEvent.CLICK.toString()))
			{
				synchronized (view.lock)
				{
					// Rotation steps through 0, 90, 180 and 270, and wraps back to 0 at 360.
					view.rotation += 90f;
					if (view.rotation >= 360f)
						view.rotation = 0f;
					update = true;
					view.playSoundEffect(SoundEffectConstants.CLICK);
				}
				res.complete = true;
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.MOVE.toString()))
			{
				// The delta is taken from the previous touch point, not from DOWN, so offsets add
				// up move by move.
				int xx = det.getLastX() - det.getPrevX();
				int yy = det.getLastY() - det.getPrevY();
				
				synchronized (view.lock)
				{
					// The screen delta is rotated into image axes: at 90 degrees a 10px drag to
					// the right (dx 10, dy 0) lowers offsetY by 10. Any other rotation value
					// leaves the offset unchanged.
					switch ((int)view.rotation)
					{
					case 0:
						view.offsetX += xx;
						view.offsetY += yy;						
						break;
					case 90:
						view.offsetX += yy;
						view.offsetY -= xx;						
						break;
					case 180:
						view.offsetX -= xx;
						view.offsetY -= yy;						
						break;
					case 270:
						view.offsetX -= yy;
						view.offsetY += xx;						
						break;
					default:
						break;
					}
					view.clampOffset();
					update = true;
				}
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.ZOOM.toString()))
			{
				// A positive zoom delta zooms in and zero or negative zooms out; update takes the
				// return value of zoomIn or zoomOut.
				if (det.getZoomDelta() > 0)
				{
					// 放大: 需要限制offetXY.
					update = view.zoomIn();
					view.clampOffset();
				}
				else
				{
					update = view.zoomOut();
					view.clampOffset();
				}
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.STROKE.toString()))
			{
				res.complete = true;
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.UP.toString()))
			{
				synchronized (view.lock)
				{
					// On release, the view redraws only if clampOffset reports a change.
					update = view.clampOffset();
				}
			}
			
			if (update)
				view.invalidate();
		} catch (Exception e) { e.printStackTrace(); }
		
		res.cancelled = true;
		return res;
	}
}

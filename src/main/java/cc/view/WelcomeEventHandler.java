/*
 * Drives horizontal paging on the welcome view from touch events. MOVE drags the page by offsetX.
 * Past a sixth of the width, it picks a neighbor page, or on the first or last page pins the drag
 * and vibrates to signal an edge action. STROKE and UP pass the saved swipe state to
 * onSwipeStateChanged and start the settle animation on a fresh ViewRefreshThread that replaces
 * the previous one. View fields are changed under view.lock.
 */
package cc.view;

import android.content.Context;
import android.os.Vibrator;

import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;
import common.ui.view.ViewRefreshThread;

class WelcomeEventHandler implements RequestSender
{
	protected final WelcomeView view;
	
	WelcomeEventHandler(WelcomeView backingView)
	{
		view = backingView;
	}
	
	@Override
	public Result send(String cmd, int userTag, long param1, Object obj1, long param2, Object obj2)
	{
		Result res = new Result();
		try
		{
			boolean update = false;
			TouchDetector det = ((TouchDetector)obj1);
			SwipeState2 evt = SwipeState2.Nothing;
			
			if (cmd.equalsIgnoreCase(TouchEvent.CLICK.toString()))
			{
				;// skip.
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.DOWN.toString()))
			{
				synchronized (view.lock)
				{
					// A new touch halts any running animation and clears the edge state.
					view.animating = false;
					view.swipeState = SwipeState2.Nothing;  // 重新清空.
				}
				res.complete = true;
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.MOVE.toString()))
			{
				// Only horizontal motion since the previous point counts.
				int xx = det.getLastX() - det.getPrevX();
				
				synchronized (view.lock)
				{
					view.offsetX += xx;
					// 设置偏移量.
					view.direction = SlideDirection.Current;
					// The threshold is a sixth of the width: a 720px-wide view gives 120px.
					int curr = view.width / 6;
					
					if (Math.abs(view.offsetX) >= curr)
					{
						if (view.offsetX < 0)  // to next page
						{
							if (view.pageIndex < (view.viewList.length - 1))
							{
								view.direction = SlideDirection.ToRight;
								view.swipeState = SwipeState2.Nothing;
							}
							else // 最终的那一面!
							{
								// On the last page the drag is held at minus the threshold. The
								// 100 ms vibration fires once, on entering RightActionReady, not
								// on every move.
								view.offsetX = -curr;
								if (view.swipeState != SwipeState2.RightActionReady)
								{
									view.swipeState = SwipeState2.RightActionReady;
									Vibrator vibrator = (Vibrator)view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(new long[]{ 0, 100 }, -1);
								}
							}
						}
						else  // to previous page
						{
							if (view.pageIndex > 0)
							{
								view.direction = SlideDirection.ToLeft;
								view.swipeState = SwipeState2.Nothing;
							}
							else
							{
								// Mirror case for the first page, held at plus the threshold.
								view.offsetX = +curr;
								if (view.swipeState != SwipeState2.LeftActionReady)
								{
									view.swipeState = SwipeState2.LeftActionReady;
									Vibrator vibrator = (Vibrator)view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(new long[]{ 0, 100 }, -1);
								}
							}
						}
					}
					else view.swipeState = SwipeState2.Nothing;
					
					view.animating = false;
				}
				
				res.complete = true;
				view.invalidate();
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.STROKE.toString()))
			{
				// 换页逻辑.
				SwipeState2 oldSwipeState = SwipeState2.Nothing;
				synchronized (view.lock)
				{
					// The old state is kept for onSwipeStateChanged, which runs after the lock is
					// released.
					evt = view.swipeState;  // 处理前保存老状态.
					view.swipeState = SwipeState2.Nothing;  // 重新清空.
					// A leftward fling (negative displacement since DOWN) targets the next page
					// and a rightward one the previous page. On the last or first page, direction
					// keeps the value MOVE gave it.
					update = true;
					// 按当前操作改变下步的方向.
					if (det.getLastX() - det.getDownX() < 0) // 负方向.
					{
						if (view.pageIndex < (view.viewList.length - 1)) 
							view.direction = SlideDirection.ToRight;
					}
					else
					{
						if (view.pageIndex > 0)
							view.direction = SlideDirection.ToLeft;
					}
					view.animating = true;
					view.swipeState = SwipeState2.Nothing;
					update = true;
				}
				
				view.onSwipeStateChanged(evt);
				res.complete = true;
				view.invalidate();
			}
			else if (cmd.equalsIgnoreCase(TouchEvent.UP.toString()))
			{
				// 清空数据.
				SwipeState2 oldSwipeState = SwipeState2.Nothing;
				synchronized (view.lock)
				{
					// Release starts the settle animation; the refresh loop restarts only if the
					// page is still displaced.
					view.animating = true;    // 开始清场.
					evt = view.swipeState;  // 处理前保存老状态.
					view.swipeState = SwipeState2.Nothing;  // 重新清空.
					update = (view.offsetX != 0);
				}
				
				view.onSwipeStateChanged(evt);
				res.complete = true;
				view.invalidate();
			}
			
			if (update)
			{
				// Stops the current refresh loop and starts a new one on this view to run the
				// animation.
				view.eventHandler.stopLoop();
				view.eventHandler = new ViewRefreshThread(view);
				view.eventHandler.startLoop();
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		res.cancelled = true;
		return res;
	}
}

/*
 * Turns MotionEvents into named gestures sent to one RequestSender listener. The listener reads
 * coordinates and timings back from this object through its getters. Exactly two pointers drive
 * pinch zoom and two-finger moves and cancel any long press. Single-pointer events track down,
 * move and up and choose stroke, click or plain release by distance from the down point and
 * elapsed time. A new LongPressDetector is made on each DOWN. The slop and timeout thresholds are
 * static and shared by all instances.
 */
package common.ui.view;

import android.graphics.Point;
import android.view.MotionEvent;

import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.TextSize;
import common.ui.UiStyle;

/**
 * 触控探测器. 
 */
public class TouchDetector
{
	//点击时允许的滑动间隔
	public static int touchSlop = 8;
	//点击时允许的抖动范围
	public static int clickSlop = 8;
	//缩放手势时允许的缩放范围
	public static int zoomSlop = 5;
	//快速滑动的超时时间
	public static int strokeTimeout = 350;
	//长按时的超时时间(毫秒)
	public static int longPressTimeout = 1000;
	
	//同步锁定
	protected Object lock = new Object();
	//触摸事件监听器
	protected RequestSender listener = null;
	//监听器数据
	protected Object listenerData = null;
	//长按检测器
	protected LongPressDetector longPressDetector;
	
	//触摸手势
	protected GestureState state = GestureState.NOTHING;
	//最后一个事件的时间
	protected long lastEventTime = 0;
	//按下时间
	protected long downTime = 0;
	//快速滑动时的持续时间
	protected long strokeDuration = 0;
	//触摸时的坐标
	protected int downX = 0, downY = 0;
	/**
	 * prevX/prevY hold the point from the event before the latest one. Both move tests compare
	 * that point, not the newest one, with downX/downY.
	 */
	protected int prevX = 0, prevY = 0;
	protected int lastX = 0, lastY = 0;
	//缩放手势变化值
	protected float zoomDelta = 0;
	/**
	 * A value of 0 means no two-finger span has been recorded yet.
	 */
	protected float lastSpan = 0;
	/**
	 * zoomPoint holds the current pinch points. downPoint holds the pinch points from before the
	 * last zoom step.
	 */
	protected Point zoomPoint1, zoomPoint2;
	protected Point downPoint1, downPoint2;
	//最后一个事件
	protected MotionEvent lastEvent = null;
	
	public TouchDetector()
	{
		zoomPoint1 = new Point();
		zoomPoint2 = new Point();
		downPoint1 = new Point();
		downPoint2 = new Point();
		longPressDetector = new LongPressDetector(this, this);
	}
	
	/**
	 * 初始化移动量
	 */
	public static void initSlop()
	{
		//根据字体计算最小移动量
		float approxFontSize = UiStyle.textSizeFor(TextSize.NORMAL) * 0.8f + 2.0f;
		// touchSlop never shrinks here. For example, a normal text size of 20 gives 18, so
		// touchSlop becomes 18, clickSlop 18 and zoomSlop 9 + 2 = 11.
		touchSlop = (int)Math.max(touchSlop, approxFontSize);
		clickSlop = touchSlop;
		zoomSlop = (int)((float)touchSlop*0.5) + 2;
	}
	
	/**
	 * 设置监听器
	 */
	public void setListener(RequestSender L, Object data)
	{
		listener = L;
		listenerData = data;
	}
	
	/**
	 * 触摸事件
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns true when nothing was sent or no listener is set. After a send, it returns true
		// only if the Result is non-null and marked cancelled.
		boolean cancelled = true;		
		try
		{
			//最后触摸事件与事件时间
			lastEvent = event;
			lastEventTime = System.currentTimeMillis();
			
			int action = event.getAction();
			int total = event.getPointerCount();
			boolean result = false;
			
			//判断是否缩放事件
			if (total == 2)
			{
				state = GestureState.NOTHING;
				longPressDetector.cancel();
				//缩放中的手势
				if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_1_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN)
				{
					float x1 = event.getX(0);
					float y1 = event.getY(0);
					float x2 = event.getX(1);
					float y2 = event.getY(1);
					// The span is the larger of the horizontal and vertical finger distances. For
					// example, (100, 100) and (160, 180) give max(60, 80) = 80.
					float span = Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
					//初始跨度
					if (lastSpan == 0)
					{
						// The first two-finger event only records the span; nothing is sent.
						lastSpan = span;
					}
					//是否有意义的通知事件
					else
					{
						// A two-pointer DOWN resets both point pairs and zeroes lastSpan, so the
						// next event records a fresh span.
						if (action == MotionEvent.ACTION_DOWN)
						{
							lastX = (int)x1;
							lastY = (int)y1;
							//双击触摸的初始坐标点
							downPoint1.x = (int)x1;
							downPoint1.y = (int)y1;
							downPoint2.x = (int)x2;
							downPoint2.y = (int)y2;
							//缩放触摸的初始坐标点
							zoomPoint1.x = (int)x1;
							zoomPoint1.y = (int)y1;
							zoomPoint2.x = (int)x2;
							zoomPoint2.y = (int)y2;
							//其它变量
							lastSpan = 0;
							zoomDelta = 0;
						}
						else if (action == MotionEvent.ACTION_MOVE)
						{
							//跨度变化超过缩放范围
							if (Math.abs(span - lastSpan) > zoomSlop)
							{
								//更新坐标点
								downPoint1.x = zoomPoint1.x;
								// For example, with lastSpan 80, a new span of 92 and zoomSlop 5,
								// the change of 12 exceeds the slop: zoomDelta becomes 12, ZOOM is
								// sent and lastSpan becomes 92.
								downPoint1.y = zoomPoint1.y;
								downPoint2.x = zoomPoint2.x;
								downPoint2.y = zoomPoint2.y;
								zoomPoint1.x = (int)x1;
								zoomPoint1.y = (int)y1;
								zoomPoint2.x = (int)x2;
								zoomPoint2.y = (int)y2;
								//跨度
								zoomDelta = span - lastSpan;
								
								//发出通知
								if (listener != null)
								{
									Result res = listener.send(TouchEvent.ZOOM.toString(), 0, 0, this, 0, listenerData);
									cancelled = res != null && res.cancelled;
								}
								lastSpan = span;
							}
							else
							{
								//更新最后触摸点
								prevX = lastX;
								prevY = lastY;
								lastX = (int)x1;
								lastY = (int)y1;
								//与初始触摸点比较
								int dx = Math.abs(prevX - downX);
								// A span change within zoomSlop is treated as a two-finger move.
								// DOUBLE_MOVE is sent once the earlier point is touchSlop away
								// from the last single-finger down point.
								int dy = Math.abs(prevY - downY);
								if (dx >= touchSlop || dy >= touchSlop)
								{
									//移动坐标点
									zoomPoint1.x = (int)x1;
									zoomPoint1.y = (int)y1;
									zoomPoint2.x = (int)x2;
									zoomPoint2.y = (int)y2;
									
									//发出通知
									if (listener != null)
									{
										Result res = listener.send(TouchEvent.DOUBLE_MOVE.toString(), 0, 0, this, 0, listenerData);
										cancelled = res != null && res.cancelled;
									}
								}
							}
						}
					}
				}
				//两指触摸时不再处理单指手势
				result = true;
			}
			else
			{
				// Any pointer count other than two clears the span, so the next pinch starts
				// fresh.
				lastSpan = 0;
			}
			//如果是缩放事件，则不触发其它手势
			if (!result && total <= 2)
			{
				// Only single-pointer events reach here, because two-pointer events set result.
				int mouseX = (int)event.getX();
				int mouseY = (int)event.getY();
				
				//保存移动路径
				prevX = lastX;
				prevY = lastY;
				lastX = mouseX;
				lastY = mouseY;
				
				//记录长按
				longPressDetector.moveTo(mouseX, mouseY);
				
				//触摸时
				if (action == MotionEvent.ACTION_DOWN)
				{
					//触摸时间
					downTime = System.currentTimeMillis();
					//初始触摸点
					downX = mouseX;
					downY = mouseY;
					//设置手势
					state = GestureState.PRESSED;
					
					//按下事件
					if (listener != null)
					{
						Result res = listener.send(TouchEvent.DOWN.toString(), 0, 0, this, 0, listenerData);
						cancelled = res != null && res.cancelled;
					}
					//重新实例化长按检测器
					longPressDetector.cancel();
					// The previous detector is cancelled and replaced, then timing starts at the
					// down point.
					longPressDetector = new LongPressDetector(this, this);
					longPressDetector.begin(mouseX, mouseY);
				}
				//移动时
				else if (action == MotionEvent.ACTION_MOVE)
				{
					//出现滑动时停止长按检测
					if (state == GestureState.PRESSED)
					{
						//与初始触摸点比较
						int dx = Math.abs(prevX - downX);
						int dy = Math.abs(prevY - downY);
						// The test uses the previous point, so it lags one event behind. With
						// downX 100 and touchSlop 8, MOVE is sent once that point reaches 108 or
						// 92, and it is sent again on each later move while the state stays
						// PRESSED.
						if (dx >= touchSlop || dy >= touchSlop)
						{
							//移动事件
							if (listener != null)
							{
								Result res = listener.send(TouchEvent.MOVE.toString(), 0, 0, this, 0, listenerData);
								cancelled = res != null && res.cancelled;
							}
							//停止长按检测
							longPressDetector.cancel();
						}
					}
				}
				//释放时
				else if (action == MotionEvent.ACTION_UP)
				{
					// When a long press has already fired, release sends only UP.
					if (longPressDetector.isTriggered())
					{
						//释放事件
						if (listener != null)
						{
							Result res = listener.send(TouchEvent.UP.toString(), 0, 0, this, 0, listenerData);
							cancelled = res != null && res.cancelled;
						}
					}
					else
					{
						long duration = System.currentTimeMillis() - downTime;
						int offsetX = Math.abs(mouseX - downX);
						int offsetY = Math.abs(mouseY - downY);
						strokeDuration = 0;
						//判断快速滑动
						if (duration < strokeTimeout && (offsetX > clickSlop || offsetY > clickSlop))
						{
							strokeDuration = duration;
							//快速滑动
							if (listener != null)
							{
								Result res = listener.send(TouchEvent.STROKE.toString(), 0, 0, this, 0, listenerData);
								cancelled = res != null && res.cancelled;
							}
						}
						else if (offsetX < touchSlop && offsetY < touchSlop)
						{
							//发出通知
							if (listener != null)
							{
								// A click requires both offsets to stay below touchSlop.
								Result res = listener.send(TouchEvent.CLICK.toString(), 0, 0, this, 0, listenerData);
								cancelled = res != null && res.cancelled;
							}
						}
						else
						{
							if (listener != null)
							{
								Result res = listener.send(TouchEvent.UP.toString(), 0, 0, this, 0, listenerData);
								cancelled = res != null && res.cancelled;
							}
						}
						//停止长按检测
						longPressDetector.cancel();
					}
					//设置手势
					state = GestureState.NOTHING;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cancelled;
	}
	
	/**
	 * 得到最后一个事件时间
	 */
	public long getLastEventTime()
	{
		return lastEventTime;
	}
	
	/**
	 * 得到快速滑动的持续时间
	 */
	public long getStrokeDuration()
	{
		return strokeDuration;
	}
	
	/**
	 * 得到按下时的X坐标
	 */
	public int getDownX()
	{
		return downX;
	}
	
	/**
	 * 得到按下时的Y坐标
	 */
	public int getDownY()
	{
		return downY;
	}
	
	public long getDownTime()
	{
		return downTime;
	}
	
	/**
	 * 得到最后的X坐标
	 */
	public int getLastX()
	{
		return lastX;
	}
	
	/**
	 * 得到最后的Y坐标
	 */
	public int getLastY()
	{
		return lastY;
	}
	
	/**
	 * 得到上一个X坐标
	 */
	public int getPrevX()
	{
		return prevX;
	}
	
	/**
	 * 得到上一个Y坐标
	 */
	public int getPrevY()
	{
		return prevY;
	}
	
	/**
	 * 得到缩放手势的偏移量
	 */
	public int getZoomDelta()
	{
		// Truncated to an int; the value is negative when the fingers move together.
		return (int)zoomDelta;
	}
	
	/**
	 * 缩放手势的当前触摸点
	 */
	public Point getZoomPoint1()
	{
		// Returns the live Point that later events overwrite, not a snapshot.
		return zoomPoint1;
	}
	
	/**
	 * 缩放手势的当前触摸点
	 */
	public Point getZoomPoint2()
	{
		return zoomPoint2;
	}
	
	/**
	 * 缩放手势的初始触摸点
	 */
	public Point getDownPoint1()
	{
		return downPoint1;
	}
	
	/**
	 * 缩放手势的初始触摸点
	 */
	public Point getDownPoint2()
	{
		return downPoint2;
	}
	
}

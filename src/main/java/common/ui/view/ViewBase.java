/*
 * An abstract Android view base that keeps shared view state which callers set by name through
 * setProperty and subclasses read when drawing. It owns a message handler for posting delayed
 * messages and a list of cached bitmaps. The bitmaps are resized through notifyViews, checked by
 * checkViewsReady and released under lock. Touch events go to a TouchDetector, and the back key
 * goes to that detector's listener. Subclasses supply handleMessage and onLayoutViews.
 */
package common.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.ui.Background;
import common.ui.Border;
import common.ui.Margin;
import common.ui.TextSize;
import common.ui.UiStyle;

public abstract class ViewBase extends View implements PropertyHolder {
		//同步锁
		public Object lock = new Object();	
		
		//宿主表单的id
		public String formId = "";
		
		//视图id
		protected String viewId = "";
		
		//画笔
		protected Paint paint = null;
		protected Paint borderPaint = null;
		
		//宽度
		public int width = 0;
		
		//高度
		public int height = 0;
		
		//屏幕范围矩形
		public Rect screenRect = new Rect();
		
		//VIEW集合
		public CachedBitmap[] viewList = null;
		
		//边距
		protected Margin margin = new Margin(0, 0, 0, 0, 0, 0);
		
		//窗口背景边框
		public Border bkBorder = null;
		
		//窗口背景面貌对象
		protected Background bkFace = null;
		
		//窗口背景颜色
		protected int bkColor = Color.BLACK;
		
		//样式列表
		protected NamedValue[] styles = null;
		
		//点击事件处理函数
		public SizeProvider clickListener = new ViewWidthProvider(this);
		
		//双击事件
		public SizeProvider doubleClickListener = new ViewHeightProvider(this);
		
		//点击空白处的事件动作名
		public ActionItem clickSpaceAction = null;
		
		//双击空白处的事件动作名
		public ActionItem doubleClickSpaceAction = null;
		
		//触控动作监听器
		protected TouchDetector inputHandler = new TouchDetector();

		//消息处理
		protected ViewMessageHandler messageHandler = new ViewMessageHandler(this);

		//消息处理
		public ViewRefreshThread eventHandler = new ViewRefreshThread(this);

		//外部的消息处理对象
		public DelayedHandler exMessageHandler = null;
		
		public ViewBase(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			//画笔
			float fontSize = UiStyle.textSizeFor(TextSize.NORMAL);
			// The border paint comes from the default style's border, and the text paint uses the
			// NORMAL text size.
			borderPaint = UiStyle.fillPaint(UiStyle.defaultStyle.border);
			paint = UiStyle.textPaint(fontSize);
		}
		
		@Override
		public Object getProperty(String name){
			// The base class has no readable properties and returns null for any name.
			return null;
		}
		
		//发送消息
		public void postMessage(int n1, int n2, int n3, Object obj, long delayedTime){
			// Delegates to messageHandler with the given delay in milliseconds.
			messageHandler.enqueue(n1, n2, n3, obj, delayedTime);
		}
		
		public void postSimpleMessage(int n1, Object obj, long delayedTime){
			messageHandler.enqueue(n1, obj, delayedTime);
		}
		
		public void setExMessageHandler(DelayedHandler handler1){
			exMessageHandler = handler1;
		}
		
		//释放视像VIEW
		public void releaseViews(ImageCache cache1){
			try{
				synchronized(lock){
					// A null list or cache returns with nothing changed.
					if(viewList == null || cache1 == null){
						return;
					}
					for(int i = 0; i < viewList.length; i++){
						// Each entry is released and removed from the cache by its key before the
						// slot is cleared. A null entry (a picture that did not load) is skipped.
						cache1.release(viewList[i]);
						if(viewList[i] != null){
							cache1.remove(viewList[i].entry.name);
						}
						viewList[i] = null;
					}
					viewList = null;
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		//处理消息
		protected abstract boolean handleMessage(Message msg);

		//设置属性值
		@Override
		public boolean setProperty(String name, Object value){
			// Starts true so any recognised name reports success; only the final else branch turns
			// it false. A failed cast is caught below and still returns true.
			boolean bReturn = true;
			if(name == null){
				return false;
			}
			
			try{
				if(name.equalsIgnoreCase("action")){
					// "action" stores nothing; it posts message 10004 with the item and no delay.
					postSimpleMessage(10004, (ActionItem)value, 0);
				}
				else if(name.equalsIgnoreCase("ExMessageHandler")){
					exMessageHandler = (DelayedHandler)value;
				}
				else if(name.equalsIgnoreCase("FormId")){
					formId = (String)value;
				}
				else if(name.equalsIgnoreCase("ViewId")){
					viewId = (String)value;
				}
				else if(name.equalsIgnoreCase("ScreenRect")){
					Rect screenRect0 = (Rect)value;
					// A null rectangle leaves the current bounds as they are.
					if(screenRect0 != null){
						screenRect.left = screenRect0.left;
						screenRect.top = screenRect0.top;
						screenRect.right = screenRect0.right;
						screenRect.bottom = screenRect0.bottom;
					}
				}
				else if(name.equalsIgnoreCase("Margin")){
					// For Margin, BkColor, BkFace, BkBorder and Styles a null value is ignored and
					// the previous value kept, unlike FormId and ViewId, which accept null.
					if(value != null){
						margin = (Margin)value;
					}	
				}
				else if(name.equalsIgnoreCase("BkColor")){
					if(value != null){
						bkColor = (Integer)value;
					}	
				}
				else if(name.equalsIgnoreCase("BkFace")){
					if(value != null){
						bkFace = (Background)value;
					}	
				}
				else if(name.equalsIgnoreCase("BkBorder")){
					if(value != null){
						bkBorder = (Border)value;
					}	
				}
				else if(name.equalsIgnoreCase("Styles")){
					if(value != null){
						styles = (NamedValue[])value;
					}	
				}
				else if(name.equalsIgnoreCase("view.set.ClickSpaceAction")){
					// The value must be a String, which is parsed into a single action item.
					clickSpaceAction = ActionItem.parseSingle((String)value);
				}
				else if(name.equalsIgnoreCase("view.set.DoubleClickSpaceAction")){
					doubleClickSpaceAction = ActionItem.parseSingle((String)value);
				}
				else{
					bReturn = false;
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return bReturn;
		}
		
		//通知VIEW大小变化
		protected void notifyViews(int viewWidth, int viewHeight){
			// A null or empty list makes this a no-op; null slots are skipped.
			if(viewList == null || viewList.length <= 0){
				return;
			}
			
			for(int i = 0; i < viewList.length; i++){
				CachedBitmap vi = viewList[i];
				if(vi != null){
					vi.fitToSize(viewWidth, viewHeight);
				}
			}
		}
		
		protected boolean isReady(){
			// The base view never reports itself ready.
			return false;
		}
		
		//获取样式数值
		public String findStyleValue(String s0){
			if(styles == null){
				return null;
			}
			String value = null;
			// The loop does not stop at a match, so the last matching entry wins. For example, two
			// entries matching "color" with values "red" then "blue" give "blue".
			for(NamedValue nv : styles){
				if(nv.matchesKey(s0)){
					value = nv.value;
				}
			}
			return value;
		}
		
		protected abstract void onLayoutViews();

		//获得消息处理队列
		public DelayedHandler getMessageHandler(){
			return this.messageHandler;
		}
		
		public boolean checkViewsReady(){
			boolean bReturn = false;
			// A null or empty list counts as not ready.
			if(viewList == null || viewList.length <= 0){
				return bReturn;
			}
			
			for(int i = 0; i < viewList.length; i++){
				CachedBitmap vi = viewList[i];
				// Returns false at the first slot that is null or has no bitmap, so true means
				// every slot holds a bitmap.
				if(vi == null || vi.bitmap == null){
					return bReturn;
				}
			}
			bReturn = true;
			return bReturn;
		}
		
		//按键处理
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean bReturn = false;
			switch(keyCode){
			// Back is always consumed and super never sees it, even when no listener is set; any
			// other key falls through to super.onKeyDown.
			case KeyEvent.KEYCODE_BACK:
				if(inputHandler != null && inputHandler.listener != null){
					inputHandler.listener.send(TouchEvent.KEYBOARD.toString(), keyCode, 0, event, 0, inputHandler.listenerData);
				}
				bReturn = true;
				break;
			}
			if(!bReturn){
				return super.onKeyDown(keyCode, event);
			}
			else{
				return bReturn;
			}
		}

	/*
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event goes to the detector, and its result decides whether the event is
		// consumed.
		return inputHandler.onTouchEvent(event);
	}
}

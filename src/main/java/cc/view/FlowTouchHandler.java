/*
 * Turns touch gestures on a FlowView into item actions, scrolling, flinging and a
 * pull-to-load-more state. Unlike the chart handler, gestures go straight to hitTest and scrolling
 * without first being offered to the pages. A vertical drag past an overscroll limit sets
 * dragState to DRAG_TOP when the view has more data, and the following UP then posts message 101
 * and resets the state; DOWN, clicks and strokes clear it. Scroll, fling, focus and drag state are
 * changed only under view.lock, and one invalidate at the end redraws when a branch asked for it.
 */
package cc.view;

import android.graphics.Point;
import android.graphics.Rect;

import cc.sync.AppClient;

import common.apkinfo.ActionItem;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.UiStyle;
import common.ui.TextSize;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;

// 处理触摸事件
class FlowTouchHandler implements RequestSender
{
    final FlowView view;

    FlowTouchHandler(FlowView view)
    {
        this.view=view;
    }

    /**
     * Every return has cancelled set, even after a caught exception; complete marks branches that
     * acted, so a click or long press on empty space leaves it unset.
     */
    @Override
    public Result send(String type, int id, long parameter, Object data, long time, Object boundary)
    {
        Result ret=new Result();
        try
        {
            // A data object that is not a TouchDetector fails this cast and skips every branch.
            TouchDetector detector=(TouchDetector)data;
            boolean needUpdateUi=false;
            
            if(type.equalsIgnoreCase(TouchEvent.CLICK.toString())) // 点击
            {
                // 控件内部点击
                int clickX=detector.getLastX();
                int clickY=detector.getLastY();
                Rect r=new Rect();
                ActionItem clickedItem;
                synchronized (view.lock)
                {
                    // 查找被点击的项目
                    clickedItem=view.pages.hitTest(TouchEvent.CLICK, clickX, clickY, null, r);
                        
                    // 释放未被选中的元素资源
                    view.pages.clearSelection();
                    
                    // A click clears any pull-to-load state, whether or not it hit an item.
                    view.dragState=DragState.NOTHING;
                }
                
                if(clickedItem!=null)
                {
                    // 向容器发送事件
                    view.postSimpleMessage(10004, clickedItem, 0);
                    
                    // 将最后点击的元素范围转为屏幕坐标
                    r.left+=view.screenRect.left;
                    // These offsets map the view-local rect to the screen; a view at screen
                    // (0,120) turns (5,5,80,40) into (5,125,80,160).
                    r.top+=view.screenRect.top;
                    r.right+=view.screenRect.left;
                    r.bottom+=view.screenRect.top;
                    
                    // 将最后一次点击的位置转换成屏幕坐标
                    int lastX=clickX+view.screenRect.left;
                    int lastY=clickY+view.screenRect.top;
                    
                    // 保存最后点击位置附近的元素区域
                    // 必须保存屏幕坐标
                    AppClient.appStore.put("TouchedRect", r);
                    AppClient.appStore.put("TouchedPoint", new Point(lastX, lastY));
                    
                    // 播放音效
                    view.playSoundEffect(0);
                    
                    needUpdateUi=true;
                    ret.complete=true;
                }
            }
            else if(type.equalsIgnoreCase(TouchEvent.LONGPRESSED.toString()))
            {
                // 控件内部
                int clickX=detector.getLastX();
                int clickY=detector.getLastY();
                Rect r=new Rect();
                ActionItem clickedItem;
                synchronized (view.lock)
                {
                    // 查找被点击的项目
                    clickedItem=view.pages.hitTest(TouchEvent.LONGPRESSED, clickX, clickY, null, r);
                        
                    // 释放未被选中的元素资源
                    view.pages.clearSelection();
                }
                
                // On a hit, the long press stores the screen rect and point, then posts the item,
                // a fixed-argument message and the cancel message; with no hit, nothing is posted
                // and nothing redraws.
                if(clickedItem!=null)
                {
                    // 将最后点击的元素范围转为屏幕坐标
                    r.left+=view.screenRect.left;
                    r.top+=view.screenRect.top;
                    r.right+=view.screenRect.left;
                    r.bottom+=view.screenRect.top;
                    
                    // 将最后一次点击的位置转换成屏幕坐标
                    int lastX=clickX+view.screenRect.left;
                    int lastY=clickY+view.screenRect.top;
                    
                    // 保存最后点击位置附近的元素区域
                    // 必须保存屏幕坐标
                    AppClient.appStore.put("TouchedRect", r);
                    AppClient.appStore.put("TouchedPoint", new Point(lastX, lastY));
                    
                    // 向容器发送事件
                    view.postSimpleMessage(10004, clickedItem, 0);
                    
                    // 让图层变深
                    view.postSimpleMessage(10007, "0,100,0", 0);
            
                    // 取消所有已经发送未处理的UI回调
                    view.postSimpleMessage(10001, null, 0);
                        
                    ret.complete=true;
                }
            }
            else if(type.equalsIgnoreCase(TouchEvent.DOWN.toString()))
            {
                synchronized (view.lock)
                {
                    int downX=detector.getLastX();
                    int downY=detector.getLastY();
                    // findTabAt's return value is ignored, and DOWN always redraws.
                    view.pages.findTabAt(downX, downY);
                    
                    // 停止滚动
                    view.isFlinging=false;
            
                    // Resetting here means a new gesture starts with no pull-to-load pending.
                    view.dragState=DragState.NOTHING;
                }
            
                needUpdateUi=true;
                ret.complete=true;
            }
            else if(type.equalsIgnoreCase(TouchEvent.MOVE.toString())) // 拖动
            {
                // Deltas are per step; when both are equal in size, the horizontal axis wins.
                int deltaX=detector.getLastX()-detector.getPrevX();
                int deltaY=detector.getLastY()-detector.getPrevY();
                
                // 监听页面滚动事件
                Axis activeDir=Axis.HORIZONTAL;
                if(Math.abs(deltaX)<Math.abs(deltaY))
                    activeDir=Axis.VERTICAL;
                else
                    activeDir=Axis.HORIZONTAL;
                
                synchronized (view.lock)
                {
                    // 不再聚焦
                    view.focusedIndex=-1;
                    
                    switch (activeDir)
                    {
                        case HORIZONTAL: // 水平方向
                            if(view.contentWidth>view.width)
                            {
                                // 水平方向滚动
                                view.scrollX+=deltaX;
                                view.lastScrollTime=System.currentTimeMillis();
                                    
                                needUpdateUi=true;
                            }
                            break;
            
                        case VERTICAL: // 垂直方向
                            
                            // Each vertical step clears the pull state first, so DRAG_TOP reflects
                            // only whether this latest step reached the limit; horizontal steps
                            // leave it as it was.
                            view.dragState=DragState.NOTHING;
                            
                            if(view.contentHeight>view.height)
                            {
                                // 垂直方向滚动
                                view.scrollY+=deltaY;
                                view.lastScrollTime=System.currentTimeMillis();
                                      
                                needUpdateUi=true;
                                
                                    // 回滚是否超过下拉条
                                    int maxOverScrollDistance=(int)(UiStyle.textSizeFor(TextSize.NORMAL)*3.f);
                                    // The limit is three normal text sizes; with text size 40 it
                                    // is 120, so scrollY 100 plus a step of 30 is held at 120 and,
                                    // if hasMore, DRAG_TOP is set. Only the positive side is
                                    // limited here.
                                    if (view.scrollY>=maxOverScrollDistance)
                                    {
                                        // 停止在下拉位
                                        view.scrollY=maxOverScrollDistance;
                                        
                                        // 载入更多数据
                                        if (view.hasMore)
                                            view.dragState=DragState.DRAG_TOP;
                                    }
                            }
                            break;
                    }
            
                    // Any drag stops a fling on either axis.
                    view.isFlinging=false;
            
                    view.pages.clearSelection();
                }
            
                ret.complete=true;
            }
            else if(type.equalsIgnoreCase(TouchEvent.STROKE.toString())) // 滑过
            {
                synchronized (view.lock)
                {
                    // 不需要显示拖动条
                    view.dragState=DragState.NOTHING;
            
                    // 不再聚焦
                    view.focusedIndex=-1;
            
                    // The fling velocity is half the total displacement since DOWN, plus one.
                    int totalMove=detector.getLastX()-detector.getDownX();
                    int totalMoveY=detector.getLastY()-detector.getDownY();
                    
                    Axis activeDir=Axis.HORIZONTAL;
                    if(Math.abs(totalMove)<Math.abs(totalMoveY))
                        activeDir=Axis.VERTICAL;
                    else
                        activeDir=Axis.HORIZONTAL;
                    
                    switch (activeDir)
                    {
                        case HORIZONTAL: // 水平方向滑动
                            // The cap is half the view width; with width 720 the cap is 360, so a
                            // 500-pixel swipe gives 251 and an 800-pixel one gives 401, which is
                            // held at 360.
                            int maxVel=view.width/2;
                            if(view.contentWidth>view.width)
                            {
                                // 水平方向滚动
                                view.flingX=totalMove/2+1;
                                if(view.flingX>maxVel)
                                    view.flingX=maxVel;
                                view.lastScrollTime=System.currentTimeMillis();
                                needUpdateUi=true;
                            }
                            break;
            
                        case VERTICAL:
                            // The vertical case caps at half the view height in the same way.
                            maxVel=view.height/2;
                            if(view.contentHeight>view.height)
                            {
                                // 垂直方向滚动
                                view.flingY=totalMoveY/2+1;
                                if(view.flingY>maxVel)
                                    view.flingY=maxVel;
                                view.lastScrollTime=System.currentTimeMillis();
                                needUpdateUi=true;
                            }
                            break;
                    }
            
                    // isFlinging is set even when the content does not overflow and no velocity
                    // was written.
                    view.isFlinging=true;
            
                    view.pages.clearSelection();
                }
                
                needUpdateUi=true;
                ret.complete=true;
            }
            else if(type.equalsIgnoreCase(TouchEvent.UP.toString())) // 提起
            {
                synchronized (view.lock)
                {   
                    // Fling is switched on before clampScroll, and a true result from clampScroll
                    // forces a redraw.
                    view.isFlinging=true;
            
                    view.pages.clearSelection();
            
                    // 检查滚动是否超过边界
                    if(view.clampScroll())
                        needUpdateUi=true;
                    
                    // 向容器发送刷新数据消息
                    if(DragState.DRAG_TOP==view.dragState)
                    {
                        // Posted only when the last vertical drag step hit the limit with hasMore
                        // set, and no click, DOWN or stroke has cleared the state since.
                        int ret2=101;
                        view.postSimpleMessage(ret2, null, 0);
                    }
                    
                    if(view.exMessageHandler!=null)
                        view.exMessageHandler.enqueue(13, view.screenRect, 0);
                    
                    // Cleared after the check so that a later UP cannot post the load message
                    // again.
                    view.dragState=DragState.NOTHING;
                }
            
                ret.complete=true;
            }
        
            // One invalidate covers every branch; an exception thrown earlier skips it.
            if(needUpdateUi)
                view.invalidate();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        ret.cancelled=true;
        return ret;
    }
}

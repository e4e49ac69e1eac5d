/*
 * Turns touch gestures on a ChartView into page events, item actions, scrolling and flinging. Each
 * gesture type except long press is first offered to view.pages through dispatchTouch; a result
 * above 0 asks for a redraw, and a result of 2 or more keeps the gesture inside the page, so item
 * lookup and view scrolling are skipped. Scroll offsets, fling velocities, flingEnabled and page
 * selection are changed only while holding view.lock, and item messages to the container are
 * posted after the lock is released. One invalidate at the end redraws the view when any branch
 * asked for it.
 */
package cc.view;

import android.graphics.Point;
import android.graphics.Rect;

import cc.sync.AppClient;

import common.apkinfo.ActionItem;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;

// 处理触摸事件
class ChartTouchHandler implements RequestSender
{
    /**
     * The chart whose pages, scroll state and lock every gesture branch reads and changes.
     */
    final ChartView view;
    
    ChartTouchHandler(ChartView view)
    {
        this.view=view;
    }
    
    /**
     * Handles one gesture named by type, reading coordinates from the TouchDetector passed in
     * data; id, parameter, time and boundary are not read. Every path, including a caught
     * exception, returns with cancelled set to true, while complete is set only by branches that
     * acted on the gesture.
     */
    @Override
    public Result send(String type, int id, long parameter, Object data, long time, Object boundary)
    {
        Result ret=new Result();
        try
        {
            // A data object that is not a TouchDetector fails this cast and lands in the catch
            // below, so no branch runs.
            TouchDetector detector=(TouchDetector)data;
            boolean needUpdateUi=false;
            
            // Types are matched to the enum names without regard to case; an unknown type falls
            // through with nothing done and no redraw.
            if(type.equalsIgnoreCase(TouchEvent.CLICK.toString())) // 点击
            {
                // 控件内部点击
                ActionItem clickedItem=null;
                // These are view-local coordinates; they are shifted to screen coordinates only
                // after an item is hit.
                int clickX=detector.getLastX();
                int clickY=detector.getLastY();
                Rect r=new Rect();
                synchronized (view.lock)
                {
                    // 页面事件
                    int pageResult=view.pages.dispatchTouch(TouchEvent.CLICK, detector);
                    // Any positive page result asks for a redraw even when no item is hit.
                    needUpdateUi=pageResult>0;
                    
                    // 用户点击
                    if(pageResult<2)
                        clickedItem=view.pages.hitTest(TouchEvent.CLICK, clickX, clickY, null, r);
                    else
                        clickedItem=null;
                    
                    // 释放未被选中的元素资源
                    view.pages.clearSelection();
                }
                
                if(clickedItem!=null)
                {
                    // 向容器发送事件
                    view.postSimpleMessage(10004, clickedItem, 0);
                    
                    // 将最后点击的元素范围转为屏幕坐标
                    r.left+=view.screenRect.left;
                    // For example, an item rect of (10,20,50,60) in a view whose screenRect starts
                    // at (100,200) is stored as (110,220,150,260).
                    r.top+=view.screenRect.top;
                    r.right+=view.screenRect.left;
                    r.bottom+=view.screenRect.top;
                    
                    // 将最后一次点击的位置转换成屏幕坐标
                    int lastX=clickX+view.screenRect.left;
                    int lastY=clickY+view.screenRect.top;
                    
                    // 保存最后点击位置附近的元素区域
                    // 必须保存屏幕坐标
                    AppClient.appStore.put("TouchedRect", r);
                    // The long-press branch and FlowTouchHandler store the rect and point under
                    // these same keys.
                    AppClient.appStore.put("TouchedPoint", new Point(lastX, lastY));
                    
                    // 播放音效
                    view.playSoundEffect(0);
                        
                    // A hit always redraws, whatever the page result was.
                    needUpdateUi=true;
                    ret.complete=true;
                }
                else
                {
                    // With no item under the finger, or when the page kept the click, the
                    // click-space action is posted with the same message code as an item click,
                    // but only if one is set.
                    synchronized (view.lock)
                    {
                        if(view.clickSpaceAction!=null)
                        {
                            // 向容器发送事件
                            view.postSimpleMessage(10004, view.clickSpaceAction, 0);
                
                            // 播放音效
                            view.playSoundEffect(0);
                            
                            needUpdateUi=true;
                            ret.complete=true;
                        }
                    }
                }
            }
            else if(type.equalsIgnoreCase(TouchEvent.LONGPRESSED.toString()))
            {
                // 控件内部
                ActionItem clickedItem=null;
                int clickX=detector.getLastX();
                int clickY=detector.getLastY();
                Rect r=new Rect();
                // A long press stops at item lookup when the pages return 2 or more, and then the
                // element keeps the gesture (a held recorder); unlike a click, it does not redraw
                // for a page result of 1.
                synchronized (view.lock)
                {
                    // 用户点击
                    if(view.pages.dispatchTouch(TouchEvent.LONGPRESSED, detector)<2)
                    {
                        // Selection is cleared only on this path, so when the page keeps the long
                        // press its selection stays as it is.
                        clickedItem=view.pages.hitTest(TouchEvent.LONGPRESSED, clickX, clickY, null, r);
                        // 释放未被选中的元素资源
                        view.pages.clearSelection();
                    }
                }
                
                // On a hit the item message follows the stored rect and point, and a second
                // message with a fixed argument string follows it; the cancelling message below is
                // posted whether or not an item was hit. This branch never sets needUpdateUi, so
                // it never redraws.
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
                        
                    ret.complete=true;
                }
            
                // 取消所有已经发送未处理的UI回调
                view.postSimpleMessage(10001, null, 0);
            }
            else if(type.equalsIgnoreCase(TouchEvent.DOWN.toString()))
            {
                synchronized (view.lock)
                {
                    // findTabAt runs before the page sees DOWN, so the tab under the finger is
                    // located first; its return value is ignored.
                    int downX=detector.getLastX();
                    int downY=detector.getLastY();
                    view.pages.findTabAt(downX, downY);
                    
                    // 停止滚动
                    view.flingEnabled=false;
            
                    // 页面事件
                    view.pages.dispatchTouch(TouchEvent.DOWN, detector);
                }
            
                // DOWN always redraws, even when the page ignores it.
                needUpdateUi=true;
                ret.complete=true;
            }
            else if(type.equalsIgnoreCase(TouchEvent.MOVE.toString())) // 拖动
            {
                // Deltas come from the previous sample, so scroll offsets grow step by step; for
                // example prev (100,300) and last (104,290) give deltaX 4 and deltaY -10.
                int deltaX=detector.getLastX()-detector.getPrevX();
                int deltaY=detector.getLastY()-detector.getPrevY();
                synchronized (view.lock)
                {
                    // 页面事件
                    int pageResult=view.pages.dispatchTouch(TouchEvent.MOVE, detector);
                    needUpdateUi=pageResult>0;
                    
                    // 监听页面滚动事件
                    Orientation2 activeDir=Orientation2.HORIZONTAL;
                    // The larger delta picks the axis and a tie goes horizontal, so the example
                    // above scrolls only vertically, by -10.
                    if(Math.abs(deltaX)<Math.abs(deltaY))
                        activeDir=Orientation2.VERTICAL;
                    else
                        activeDir=Orientation2.HORIZONTAL;
                    
                    // 滚动页面
                    if(pageResult<2)
                    {
                        switch (activeDir)
                        {
                            case HORIZONTAL:
                                // Scrolling happens only when content overflows the view on that
                                // axis; the offset is not bounded here, and clampScroll on UP
                                // handles that.
                                if(view.contentWidth>view.width)
                                {
                                    view.scrollX+=deltaX;
                                    view.lastScrollTime=System.currentTimeMillis();
                                    
                                    needUpdateUi=true;
                                }
                                break;
            
                            case VERTICAL:
                                if(view.contentHeight>view.height)
                                {
                                    view.scrollY+=deltaY;
                                    view.lastScrollTime=System.currentTimeMillis();
                                    
                                    needUpdateUi=true;
                                }
                                break;
                        }
            
                        view.pages.clearSelection();
                    }
            
                    // Dragging always turns fling off, whether or not the page kept the move.
                    view.flingEnabled=false;
                }
            
                ret.complete=true;
            }
            else if(type.equalsIgnoreCase(TouchEvent.STROKE.toString())) // 滑过
            {
                synchronized (view.lock)
                {
                    // 页面事件
                    boolean pageEventPrevent=view.pages.dispatchTouch(TouchEvent.STROKE, detector)>=2;
   
                    // 监听页面跳页事件
                    if(!pageEventPrevent)
                    {
                        // Uses the total displacement since DOWN, not the last step, as the fling
                        // velocity.
                        int totalMove=detector.getLastX()-detector.getDownX();
                        int totalMoveY=detector.getLastY()-detector.getDownY();
                        
                        Orientation2 activeDir=Orientation2.HORIZONTAL;
                        if(Math.abs(totalMove)<Math.abs(totalMoveY))
                            activeDir=Orientation2.VERTICAL;
                        else
                            activeDir=Orientation2.HORIZONTAL;
                        
                        switch (activeDir)
                        {
                            case HORIZONTAL: // 水平方向滑动
                                // The velocity is capped from above at the view width; with width
                                // 720, a 900-pixel swipe gives 720, while a 300-pixel swipe keeps
                                // 300.
                                int maxVel=view.width;
                                if(view.contentWidth>view.width)
                                {
                                    // 水平方向滚动
                                    view.flingVelocityX=totalMove;
                                    if(view.flingVelocityX>maxVel)
                                        view.flingVelocityX=maxVel;
                                    view.lastScrollTime=System.currentTimeMillis();
                                    needUpdateUi=true;
                                }
                                break;
            
                            case VERTICAL:
                                // The vertical case caps at the view height in the same way.
                                maxVel=view.height;
                                if(view.contentHeight>view.height)
                                {
                                    // 垂直方向滚动
                                    view.flingVelocityY=totalMoveY;
                                    if(view.flingVelocityY>maxVel)
                                        view.flingVelocityY=maxVel;
                                    view.lastScrollTime=System.currentTimeMillis();
                                    needUpdateUi=true;
                                }
                                break;
                        }
                    }
                    
                    // flingEnabled is set even when the page kept the stroke or the content does
                    // not overflow; only the velocity fields depend on those checks.
                    view.flingEnabled=true;
            
                    view.pages.clearSelection();
                }
                
                // A stroke always redraws.
                needUpdateUi=true;
                ret.complete=true;
            }
            else if(type.equalsIgnoreCase(TouchEvent.UP.toString())) // 提起
            {
                synchronized (view.lock)
                {
                    // 页面事件
                    if(view.pages.dispatchTouch(TouchEvent.UP, detector)>0)
                        needUpdateUi=true;
            
                    // clampScroll runs after fling is turned back on, and its true result forces a
                    // redraw.
                    view.flingEnabled=true;
            
                    view.pages.clearSelection();
            
                    // 检查滚动是否超过边界
                    if(view.clampScroll())
                        needUpdateUi=true;
                    
                    // When an external handler is set, it gets message 13 with the view's screen
                    // rect after every UP.
                    if(view.exMessageHandler!=null)
                        view.exMessageHandler.enqueue(13, view.screenRect, 0);
                }
            
                ret.complete=true;
            }
        
            // A single invalidate covers all branches; an exception thrown earlier skips it.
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

/*
 * Maps touches on a FirstPageView to one container message: a click or a stroke posts message 101
 * with zero arguments, while moves and long presses do nothing beyond the log. Every gesture type
 * is logged first, and the result always comes back with cancelled set, even after a caught
 * exception.
 */
package cc.view;

import android.util.Log;

import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.view.TouchEvent;

// 处理触摸事件
class FirstPageTouchHandler implements RequestSender
{
   final FirstPageView view;
   
   FirstPageTouchHandler(FirstPageView view)
   {
       this.view=view;
   }
   
   @Override
   public Result send(String type, int id, long parameter, Object data, long time, Object boundary)
   {
      Log.i(getClass().getSimpleName(), type);
      
      Result ret=new Result();
      try
      {
         if (type.equalsIgnoreCase(TouchEvent.CLICK.toString())) // 点击
         {
            // Click and stroke post the same message, so both gestures act alike for this view.
            view.postMessage(101, 0, 0, null, 0);
            
            ret.complete=true;
         }
         else if (type.equalsIgnoreCase(TouchEvent.MOVE.toString())) // 移动
         {
         }
         else if (type.equalsIgnoreCase(TouchEvent.STROKE.toString())) // 滑动
         {
            view.postMessage(101, 0, 0, null, 0);
            
            ret.complete=true;
         }
         else if (type.equalsIgnoreCase(TouchEvent.LONGPRESSED.toString()))
         {
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      ret.cancelled=true;
      return ret;
   }
}

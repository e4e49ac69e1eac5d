/*
 * Forwards progress notifications to one Android Handler set through SetHandler; NotifyProgress
 * packs action, silent flag and text into a Message under the registered what code. Both methods
 * take the same lock, so a message never pairs a handler from one SetHandler call with a what from
 * another.
 */
package cc.jni;

import android.os.Handler;
import android.os.Message;

public class NotifyCallback {
    // 通知回调（通常用来显示到进度条上）
    private static Handler g_MsgHandler = null;          // 通信管道
    private static int g_MsgHandlerWhat = 0;             // 消息操作码
    private static Object g_Locker = new Object();      // 消息锁
    // 添加一个进度通知消息到管道上
    public static void NotifyProgress(int action, int silent, String content) {
        synchronized(g_Locker) {
            // Until a non-null handler is set, notifications are dropped.
            if(g_MsgHandler != null) {
                Message msg = new Message();
                msg.what = g_MsgHandlerWhat;
                msg.arg1 = action;
                msg.arg2 = silent;      // 静默标记
                msg.obj = content;
                g_MsgHandler.sendMessage(msg);
            }
        }
    }

    // 设置消息回调
    public static void SetHandler(Handler handler, int what) {
        synchronized(g_Locker) {
            g_MsgHandler = handler;
            g_MsgHandlerWhat = what;
        }
    }
}

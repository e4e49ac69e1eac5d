/*
 * Forwards progress reports to one shared Handler. SetHandler stores the handler and message code,
 * and NotifyProgress posts a message carrying two ints and a string. Both use the same lock, and
 * nothing is sent while the handler is null.
 */
package map.service;

import android.os.Handler;
import android.os.Message;

public class NotifyCallback {
	private static Handler g_MsgHandler = null;
	private static int g_MsgHandlerWhat = 0;
	private static Object g_Locker = new Object();

	public static void NotifyProgress(int arg1, int arg2, String obj) {
		synchronized (g_Locker) {
			if (g_MsgHandler != null) {
				Message message = new Message();
				message.what = g_MsgHandlerWhat;
				message.arg1 = arg1;
				message.arg2 = arg2;
				message.obj = obj;
				g_MsgHandler.sendMessage(message);
			}
		}
	}

	public static void SetHandler(Handler g_MsgHandler, int g_MsgHandlerWhat) {
		synchronized (g_Locker) {
			NotifyCallback.g_MsgHandler = g_MsgHandler;
			NotifyCallback.g_MsgHandlerWhat = g_MsgHandlerWhat;
		}
	}
}

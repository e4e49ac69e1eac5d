/*
 * Android Handler that packs an int code, two int args and an object into a Message and posts it
 * at once or after a delay in milliseconds. The overloads taking an object stamp an ActionItem's
 * updatedTime with the current time before queuing it.
 */
package common.apkinfo;

import android.os.Handler;
import android.os.Message;

public class DelayedHandler extends Handler {

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so this must be
     * created on a thread that has one.
     */
    @SuppressWarnings("WeakerAccess")
    public DelayedHandler() {
        super();
    }

    public void enqueue(int what, int arg1, int arg2, Object obj, long delay) {

        if (obj != null && (obj instanceof ActionItem)) {
            ((ActionItem) obj).updatedTime = System.currentTimeMillis();
        }

        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;

        if (delay == 0) {
            sendMessage(msg);
        } else {
            sendMessageDelayed(msg, delay);
        }
    }

    public void enqueue(int what, Object obj, long delay) {

        if (obj != null && (obj instanceof ActionItem)) {
            ((ActionItem) obj).updatedTime = System.currentTimeMillis();
        }

        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;

        if (delay == 0) {
            sendMessage(msg);
        } else {
            sendMessageDelayed(msg, delay);
        }
    }

    public void enqueue(int what, long delay) {

        Message msg = new Message();
        msg.what = what;

        if (delay == 0) {
            sendMessage(msg);
        } else {
            sendMessageDelayed(msg, delay);
        }

    }
}

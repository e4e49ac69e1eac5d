/*
 * A view group that hosts a form's views. It takes whatever size its parent offers, measures every
 * child with the same specs, and stretches only children whose class is exactly FrameLayout over
 * its whole area. sendMessage posts to its RefreshHandler, which redraws the container for one
 * message type.
 */
package cc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import common.apkinfo.DelayedHandler;

public class FormContainer extends ViewGroup {
    protected Object		lock = new Object();
	protected RefreshHandler	refreshHandler = new RefreshHandler(this);
    protected String		formName = null;
	protected DelayedHandler	listener = null;
	protected int			offsetX = 0;
	protected int			offsetY = 0;

    public FormContainer(Context context) {
        super(context);
    }

    /**
     * A delay of zero sends the message at once; any other value delays it by that many
     * milliseconds.
     */
    public void sendMessage(int type, Object data, long delay) {
        Message message = new Message();
        message.what = type;
        message.obj = data;
        if (delay == 0)
            refreshHandler.sendMessage(message);
        else
            refreshHandler.sendMessageDelayed(message, delay);
    }
    public void setListener(DelayedHandler listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();

        // An empty container only logs a warning that names the form.
        if (count == 0) {
            Log.w(getClass().getSimpleName(), String.format("onLayout(%s, %d, %d, %d, %d) childCount = %d, form = %s",
                    changed, left, top, right, bottom, count, formName));
        }
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // This is an exact class test, so FrameLayout subclasses and all other views are never
            // laid out here.
            if (v.getClass().equals(FrameLayout.class))
                v.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the offered size whatever the spec mode, so this container never wraps its content.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}

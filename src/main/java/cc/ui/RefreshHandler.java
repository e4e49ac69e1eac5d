/*
 * A handler that invalidates its FormContainer, forcing a redraw, when a message of the one type
 * it checks arrives. Other messages are ignored, and errors are printed rather than thrown.
 */
package cc.ui;

import android.os.Message;

import common.apkinfo.DelayedHandler;

public class RefreshHandler extends DelayedHandler {
    final FormContainer container;

    protected RefreshHandler(FormContainer container) {
        super();
        this.container = container;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (msg.what == 0x00002711)
                container.invalidate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Full-screen activity that hosts a ScreenSaverView and consumes back and home key events.
 * onAttachedToWindow marks the window as keyguard type before the superclass attaches it, and
 * onCreate builds the view and gives it the ActivityHandler controller. The back-press and key
 * overrides swallow navigation.
 */
package cc.screensaver;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class ScreenSaverActivity extends Activity 
{
    protected ScreenSaverView screenView = null;
    protected ActivityHandler controller = new ActivityHandler(this);

    // 设置为锁屏窗口类型
    @Override
    public void onAttachedToWindow() {
        // A failure to set the type is printed and ignored, so the activity still attaches with
        // its default window type.
        try {
            Window window = this.getWindow();
            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
        } catch(Exception e) { e.printStackTrace(); }
        super.onAttachedToWindow();
    }

    // 阻截返回键
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getSimpleName(), String.format("onCreate"));
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, since window features must be
        // requested before content is set.
        try {
            // 全屏幕任务
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            screenView = new ScreenSaverView(this, null);
            screenView.setExMessageHandler(controller);
            setContentView(screenView);
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {
        Log.i(this.getClass().getSimpleName(), String.format("onDestroy"));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks back and home as handled; every other key returns false so the
        // default handling still runs.
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:     // 返回键，拦截
        case KeyEvent.KEYCODE_HOME:     // Home键，拦截
            break;
        default:
            ret = false;
        }
        return ret;
    }
}

package cc.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButtonTouchListenerTest {
    private static int faceColor(Button b) {
        return ((GradientDrawable) b.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void pressAndReleaseSwapTheButtonShapes() {
        Button b = new Button(RuntimeEnvironment.getApplication());
        ButtonTouchListener listener = new ButtonTouchListener();
        long t = SystemClock.uptimeMillis();
        listener.onTouch(b, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0xFF1C4F8C, faceColor(b));
        listener.onTouch(b, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0xFF3584E4, faceColor(b));
    }
}

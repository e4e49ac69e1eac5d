/*
 * Tests ViewBase's message handling and its release of bitmaps. Host records each message's what
 * code and claims only 42, so every other message goes on to ViewBase's common handling. Posted
 * messages wait on the main looper and run only when the test idles it through Robolectric's
 * shadow.
 */
package common.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewMessageHandlerTest {

    static class Host extends ViewBase {
        final List<Integer> seen = new ArrayList<Integer>();

        Host(Context context) {
            super(context, null);
        }

        @Override
        protected boolean handleMessage(Message msg) {
            seen.add(msg.what);
            // Returning false hands the message on to the common handling.
            return msg.what == 42;
        }

        @Override
        protected void onLayoutViews() {
        }
    }

    @Test
    public void postedMessagesReachTheViewFirstThenTheCommonCodes() {
        Host view = new Host(RuntimeEnvironment.getApplication());
        view.postSimpleMessage(42, null, 0);
        // The view declines 10003, so the handler applies the style change itself.
        view.postMessage(10003, 1, 0, Color.RED, 0);
        // Idling the main looper runs the queued messages in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(42, 10003), view.seen);
        // The declined 10003 message, carrying Color.RED, ends up as the view's background colour.
        assertEquals(Color.RED, view.bkColor);
    }

    @Test
    public void releaseViewsPassesOverAPictureThatDidNotLoad() {
        Host view = new Host(RuntimeEnvironment.getApplication());
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication());
        // The item is keyed "b" with the NO_CACHE policy and is added before any bitmap refers to
        // it.
        CacheItem item = new CacheItem("b", -1, -1, 0, CachePolicy.NO_CACHE);
        cache.add(item);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // a view's fetch gives null for a picture that did not load
        view.viewList = new CachedBitmap[] { null, new CachedBitmap(cache, item, bitmap) };
        // The null slot is passed over, the loaded bitmap is recycled, and the list is cleared.
        view.releaseViews(cache);
        assertNull(view.viewList);
        assertTrue(bitmap.isRecycled());
    }
}

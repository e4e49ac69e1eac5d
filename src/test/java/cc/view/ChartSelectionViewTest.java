/*
 * Checks that dragging a ChartSelectionView scrolls it by the distance between consecutive touch
 * points. The test gives the view a page holding a 2000-pixel-tall rect. It then lays the view out
 * at 480×400 and draws it, so its content is taller than the view, before sending DOWN and two
 * MOVE events.
 */
package cc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import cc.sync.AppClient;
import cc.sync.AppController;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;

import map.view.MapModulesEndToEndTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartSelectionViewTest {

	@After
	public void tearDown() {
		// mainLogic is static, so it is cleared after each test; otherwise the next test would
		// find this test's controller bound to a destroyed activity.
		AppClient.mainLogic = null;
	}

	@Test
	public void draggingScrollsByTheStepFromThePreviousPoint() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AppClient.mainLogic = new AppController(activity, new DelayedHandler());
		ChartSelectionView view = new ChartSelectionView(activity, null);
		view.setProperty("action", new ActionItem("", "view.set.page", "",
				"type='KEYWORDS';PageType='Content';PageId='p1';[!entity!]type='Rect';id='r';width='100';height='2000'[!entity!]"));
		// Idles the main looper so that work posted while the page was set runs before layout and
		// drawing measure the content.
		shadowOf(Looper.getMainLooper()).idle();
		view.layout(0, 0, 480, 400);
		view.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)));
		// Precondition: with content no taller than the view there would be nothing to scroll, and
		// the last assertion would say nothing.
		assertTrue(view.contentHeight > view.height);

		MapModulesEndToEndTest.touch(view, MotionEvent.ACTION_DOWN, 100, 300);
		MapModulesEndToEndTest.touch(view, MotionEvent.ACTION_MOVE, 100, 240);
		int before = view.scrollY;
		MapModulesEndToEndTest.touch(view, MotionEvent.ACTION_MOVE, 100, 190);
		// The last move goes from y=240 to y=190, a 50-pixel step, so scrollY must change by
		// exactly 50. Measuring from the DOWN point at y=300 would give 110 instead.
		assertEquals(before - 50, view.scrollY);
	}
}

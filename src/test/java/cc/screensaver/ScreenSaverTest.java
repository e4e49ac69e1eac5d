package cc.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import common.apkinfo.BitmapCache;
import common.ui.view.ImageCache;

import icar.app.ECM.HCXY.CCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {

	static void touch(ScreenSaverView view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void screenOffOpensTheSaverAndTheLeftSwipeReturnsToTheApp() {
		BitmapCache saved = ImageCache.memoryCache;
		ImageCache.memoryCache = new BitmapCache();
		Application app = RuntimeEnvironment.getApplication();
		ScreenSaverService service = Robolectric.buildService(ScreenSaverService.class).create().get();
		// what the app's binding does once connected
		new ScreenSaverConnection().onServiceConnected(null, service.onBind(new Intent()));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenSaverActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<ScreenSaverActivity> saver = Robolectric.buildActivity(ScreenSaverActivity.class, started).setup();
		ScreenSaverView view = saver.get().screenView;
		view.layout(0, 0, 480, 800);
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertTrue(view.checkViewsReady());
		assertNotNull(view.viewList[0].bitmap);

		// drag the knob from the centre onto the left target and let go
		touch(view, MotionEvent.ACTION_DOWN, view.centerPoint.x, view.centerPoint.y);
		touch(view, MotionEvent.ACTION_MOVE, (view.centerPoint.x + view.leftTarget.x) / 2, view.leftTarget.y);
		touch(view, MotionEvent.ACTION_MOVE, view.leftTarget.x, view.leftTarget.y);
		touch(view, MotionEvent.ACTION_UP, view.leftTarget.x, view.leftTarget.y);
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(CCActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(saver.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		ImageCache.memoryCache = saved;
	}
}

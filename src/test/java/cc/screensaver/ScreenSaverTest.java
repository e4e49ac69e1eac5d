/*
 * Drives the screen saver end to end inside the app that ChatEndToEndTest starts. After login,
 * RunApp.screenOff returns the saver activity, and MapModulesEndToEndTest.touch feeds the knob a
 * drag from the centre to the left target. The saver's next started intent is then handed to the
 * running CCActivity through its controller. The page view captured before screen off must be the
 * very same object afterwards, so the return reuses the running form instead of building a new
 * one.
 */
package cc.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;

import cc.view.ChatEndToEndTest;
import map.view.MapModulesEndToEndTest;

import icar.app.ECM.HCXY.CCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import robo.RunApp;

/** The screen saver from the app's start: the activity binds its service, SCREEN_OFF shows the saver, the unlock swipe goes back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSaverTest {
	/** The app as the chat end-to-end test starts it (its services bound as Android binds them). */
	final ChatEndToEndTest chat = new ChatEndToEndTest();

	@Before
	public void start() throws Exception {
		// Every test starts the app again through the shared fixture.
		chat.start();
	}

	@After
	public void stop() {
		// Stopping afterwards keeps one test's running app from reaching the next.
		chat.stop();
	}

	@Test
	public void screenOffOpensTheSaverAndTheLeftSwipeReturnsToTheForm() throws Exception {
		CCActivity app = chat.app.get();
		chat.login("demo", "demo123");
		// Kept so it can be compared by identity after the return.
		android.view.View form = RunApp.page(app);
		ScreenSaverActivity saver = (ScreenSaverActivity) RunApp.screenOff(app);
		ScreenSaverView view = saver.screenView;
		// Touches are sent only once the views report ready and the first one has its bitmap.
		assertTrue(view.checkViewsReady());
		assertNotNull(view.viewList[0].bitmap);

		// drag the knob from the centre onto the left target and let go
		MapModulesEndToEndTest.touch(view, MotionEvent.ACTION_DOWN, view.centerPoint.x, view.centerPoint.y);
		// The middle move goes halfway in x at the target's height; for example, a centre x of 400
		// and a target x of 100 give 250.
		MapModulesEndToEndTest.touch(view, MotionEvent.ACTION_MOVE, (view.centerPoint.x + view.leftTarget.x) / 2, view.leftTarget.y);
		MapModulesEndToEndTest.touch(view, MotionEvent.ACTION_MOVE, view.leftTarget.x, view.leftTarget.y);
		MapModulesEndToEndTest.touch(view, MotionEvent.ACTION_UP, view.leftTarget.x, view.leftTarget.y);
		// Advancing the main looper by 500 ms lets the posted work after the release run.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

		// The intent the saver started must lead back to CCActivity, and the saver must be
		// finishing.
		Intent back = shadowOf(saver).getNextStartedActivity();
		assertEquals(CCActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(saver.isFinishing());
		// under the manifest's launch mode Android hands the intent to the running CCActivity, which shows the user's form
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		// Robolectric does not deliver the started intent by itself, so it is passed by hand to
		// the running activity.
		chat.app.newIntent(back);
		assertEquals("form_home", app.getCurrentFormName());
		// The same form view object means the page was not rebuilt.
		assertSame(form, RunApp.page(app));
	}
}

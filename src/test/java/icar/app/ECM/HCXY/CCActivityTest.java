/*
 * Drives CCActivity under Robolectric with native graphics: setUp marks external storage mounted
 * and builds the activity through its full lifecycle, and tearDown destroys it so each test gets a
 * fresh one. page returns the top child of the content view, which the activity replaces as it
 * moves between pages, and runUntil draws and steps the looper until that page has the wanted
 * class. The tests follow the splash to welcome path, open and close forms through posted actions,
 * and run an app action that ends in a MessageDialog.
 */
package icar.app.ECM.HCXY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import cc.sync.AppClient;
import cc.ui.MessageDialog;
import cc.view.FirstPageView;
import cc.view.WelcomeView;

import common.apkinfo.ActionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CCActivityTest {
	static final String FORM = "<configuration><form title='%s'></form></configuration>";

	ActivityController<CCActivity> controller;
	CCActivity activity;

	@Before
	public void setUp() {
		// The storage state is set before setup because the activity already runs its start-up
		// during setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(CCActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	View page() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws the window and runs the main looper in 50 ms steps until the page is of the class. */
	boolean runUntil(Class<?> pageClass, long millis) throws InterruptedException {
		View decor = activity.getWindow().getDecorView();
		// The frame matches the window's size, so each step draws the whole window into it.
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// The loop ends at the time limit or when the page has the class; 15000 ms in 50 ms steps
		// allows up to 300 rounds.
		for (long t = 0; t < millis && !pageClass.isInstance(page()); t += 50) {
			decor.draw(new Canvas(frame));
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			// A short real sleep gives background threads time to post their results between
			// looper steps.
			Thread.sleep(2);
		}
		return pageClass.isInstance(page());
	}

	@Test
	public void firstRunGoesFromTheSplashToTheWelcomePage() throws Exception {
		assertTrue(page() instanceof FirstPageView);
		// Setup registers the activity as AppClient.mainActivity.
		assertEquals(AppClient.mainActivity, activity);
		assertTrue(runUntil(WelcomeView.class, 15000));
		assertEquals(PageType.WELCOME, activity.state);
	}

	@Test
	public void formActionsActivateAndCloseForms() throws Exception {
		// Forms are looked up in the app store under "forms/" plus their name, each with a title
		// from the template.
		AppClient.appStore.put("forms/form_a", String.format(FORM, "A"));
		AppClient.appStore.put("forms/form_b", String.format(FORM, "B"));
		activity.postAction(30, new ActionItem("", "Form.Activate", "form_a", ""), 0);
		// The lowercase tag works too, and form_b, activated last, becomes the current form.
		activity.postAction(30, new ActionItem("", "form.activate", "form_b", ""), 0);
		ShadowLooper.idleMainLooper();
		assertEquals("form_b", activity.getCurrentFormName());
		// Closing takes off the current form_b, which leaves form_a current.
		activity.postAction(30, new ActionItem("", "Form.Close", "", ""), 0);
		ShadowLooper.idleMainLooper();
		assertEquals("form_a", activity.getCurrentFormName());
	}

	@Test
	public void otherActionsRunThroughTheAppLogic() throws Exception {
		// App.ShowMessage runs on a task thread and answers with code 10: a message dialog
		activity.postAction(30, new ActionItem("", "App.ShowMessage", "", "message=\"hi\";"), 0);
		// Polls up to 100 times at 20 ms, about 2 s, running the main looper each round so the
		// dialog posted from the task thread can appear.
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof MessageDialog); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
	}
}

/*
 * Checks that PictureLoadThread calls the view's loadPicture without holding the view's lock, by
 * overriding loadPicture to record Thread.holdsLock.
 */
package cc.view;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureViewTest {
	@Test
	public void thePictureLoadsWithoutHoldingTheViewsDrawLock() {
		// Starting at true makes the test fail if loadPicture is never called.
		boolean[] held = {true};
		PictureView view = new PictureView(Robolectric.setupActivity(Activity.class), null) {
			@Override
			protected boolean loadPicture() {
				held[0] = Thread.holdsLock(lock);
				return true;
			}
		};
		new PictureLoadThread(view).run();
		assertFalse(held[0]);
	}
}

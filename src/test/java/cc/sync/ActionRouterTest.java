/*
 * Dispatches single ActionItems through ActionRouter and checks both the returned ErrorCode and
 * what reaches the ui handler. The main looper is idled before posted is read, so any queued
 * message is delivered first. Each test builds its own router over the same recording handler.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.ui.view.ViewElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionRouterTest {
	final ArrayList<Message> posted = new ArrayList<Message>();
	final DelayedHandler ui = new DelayedHandler() {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because Android recycles a Message once it has been handled.
			posted.add(Message.obtain(msg));
		}
	};
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theTagPicksTheHandlerIgnoringCase() {
		ActionRouter router = new ActionRouter(app, ui);
		// The upper-case tag still picks the ShowMessage handler.
		assertEquals(ErrorCode.OK, router.dispatch(new ActionItem("", "app.SHOWMESSAGE", "", "hello"), 0, '\1', null, null, ui).type);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, posted.size());
		// That handler posts what 10 with the item's target ("hello") as the message object.
		assertEquals(10, posted.get(0).what);
		assertEquals("hello", posted.get(0).obj);
	}

	@Test
	public void requestEntriesRunAsActionsWithTheTargetAsData() {
		ActionRouter router = new ActionRouter(app, ui);
		// Id 7 is passed to dispatch and is not part of the item.
		router.dispatch(new ActionItem("", "Form.Invalidate", "", ""), 7, '\1', null, null, ui);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, posted.get(0).what);
		// The id passed to dispatch, not a field of the item, becomes the object of the what 9
		// message.
		assertEquals(7, posted.get(0).obj);
	}

	@Test
	public void fileDeleteDeletesOnlyInsideTheFilesFolder() throws Exception {
		// A static that File.Delete resolves names against. It is saved here and restored in
		// finally because other tests share it.
		String base = ViewElement.defaultText;
		File dir = Files.createTempDirectory("files").toFile(), inside = new File(dir, "in/a.voc"), outside = new File(dir, "b.voc");
		inside.getParentFile().mkdirs();
		inside.createNewFile();
		outside.createNewFile();
		// The folder is set to in/, so "../b.voc" points at the sibling file outside it.
		ViewElement.defaultText = inside.getParent();
		try {
			ActionRouter router = new ActionRouter(app, ui);
			// The escaping name is refused with INVALID_INPUT and the outside file stays.
			assertEquals(ErrorCode.INVALID_INPUT, router.dispatch(new ActionItem("", "File.Delete", "../b.voc", ""), 0, '\1', null, null, ui).type);
			assertTrue(outside.exists());
			// A plain name inside the folder is deleted and returns OK.
			assertEquals(ErrorCode.OK, router.dispatch(new ActionItem("", "File.Delete", "a.voc", ""), 0, '\1', null, null, ui).type);
			assertFalse(inside.exists());
		} finally {
			ViewElement.defaultText = base;
		}
	}

	@Test
	public void anUnknownOrMissingTagRunsNothing() {
		ActionRouter router = new ActionRouter(app, ui);
		assertEquals(ErrorCode.UNKNOWN, router.dispatch(new ActionItem("", "No.Such", "", "x"), 0, '\1', null, null, ui).type);
		// An empty ActionItem, with no tag at all, is also UNKNOWN.
		assertEquals(ErrorCode.UNKNOWN, router.dispatch(new ActionItem(), 0, '\1', null, null, ui).type);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither unknown dispatch posts any message.
		assertTrue(posted.isEmpty());
	}
}

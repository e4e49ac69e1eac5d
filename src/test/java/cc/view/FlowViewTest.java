/*
 * Checks that a FlowView given a chat-initialize action reads chat and message files laid out as
 * the sync writes them. It also checks that a message line's markup escapes a quote. Static
 * AppClient state is set up before the view is built and cleared after each test.
 */
package cc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cc.sync.AppClient;
import cc.sync.AppController;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.store.RecordStore;
import common.ui.UiStyle;
import common.ui.view.ImageCache;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowViewTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void tearDown() {
		// AppClient fields are static, so clearing them keeps one test's controller, folder,
		// session and theme from reaching another.
		AppClient.mainLogic = null;
		AppClient.tempDir = null;
		AppClient.sessionStore.clear();
		UiStyle.defaultTheme = null;
	}

	/**
	 * Writes one record file from alternating key and value arguments; an odd count would read
	 * past the array at pairs[i + 1].
	 */
	static void save(String path, String token, String... pairs) {
		RecordStore rs = new RecordStore(path, token);
		for (int i = 0; i < pairs.length; i += 2)
			rs.put(pairs[i], pairs[i + 1]);
		rs.save();
	}

	@Test
	public void chatInitializeReadsTheChatFilesThatTheSyncWrites() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AppClient.mainLogic = new AppController(activity, new DelayedHandler());
		AppClient.tempDir = temp.getRoot().getPath();
		UiStyle.defaultTheme = new ImageCache(activity);
		AppClient.sessionStore.put("user_guid", "5");
		// The package name is the record token both when the files are written here and when the
		// view reads them, so the two must match.
		String token = activity.getPackageName();
		// the layout ChatSyncThread, MessageSender and ChatFilesListAction use
		String dir = AppClient.tempDir + "/5";
		new File(dir + "/sending").mkdirs();
		// The chat file lists two stored messages and one still sending, whose file sits in the
		// sending subfolder. The view is expected to count all three as pages.
		save(dir + "/chat_9.dat", token, "msgs", "11,12", "sending", "13");
		save(dir + "/msg_11.dat", token, "id", "11", "flow", "1", "flags", "1", "text", "hi", "sender", "7", "sent", "2026-1-2 10:00:00");
		save(dir + "/msg_12.dat", token, "id", "12", "flow", "2", "flags", "1", "text", "there", "sender", "5", "sent", "2026-1-2 10:01:00");
		save(dir + "/sending/msg_13.dat", token, "id", "13", "flow", "-1", "flags", "1", "text", "wait", "sender", "5", "sent", "2026-1-2 10:02:00");

		FlowView view = new FlowView(activity, null);
		view.setProperty("action", new ActionItem("", "notify.ChatInitialize", "9", ""));
		// Idling the main looper runs the work the action posted there, so the page count is read
		// only after initialization has finished.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, view.getProperty("PagesCount"));

		// a plain line's quote stays inside its text attribute
		RecordStore line = new RecordStore(null, token);
		line.put("flags", "1");
		line.put("text", "it's here");
		line.put("sent", "2026-1-2 10:03:00");
		// The expected markup shows the apostrophe turned into a backtick, so it cannot close the
		// quoted text attribute.
		assertTrue(view.buildMessageMarkup(null, line, 5, view.listener).contains("SMALL!}it`s here';"));
	}
}

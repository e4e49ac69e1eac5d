/*
 * Shows each dialog type on a plain activity and checks that it lays out its button bar, content
 * bar and resources. MessageDialog and ConfirmDialog must load a title icon. The DATETIME date
 * dialog holds both pickers in its content bar with three buttons. UpdateDialog opens even for an
 * apk path that does not exist, and PopupDialog places its content panel in its container. The
 * last test checks that the date dialog's first button sends its positive action.
 */
package cc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import common.apkinfo.ApkInfo;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void eachDialogOpensWithItsLayoutAndResources() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		MessageDialog message = new MessageDialog(activity, "Note", true);
		message.setLevel(MessageLevel.ERROR);
		message.setMessage("disk full");
		ConfirmDialog confirm = new ConfirmDialog(activity, "Sure?", true);
		confirm.setMessage("delete it");
		ProgressMessageDialog progress = new ProgressMessageDialog(activity, "Busy", false);
		DateTimeDialog date = new DateTimeDialog(activity, "", true);
		date.setType(PickerType.DATETIME);
		ApkInfo latest = new ApkInfo();
		latest.packageName = activity.getPackageName();
		latest.path = "/nonexistent/app.apk";
		UpdateDialog update = new UpdateDialog(activity, "Update", true);
		update.setUpdateInfo(latest);
		BaseDialog[] dialogs = { message, confirm, progress, date, update };
		for (BaseDialog dialog : dialogs) {
			dialog.show();
			assertTrue(dialog.isShowing());
			assertNotNull(dialog.btnsBar);
			assertNotNull(dialog.contentBar);
		}
		assertEquals("Note", message.titleLabel.getText().toString());
		assertNotNull(message.titleIcon.getDrawable());
		assertNotNull(confirm.titleIcon.getDrawable());
		assertSame(date.contentBar, date.datePicker.getParent());
		assertSame(date.contentBar, date.timePicker.getParent());
		assertEquals(3, date.btnsBar.getChildCount());

		PopupDialog popup = new PopupDialog(activity, true);
		FormContainer panel = new FormContainer(activity);
		popup.setContentPanel(panel);
		popup.show();
		assertTrue(popup.isShowing());
		assertSame(popup.container, panel.getParent());
	}

	@Test
	public void dateButtonSendsItsActionWithTheDialog() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		DateTimeDialog date = new DateTimeDialog(activity, "Day", true);
		final Object[] sent = new Object[2];
		// The callback records the action name and the data it was sent with.
		date.setCallback(new RequestSender() {
			public Result send(String msg, int state, long t, Object data, long p, Object ext) {
				sent[0] = msg;
				sent[1] = data;
				return new Result();
			}
		}, null);
		date.setPositiveAction("Date.Selected", date);
		date.show();
		((Button) date.btnsBar.getChildAt(0)).performClick();
		assertEquals("Date.Selected", sent[0]);
		assertSame(date, sent[1]);
	}
}

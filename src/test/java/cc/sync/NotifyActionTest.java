package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import common.apkinfo.ActionItem;
import common.apkinfo.FileCache;
import common.util.Base64Codec;
import icar.app.ECM.HCXY.CCActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A system notice (Info.SysNotify) shows a notification and leaves its action for the next resume. */
@RunWith(RobolectricTestRunner.class)
public class NotifyActionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void noticeIsNotifiedUnderItsIdAndItsActionIsKeptForResume() throws Exception {
    FileCache.setDirs(tmp.newFolder("in").getPath(), tmp.newFolder("ext").getPath());
    CCActivity activity = Robolectric.buildActivity(CCActivity.class).get();
    AppClient.mainActivity = activity;
    String action = "[!action!][!action!]Form.Popup[!action!]form_chat[!action!][!action!][!action!]";
    ActionItem notice = new ActionItem("", "Info.SysNotify", "系统通知[!attr!]欢迎使用[!attr!]sound[!attr!]7",
        Base64Codec.encode(action, "GBK"));
    new ActionRouter(activity, null).dispatch(notice, 0, '\1', null, null, null);
    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(nm).getNotification(7));
    assertEquals(action, FileCache.readCached("efile://enter_action", null, true).value);
  }
}

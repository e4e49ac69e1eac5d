package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import cc.jni.JNIMain;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;
import common.util.KeyedList;
import common.util.Md5Util;
import icar.app.ECM.HCXY.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import robo.AppServer;

/** Form.Postback: the login form's values go to the server and the reply fills the stores and queues its actions. */
@RunWith(RobolectricTestRunner.class)
public class PostbackRequestHandlerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  final List<Object> queued = new ArrayList<>();
  final List<NamedValue> viewValues = new ArrayList<>();
  ActionRouter router;

  @Before
  public void setUp() throws Exception {
    AppServer.start();
    Context ctx = RuntimeEnvironment.getApplication();
    JNIMain.SetServer(ctx.getString(R.string.server_host), ctx.getResources().getInteger(R.integer.server_port), 10000, 30000);
    AppClient.tempDir = tmp.newFolder("temp").getPath();
    FileCache.setDirs(tmp.newFolder("files").getPath(), AppClient.tempDir);
    AppClient.sessionStore.clear();
    AppClient.appStore.clear();
    router = new ActionRouter(ctx, new DelayedHandler() {
      @Override
      public void enqueue(int what, int arg1, int arg2, Object obj, long delay) {
        queued.add(what == 30 ? obj : what);
      }
    });
  }

  /** The login form: it gives the postback values and takes the view values the reply sets. */
  RequestSender form(String user, String password) {
    return (action, type, id, data, timeout, context) -> {
      Result r = new Result();
      if (action.equals("Form.GetPostbackValues")) {
        r.response = new KeyedList(1, KeyedList.defaultMatcher);
        r.response.put("PostbackValues", new NamedValue[] {
            new NamedValue("login::user", user), new NamedValue("login::password", Md5Util.md5Hex(password, "GBK"))});
      } else if (action.equals("Form.SetViewValue")) {
        viewValues.add((NamedValue) data);
      }
      return r;
    };
  }

  Status postback(RequestSender form) {
    return router.dispatch(new ActionItem("", "Form.Postback", "MMU::User.Login", ""), 0, '\1', null, form, null);
  }

  @Test
  public void loginReplyFillsSessionAndAppStoresAndQueuesItsActions() {
    Status s = postback(form("demo", "demo123"));
    assertEquals(ErrorCode.OK, s.type);
    assertEquals("1001", AppClient.sessionStore.get("user_guid"));
    assertTrue(Long.parseLong((String) AppClient.sessionStore.get("session_id")) != 0);
    assertNotNull(AppClient.appStore.get("forms/form_home"));
    assertEquals(15, queued.get(0));
    ActionItem next = (ActionItem) queued.get(queued.size() - 1);
    assertEquals("Form.Activate", next.tag);
    assertEquals("form_home", next.value);
  }

  @Test
  public void refusedLoginReportsTheServersTextAndStoresNothing() {
    Status s = postback(form("demo", "wrong"));
    assertEquals(ErrorCode.INVALID_RESULT, s.type);
    assertEquals("用户名或密码错误", s.message);
    assertNull(AppClient.sessionStore.get("session_id"));
    assertTrue(viewValues.isEmpty());
    assertEquals(1, queued.size());
  }

  @Test
  public void withoutAFormNothingIsSent() {
    assertEquals(ErrorCode.NETWORK, postback(null).type);
    assertTrue(queued.isEmpty());
  }
}

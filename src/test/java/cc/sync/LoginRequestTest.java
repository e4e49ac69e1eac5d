package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;
import common.util.KeyedList;
import common.util.Md5Util;
import icar.app.ECM.HCXY.CCActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import robo.AppServer;

/** The login form's postback (PostbackRequestHandler) against the server's users. */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {
  private final List<ActionItem> queued = new ArrayList<>();

  private Status login(String password) throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with an sd card
    Robolectric.buildActivity(CCActivity.class).setup();
    DelayedHandler listener = new DelayedHandler() {
      @Override
      public void handleMessage(Message m) {
        if (m.what == 30) {
          queued.add((ActionItem) m.obj);
        }
      }
    };
    // what the login form's Chart view posts: "page::element" keys, the password as its MD5
    NamedValue[] values = {new NamedValue("login::user", "demo"), new NamedValue("login::password", Md5Util.md5Hex(password, "GBK"))};
    RequestSender form = (action, type, id, data, timeout, context) -> {
      Result r = new Result();
      r.response = new KeyedList(1, KeyedList.defaultMatcher);
      r.response.put("PostbackValues", values);
      return r;
    };
    Status s = new PostbackRequestHandler(new ActionRouter(RuntimeEnvironment.getApplication(), listener))
        .create("form_login::ContentView", "MMU::User.Login", "", 0, '\1', null, form, null);
    ShadowLooper.idleMainLooper();
    return s;
  }

  @Test
  public void loginStoresTheSessionAndOpensTheNextForm() throws Exception {
    assertEquals(ErrorCode.OK, login("demo123").type);
    assertEquals("1001", AppClient.sessionStore.get("user_guid"));
    assertTrue(Long.parseLong((String) AppClient.sessionStore.get("session_id")) != 0);
    assertNotNull(AppClient.appStore.get("forms/form_home"));
    assertTrue(queued.stream().anyMatch(a -> a.matchesTag("Form.Activate") && a.matchesValue("form_home")));
  }

  @Test
  public void wrongPasswordIsRefusedWithTheServersText() throws Exception {
    Status s = login("nope");
    assertEquals(ErrorCode.INVALID_RESULT, s.type);
    assertEquals("用户名或密码错误", s.message);
    assertNull(AppClient.sessionStore.get("session_id"));
    assertTrue(queued.isEmpty());
  }
}

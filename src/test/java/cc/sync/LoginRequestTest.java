package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import cc.jni.JNIMain;
import common.apkinfo.DataResult;
import common.apkinfo.ErrorCode;
import common.util.Md5Util;
import icar.app.ECM.HCXY.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import robo.AppServer;

/** The login postback, as the login form sends it, through the app's request path to the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

  @Before
  public void setUp() throws Exception {
    AppServer.start();
    Context ctx = RuntimeEnvironment.getApplication();
    JNIMain.SetServer(ctx.getString(R.string.server_host), ctx.getResources().getInteger(R.integer.server_port), 10000, 30000);
  }

  private static DataResult send(String target, long session, String names, String... values) {
    StringBuilder req = new StringBuilder(String.format(
        "Target=\"%s\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"%s\";Version=\"1\";\1", target, session, names));
    for (String v : values) {
      req.append(v).append('\1');
    }
    int handle = JNIMain.CreateRequestAlone(0);
    DataResult r = SyncHelper.sendRequest(handle, req.toString(), '\1', "GBK");
    JNIMain.ReleaseRequestAlone(handle);
    return r;
  }

  private static DataResult login(String password) {
    return send("postback::MMU::User.Login", 0, "_params,login::user,login::password", "", "demo", Md5Util.md5Hex(password, "GBK"));
  }

  @Test
  public void loginGivesSessionKeysAndTheNextForm() {
    DataResult r = login("demo123");
    assertTrue(r.isStringTable());
    List<String> names = Arrays.asList(r.response.fieldNames);
    assertEquals("1001", r.response.strings.get(names.indexOf("session:user_guid")));
    assertTrue(names.contains("application:forms/form_home"));
    assertTrue(r.response.action.contains("Form.Activate[!action!]form_home"));
    String session = (String) r.response.strings.get(names.indexOf("session:session_id"));
    assertTrue(send("postback::MMU::Chat.GetChangedChatsIds", Long.parseLong(session), "AllChats", "1").isStringTable());
  }

  @Test
  public void wrongPasswordIsRefusedWithTheServersText() {
    DataResult r = login("nope");
    assertFalse(r.valid);
    assertEquals(ErrorCode.INVALID_USER, r.response.status);
    assertEquals("用户名或密码错误", r.message);
    assertEquals(ErrorCode.INVALID_SESSION, send("postback::MMU::Chat.GetChangedChatsIds", 0, "AllChats", "1").response.status);
  }
}

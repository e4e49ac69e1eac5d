/*
 * Logs in through the real login form against the local test server and checks both outcomes.
 * login() waits up to 10 s for form_main to arrive through the config sync, swipes the welcome
 * screen, types the user and password and taps Login. It then pumps the app until form_home shows
 * or a MessageDialog appears.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;
import cc.ui.MessageDialog;
import cc.view.ChartView;
import common.apkinfo.FileCache;
import icar.app.ECM.HCXY.CCActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import robo.AppServer;
import robo.RunApp;

/** The login form, typed and tapped as a user would: its postback (PostbackRequestHandler) against the server's users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginRequestTest {
  private CCActivity activity;

  /** From the first form (it arrives through the config sync) the user opens the login form, types and taps Login. */
  private void login(String password) throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with an sd card
    activity = Robolectric.buildActivity(CCActivity.class).setup().get();
    for (int i = 0; i < 100 && FileCache.readCached("efile://form_main", "", false) == null; i++) {
      Thread.sleep(100);
    }
    RunApp.swipeWelcome(activity);
    RunApp.login(activity, "demo", password);
    // At most 200 rounds, so a login that neither succeeds nor fails still ends the loop and the
    // assertions report it.
    for (int i = 0; i < 200 && !"form_home".equals(activity.getCurrentFormName())
        && !(ShadowDialog.getLatestDialog() instanceof MessageDialog); i++) {
      RunApp.run(activity, 50);
    }
  }

  @Test
  public void loginStoresTheSessionAndOpensTheNextForm() throws Exception {
    login("demo123");
    assertEquals("form_home", activity.getCurrentFormName());
    assertEquals("1001", AppClient.sessionStore.get("user_guid"));
    // A non-zero session id, stored as a decimal string, marks a session the server granted.
    assertTrue(Long.parseLong((String) AppClient.sessionStore.get("session_id")) != 0);
    // the form's title {#Session:name#} shows the session's name
    List<ChartView> charts = new ArrayList<>();
    RunApp.find(activity.getWindow().getDecorView(), ChartView.class, charts);
    // The first ChartView found holds the home title, whose {#Session:name#} placeholder must have
    // been replaced by the stored name.
    assertEquals(AppClient.sessionStore.get("name"), charts.get(0).getProperty("home::Title#text"));
  }

  @Test
  public void wrongPasswordShowsTheServersTextAndStaysOnTheLoginForm() throws Exception {
    login("nope");
    assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
    List<TextView> texts = new ArrayList<>();
    RunApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, texts);
    // The dialog must carry the server's error text; the form stays on form_login and no session
    // id is stored.
    assertTrue(texts.stream().anyMatch(t -> "用户名或密码错误".contentEquals(t.getText())));
    assertEquals("form_login", activity.getCurrentFormName());
    assertNull(AppClient.sessionStore.get("session_id"));
  }
}

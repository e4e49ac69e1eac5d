package cc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import cc.sync.AppClient;
import common.apkinfo.ActionItem;
import common.apkinfo.ErrorCode;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.UiStyle;
import common.util.KeyedList;
import common.util.Md5Util;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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
import robo.AppServer;

/** The first form's entries before and after login: the signed-out settings and the About page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFormsEndToEndTest {
  ActivityController<CCActivity> app;

  /** Starts the app with the stand-in server; once the config sync has brought form_main, the welcome ends on it. */
  @Before
  public void start() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = Robolectric.buildActivity(CCActivity.class).setup();
    assertTrue(waitFor(() -> new File(AppClient.tempDir, "form_main_settings.value").exists(), 10000));
    app.get().postAction(1, null, 0);
    assertTrue(waitFor(() -> "form_main".equals(app.get().getCurrentFormName()), 5000));
  }

  @After
  public void stop() {
    app.destroy();
  }

  boolean waitFor(BooleanSupplier c, long ms) throws Exception {
    View decor = app.get().getWindow().getDecorView();
    Bitmap frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    for (long t = 0; t < ms && !c.getAsBoolean(); t += 50) {
      decor.draw(new Canvas(frame));
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (d.isShowing()) {
          d.getWindow().getDecorView().draw(new Canvas(frame));
        }
      }
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    return c.getAsBoolean();
  }

  /** Taps the element of the form's own view, or of the popup form on top, once it is laid out. */
  void tapOn(String id, boolean inPopup) throws Exception {
    assertTrue(id, waitFor(() -> (inPopup ? ChatEndToEndTest.chartWith(id) : ChatEndToEndTest.chartWith(app.get().getWindow().getDecorView(), id)) != null, 10000));
    ChartView v = inPopup ? ChatEndToEndTest.chartWith(id) : ChatEndToEndTest.chartWith(app.get().getWindow().getDecorView(), id);
    ChatEndToEndTest.tap(v, ChatEndToEndTest.element(v.pages, id));
  }

  /** The login form's postback for demo, with the values its Chart view posts; the reply opens form_home. */
  void login() {
    NamedValue[] values = {new NamedValue("login::user", "demo"), new NamedValue("login::password", Md5Util.md5Hex("demo123", "GBK"))};
    RequestSender form = (action, type, id, data, timeout, context) -> {
      Result r = new Result();
      r.response = new KeyedList(1, KeyedList.defaultMatcher);
      r.response.put("PostbackValues", values);
      return r;
    };
    ActionItem postback = new ActionItem("", "Form.Postback", "MMU::User.Login", "");
    postback.parentId = "form_login::ContentView";
    assertEquals(ErrorCode.OK, AppClient.mainLogic.dispatcher.dispatch(postback, 0, '\1', null, form, null).type);
  }

  String aboutUser() {
    ChartView about = ChatEndToEndTest.chartWith("userName");
    return about == null ? null : ChatEndToEndTest.element(about.pages, "userName").lookupText("text");
  }

  @Test
  public void signedOutSettingsOpenTheLoginForm() throws Exception {
    tapOn("Btn2", false);
    tapOn("Btn0", true);
    assertTrue(waitFor(() -> "form_login".equals(app.get().getCurrentFormName()), 5000));
    assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000));
  }

  @Test
  public void signedInSettingsLogOutToTheFirstForm() throws Exception {
    login();
    assertTrue(waitFor(() -> "form_home".equals(app.get().getCurrentFormName()), 5000));
    tapOn("Btn1", false);
    tapOn("Btn0", true);
    assertTrue(waitFor(() -> "form_main".equals(app.get().getCurrentFormName()) && AppClient.sessionStore.get("user_guid") == null, 5000));
    assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000));
  }

  @Test
  public void aboutShownAgainAfterLoginNamesTheUser() throws Exception {
    tapOn("Btn1", false);
    assertTrue(waitFor(() -> "登录用户: ".equals(aboutUser()), 10000));
    // the welcome bubble holds the app's welcome text: more than the one empty line that a missing string gives
    assertTrue(ChatEndToEndTest.element(ChatEndToEndTest.chartWith("userName").pages, "welcome").getBounds().height() > 2 * UiStyle.defaultTextSize);
    tapOn("BtnBack", true);
    assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000));
    login();
    assertTrue(waitFor(() -> "form_home".equals(app.get().getCurrentFormName()), 5000));
    tapOn("Btn4", false);
    assertTrue(waitFor(() -> "登录用户: 演示用户".equals(aboutUser()), 10000));
  }
}

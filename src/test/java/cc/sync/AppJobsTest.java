/*
 * Starts CCActivity against AppServer with a one-form home page written into AppClient.appStore
 * and activated, then posts actions the way forms do. Results are read from started intents, shown
 * dialogs, the clipboard, toasts and exit calls. router wraps the activity in an ActionRouter
 * whose handler records each item it shows before passing it on, so menu markup can be inspected.
 * login dispatches a Form.Postback whose sender answers with the user name and hashed password.
 * NoExit replaces System.exit with a counted exception, so the test JVM survives every exit
 * action.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.KeyEvent;
import cc.ui.ItemConfig;
import cc.ui.MessageDialog;
import cc.ui.PopupDialog;
import cc.ui.UpdateDialog;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import common.util.KeyedList;
import common.util.Md5Util;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import robo.AppServer;

/**
 * Jobs run from a form's action in the app started with the stand-ins: camera, gallery and video,
 * the app list and choice menus, SMS and copy, settings, and leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
  /**
   * %s is filled with the form's title.
   */
  static final String FORM = "<configuration><form title='%s'></form></configuration>";
  ActivityController<CCActivity> app;
  CCActivity activity;
  ShadowActivity shadow;

  @Before
  public void setUp() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = Robolectric.buildActivity(CCActivity.class).setup();
    activity = app.get();
    shadow = shadowOf(activity);
    // The form is stored before Form.Activate is posted, so the activation finds it.
    AppClient.appStore.put("forms/form_home", String.format(FORM, "Home"));
    activity.postAction(30, new ActionItem("", "Form.Activate", "form_home", ""), 0);
  }

  @After
  public void tearDown() {
    app.destroy();
  }

  void run(String tag, String value, String target) {
    // Every action is posted with what 30 and no delay.
    activity.postAction(30, new ActionItem("", tag, value, target), 0);
  }

  /** Logs in as the server's demo user, as the login form's postback does. */
  void login() {
    // The password goes as the MD5 hex of its GBK bytes.
    NamedValue[] values = {new NamedValue("login::user", "demo"), new NamedValue("login::password", Md5Util.md5Hex("demo123", "GBK"))};
    ActionItem login = new ActionItem("", "Form.Postback", "MMU::User.Login", "");
    // parentId ties the postback to the login form's content view.
    login.parentId = "form_login::ContentView";
    AppClient.mainLogic.dispatcher.dispatch(login, 0, '\1', null, (action, type, id, data, timeout, context) -> {
      Result r = new Result();
      // The same result, holding only PostbackValues, answers every action the login sends.
      r.response = new KeyedList(1, KeyedList.defaultMatcher);
      r.response.put("PostbackValues", values);
      return r;
    }, null);
  }

  @Test
  public void aVideoTooBigIsNotSentButShown() throws Exception {
    // The target carries the chat ids, and VideoId 778 names the outgoing file checked at the end.
    run("ExInput.VideoCapture", "big.vr", "SuperId='5001';VideoId='778';");
    IntentForResult rec = ApkDownloadTest.waitFor(() -> shadow.getNextStartedActivityForResult());
    // The recording is written after the capture is requested and before its result arrives: 2 MiB
    // of zeros, which must be refused.
    Files.write(new File(AppClient.tempDir, "big.vr").toPath(), new byte[2 * 1024 * 1024]);
    shadow.receiveResult(rec.intent, Activity.RESULT_OK, null);
    assertNotNull(ApkDownloadTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog ? "" : null));
    // With no sending/msg_778.dat, nothing was queued for sending.
    assertTrue(!new File(AppClient.syncWorker.getDataDir(), "sending/msg_778.dat").exists());
  }

  /** The app's action router, which keeps each item that it shows before the activity shows it. */
  ActionRouter router(List<Object> shown) {
    // enqueue records each item, then still posts it to the activity with the same what and delay.
    return new ActionRouter(activity, new DelayedHandler() {
      @Override
      public void enqueue(int what, Object obj, long delay) {
        shown.add(obj);
        activity.postAction(what, obj, delay);
      }
    });
  }

  @Test
  public void appMenuListsTheAppsOfTheLoginsListAndRunsOnlyTheUsableOnes() throws Exception {
    login();
    List<Object> shown = new ArrayList<>();
    ActionRouter router = router(shown);
    // com.android.settings is neither installed nor downloaded: listed, but it runs nothing
    router.dispatch(new ActionItem("", "ExApp.Menu", "app_list", ""), 0, '\1', null, null, null);
    // The first shown item is the menu for the dispatched ExApp.Menu.
    ItemConfig menu = (ItemConfig) shown.get(0);
    assertEquals("direct:ExAppMenu", menu.title);
    assertTrue(menu.message.matches("(?s).*<value id='_FormHeight'>\\d+</value>.*")); // its lines of cells, not the whole screen
    assertTrue(menu.message.contains("picture='res:icon_global,STRETCH,0x60,0,,,0,0';[!entity!]type='Text';layout='BELOW_CENTER:Icon00';"));
    assertTrue(menu.message.contains("text='系统设置'"));
    assertTrue(menu.message.contains("OnClicked='[!action!][!action!]App.OpenURL[!action!]https://www.example.com/help"));
    // Before installation, no entry offers ExApp.Run.
    assertTrue(!menu.message.contains("ExApp.Run"));
    // The menu must also be shown as a popup.
    assertNotNull(ApkDownloadTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupDialog && ShadowDialog.getLatestDialog().isShowing() ? "" : null));
    PackageInfo settings = new PackageInfo();
    settings.packageName = "com.android.settings";
    settings.applicationInfo = new ApplicationInfo();
    settings.applicationInfo.packageName = settings.packageName;
    // Installing the package in the shadow package manager makes its entry runnable.
    shadowOf(activity.getPackageManager()).installPackage(settings);
    router.dispatch(new ActionItem("", "ExApp.Menu", "app_list", ""), 0, '\1', null, null, null);
    // The second menu, at index 1, must now offer ExApp.Run for it.
    assertTrue(((ItemConfig) shown.get(1)).message.contains("OnClicked='[!action!][!action!]ExApp.Run[!action!]com.android.settings[!action!]"));
  }

  @Test
  public void chooseMenuShowsItsItemsAsAPopup() throws Exception {
    List<Object> shown = new ArrayList<>();
    ActionRouter router = router(shown);
    // what a message that failed to send offers (FlowView): resend or delete
    router.dispatch(new ActionItem("", "App.ChooseActions", "", "重发[!action2!]CloseCaller:true;icon:res:icon_upload[!action2!]Msg.ReSent[!action2!]9[!action2!][!action2!][!action2!][!action2!]"
        + "删除[!action2!]CloseCaller:true;icon:res:icon_remove[!action2!]Msg.DeleteUnSent[!action2!]9[!action2!][!action2!][!action2!][!action2!]"), 0, '\1', null, null, null);
    // Items in the target are separated by [!action2!]. In the popup's OnClicked the same fields
    // are joined by [!action!].
    ItemConfig menu = (ItemConfig) shown.get(0);
    assertEquals("direct:ChooseActions", menu.title);
    assertTrue(menu.message.contains("OnClicked='重发[!action!]CloseCaller:true;icon:res:icon_upload[!action!]Msg.ReSent[!action!]9[!action!]"));
    assertTrue(menu.message.contains("text='删除'"));
    assertNotNull(ApkDownloadTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupDialog && ShadowDialog.getLatestDialog().isShowing() ? "" : null));
    // no items, no menu
    router.dispatch(new ActionItem("", "App.ChooseActions", "", ""), 0, '\1', null, null, null);
    // An empty target shows nothing, so only the first menu was recorded.
    assertEquals(1, shown.size());
  }

  @Test
  public void smsOpensTheMessagingAppWithItsTextAndCopyTextFillsTheClipboard() throws Exception {
    run("App.SendSM", "13800000000", "");
    run("App.SendSM", "13800000000", "看看这个");
    // Only the send that has text starts an activity. The first activity found carries the body,
    // and no second one follows.
    Intent sms = ApkDownloadTest.waitFor(() -> shadow.getNextStartedActivity());
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:13800000000", sms.getDataString());
    assertEquals("看看这个", sms.getStringExtra("sms_body"));
    assertEquals(null, shadow.getNextStartedActivity());
    run("App.CopyText", "车牌 京A12345", "");
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard is set asynchronously, so the test waits until it holds text.
    assertNotNull(ApkDownloadTest.waitFor(() -> cm.getText()));
    assertEquals("车牌 京A12345", cm.getText().toString());
  }

  /** Stops System.exit and counts it instead. */
  static class NoExit extends SecurityManager {
    /**
     * Exit statuses in call order.
     */
    final List<Integer> exits = new ArrayList<>();

    /**
     * All other permission checks pass, so only exit is intercepted.
     */
    @Override public void checkPermission(Permission p) { }
    @Override public void checkPermission(Permission p, Object context) { }

    @Override
    public void checkExit(int status) {
      exits.add(status);
      // Throwing is what stops System.exit from ending the JVM.
      throw new SecurityException("exit " + status);
    }
  }

  @Test
  @SuppressWarnings("removal")
  public void exitActionsAndBackOnTheLastFormLeaveTheApp() throws Exception {
    NoExit guard = new NoExit();
    // Installed for this test only and removed again in finally.
    System.setSecurityManager(guard);
    try {
      run("App.Exit", "", "");
      assertNotNull(ApkDownloadTest.waitFor(() -> guard.exits.size() == 1 ? "" : null));
      // a server that no longer allows the installed version: the update dialog offers only the exit (System.Exit)
      run("Dialog.Upgrade", "", "1.1[!attr!]2[!attr!]2[!attr!]48[!attr!]0[!attr!]必须更新");
      UpdateDialog update = ApkDownloadTest.waitFor(() -> (UpdateDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog).findFirst().orElse(null));
      InputActionsTest.button(update.getWindow().getDecorView(), "退出应用").performClick();
      assertNotNull(ApkDownloadTest.waitFor(() -> guard.exits.size() == 2 ? "" : null));
      update.dismiss();
      // Back on the only form asks once, and leaves on the second Back
      activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      ShadowLooper.idleMainLooper();
      assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
      // The first Back only shows the toast, so the exit count stays at 2.
      assertEquals(2, guard.exits.size());
      activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      assertNotNull(ApkDownloadTest.waitFor(() -> guard.exits.size() == 3 ? "" : null));
      // All three exits use status 0.
      assertEquals(List.of(0, 0, 0), guard.exits);
    } finally {
      System.setSecurityManager(null);
    }
  }
}

/*
 * Runs the app to its first form, then exercises that form's settings popups, the About page and
 * commands broadcast by another app. The setup waits for the config sync's files before ending the
 * welcome, since the form needs them. It relies on the one ChatEndToEndTest in `app` to start and
 * stop the app. The command test also destroys the running activity and starts it again from a
 * command's launch intent, replacing app.app.
 */
package cc.view;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import cc.sync.AppClient;
import common.apkinfo.ActionItem;
import common.ui.UiStyle;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import robo.RunApp;

/** The first form's entries before and after login: the settings popups and the About page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFormsEndToEndTest {
  /** The app as the chat end-to-end test starts it, and its helpers. */
  final ChatEndToEndTest app = new ChatEndToEndTest();

  /** Starts the app; once the config sync has brought the first form's files, the welcome ends on form_main. */
  @Before
  public void start() throws Exception {
    app.start();
    // The config sync writes form_main_settings.value; ending the welcome before it exists would
    // show a form without its files.
    assertTrue(app.waitFor(() -> new File(AppClient.tempDir, "form_main_settings.value").exists(), 10000));
    app.app.get().postAction(1, null, 0);
    assertTrue(app.waitFor(() -> "form_main".equals(app.app.get().getCurrentFormName()), 5000));
  }

  @After
  public void stop() {
    app.stop();
  }

  boolean shows(String form) throws Exception {
    // Polls up to 5 s for the named form to become current.
    return app.waitFor(() -> form.equals(app.app.get().getCurrentFormName()), 5000);
  }

  boolean popupClosed() throws Exception {
    return app.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000);
  }

  String aboutUser() {
    ChartView about = ChatEndToEndTest.chartWith("userName");
    // Null until the About chart is laid out, so the call can be polled.
    return about == null ? null : ChatEndToEndTest.element(about.pages, "userName").lookupText("text");
  }

  @Test
  public void signedOutSettingsOpenTheLoginForm() throws Exception {
    app.tapInForm("Btn2");
    app.tapInPopup("Btn0");
    assertTrue(shows("form_login"));
    assertTrue(popupClosed());
  }

  /** The home form's title once it is laid out, or null. */
  String homeTitle() {
    ChartView home = app.inForm("Title");
    // Null until the home form has laid out its Title element.
    return home == null ? null : ChatEndToEndTest.element(home.pages, "Title").lookupText("text");
  }

  @Test
  public void signedInSettingsLogOutToTheFirstForm() throws Exception {
    app.login("demo", "demo123");
    // The home title is the signed-in user's display name.
    assertTrue(app.waitFor(() -> "form_home".equals(app.app.get().getCurrentFormName()) && "演示用户".equals(homeTitle()), 5000));
    app.tapInForm("Btn1");
    app.tapInPopup("Btn0");
    // Logging out both returns to form_main and removes user_guid from the session store.
    assertTrue(app.waitFor(() -> "form_main".equals(app.app.get().getCurrentFormName()) && AppClient.sessionStore.get("user_guid") == null, 5000));
    assertTrue(popupClosed());
    // another user logs in: home has their name
    app.login("limin", "limin123");
    assertTrue(app.waitFor(() -> "form_home".equals(app.app.get().getCurrentFormName()) && "李敏".equals(homeTitle()), 5000));
  }

  @Test
  public void aboutShownAgainAfterLoginNamesTheUser() throws Exception {
    app.tapInForm("Btn1");
    // Signed out, the user line holds only its label with no name after it.
    assertTrue(app.waitFor(() -> "登录用户: ".equals(aboutUser()), 10000));
    // the welcome bubble holds the app's welcome text: more than the one empty line that a missing string gives
    assertTrue(ChatEndToEndTest.element(ChatEndToEndTest.chartWith("userName").pages, "welcome").getBounds().height() > 2 * UiStyle.defaultTextSize);
    app.tapInPopup("BtnBack");
    assertTrue(popupClosed());
    app.login("demo", "demo123");
    assertTrue(shows("form_home"));
    app.tapInForm("Btn4");
    assertTrue(app.waitFor(() -> "登录用户: 演示用户".equals(aboutUser()), 10000));
  }

  /** Another app's broadcast.common.command, delivered as Android delivers it: the launch intent that the app's receiver starts, or null. */
  static Intent command(String target, String command, ActionItem action) {
    // Sends the broadcast with the target, command, serialized action (empty when none) and
    // sender, then idles the main looper so the app's receiver runs before the started activity is
    // read; a target that is not this package starts nothing.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("broadcast.common.command").putExtra("target", target)
        .putExtra("command", command).putExtra("params", action == null ? "" : action.serialize()).putExtra("sender", "other.app"));
    ShadowLooper.idleMainLooper();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void anotherAppsCommandsRunAtOnceOrAfterTheNextLogin() throws Exception {
    String pkg = RuntimeEnvironment.getApplication().getPackageName();
    ActionItem about = new ActionItem("", "Form.Activate", "form_about", "");
    assertNull(command("other.app", "action.immediate", about));
    // the running app (singleTask) gets the launch intent
    app.app.newIntent(command(pkg, "action.immediate", about));
    assertTrue(shows("form_about"));
    ChatEndToEndTest.back();
    assertTrue(shows("form_main"));
    // signed out, another command waits for the next login: not at the login form, then after it
    app.app.newIntent(command(pkg, "ui.open", about));
    app.tapInForm("Btn0");
    assertTrue(shows("form_login"));
    assertTrue(!app.waitFor(() -> "form_about".equals(app.app.get().getCurrentFormName()), 2000));
    app.login("demo", "demo123");
    assertTrue(shows("form_about"));
    ChatEndToEndTest.back();
    assertTrue(shows("form_home"));
    // signed in, at once
    app.app.newIntent(command(pkg, "ui.open", about));
    assertTrue(shows("form_about"));
    // With no action, ui.login.region opens the login form.
    app.app.newIntent(command(pkg, "ui.login.region", null));
    assertTrue(shows("form_login"));
    // a toast from an action's task thread; its progress closes
    app.app.newIntent(command(pkg, "action.immediate", new ActionItem("", "App.Toast", "你好", "")));
    assertTrue(app.waitFor(() -> "你好".equals(ShadowToast.getTextOfLatestToast()), 5000));
    // No dialog at all, or the progress dialog having closed, both pass.
    assertTrue(ShadowDialog.getLatestDialog() == null || popupClosed());
    // the app not running: its start shows its first form after the welcome pages, then the command's
    // About over it; Back goes to that form
    app.app.pause().stop().destroy();
    app.app = Robolectric.buildActivity(CCActivity.class, command(pkg, "action.immediate", about)).create().start().resume().visible();
    RunApp.swipeWelcome(app.app.get());
    assertTrue(shows("form_about"));
    ChatEndToEndTest.back();
    assertTrue(shows("form_main"));
  }
}

/*
 * Exercises ActionRouter's hand-over actions against a created but not started CCActivity. It
 * checks the intents started, through Robolectric's shadow activity, and the text written to the
 * clipboard. Where an action asks the user first, a fake sender captures the request the dialog
 * sends, and the test dispatches it again to see its effect.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import common.apkinfo.ActionItem;
import common.apkinfo.Result;
import common.store.RecordStore;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Actions that hand over to other apps: run or install an app, the camera, copy and share. */
@RunWith(RobolectricTestRunner.class)
public class ExternalActionsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  CCActivity activity;
  ShadowActivity shadow;
  ActionRouter router;

  @Before
  public void setUp() throws Exception {
    activity = Robolectric.buildActivity(CCActivity.class).get();
    shadow = shadowOf(activity);
    AppClient.mainActivity = activity;
    // A fresh temp folder per test, so an apk or message file made by one test is never seen by
    // another.
    AppClient.tempDir = tmp.newFolder("temp").getPath();
    router = new ActionRouter(activity, null);
  }

  void run(String tag, String value, String target) {
    router.dispatch(new ActionItem("", tag, value, target), 0, '\1', null, null, null);
  }

  @Test
  public void appRunLaunchesAnInstalledAppOrInstallsItsDownloadedPackage() throws Exception {
    // The app's own package is installed, so its launch intent names CCActivity; another package
    // with no apk in the temp dir starts nothing; once tempDir holds <package>.apk, the same
    // action starts an install view of it.
    run("ExApp.Run", activity.getPackageName(), "");
    assertEquals(CCActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    run("ExApp.Run", "com.example.other", "");
    assertNull(shadow.getNextStartedActivity());
    assertTrue(new File(AppClient.tempDir, "com.example.other.apk").createNewFile());
    run("ExApp.Run", "com.example.other", "");
    Intent install = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void appNotInstalledOffersItsDownloadAndYesOpensTheUrl() throws Exception {
    List<Object> sent = new ArrayList<>();
    // The dispatch runs on its own thread and is joined; its confirm dialog shows once the main
    // looper is idled, and tapping 是 sends Action.Do with the follow-up ActionItem as data.
    Thread task = new Thread(() -> router.dispatch(new ActionItem("", "ExApp.Open", "com.example.other", "http://localhost/other.apk"),
        0, '\1', null, (n, t, id, data, s, x) -> { sent.add(n); sent.add(data); return new Result(); }, null));
    task.start();
    task.join();
    ShadowLooper.idleMainLooper();
    InputActionsTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是").performClick();
    assertEquals("Action.Do", sent.get(0));
    // Dispatching that follow-up item opens the download url that was the original target.
    router.dispatch((ActionItem) sent.get(1), 0, '\1', null, null, null);
    Intent view = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://localhost/other.apk", view.getDataString());
  }

  @Test
  public void copyPutsTheMessageTextOnTheClipboardAndShareOffersItsText() {
    // With user_guid 1001, message 9 is read from tempDir/1001/msg_9.dat; the folder exists before
    // save() writes it.
    AppClient.sessionStore.put("user_guid", "1001");
    RecordStore msg = new RecordStore(AppClient.tempDir + "/1001/msg_9.dat", activity.getPackageName());
    new File(AppClient.tempDir, "1001").mkdirs();
    msg.put("text", "你好");
    msg.save();
    run("Msg.CopyText", "9", "");
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("你好", cm.getText().toString());
    // Only the text before [!attr!] becomes the EXTRA_TEXT inside the chooser intent.
    run("App.Share", "", "看看这个[!attr!]分享到");
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("看看这个", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
  }
}

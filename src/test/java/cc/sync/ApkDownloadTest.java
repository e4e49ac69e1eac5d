/*
 * Runs the About page's upgrade in a started CCActivity against AppServer. aboutPage builds the
 * page through AppClient.mainLogic's dispatcher and pulls out the upgrade button's OnClicked.
 * download posts that action and clicks 马上下载 in the UpdateDialog it opens. The tests then wait for
 * an install intent, a download error, or a cancel. waitFor polls because the download runs off
 * the main thread, while dialogs and intents only appear as the main looper is advanced.
 */
package cc.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import cc.ui.ConfirmDialog;
import cc.ui.ProgressMessageDialog;
import cc.ui.UpdateDialog;
import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import common.apkinfo.TaskState;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import robo.AppServer;

/** The About page's upgrade button, in the app: update dialog, download of the server's package, install. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
  /**
   * The package the server hands out. The downloaded bytes and the page's CRC attribute must match
   * it.
   */
  static final File SERVER_APK = new File(System.getProperty("user.dir"), "stubs/data/extern/icar.app.ECM.HCXY.apk");
  ActivityController<CCActivity> app;

  @After
  public void tearDown() {
    // app is set in aboutPage, which every test calls, so there is always an activity to destroy.
    app.destroy();
  }

  /**
   * Returns a non-null first value at once. Otherwise it tries up to 1500 more times, idling the
   * looper 20 ms and sleeping 20 ms between tries, and gives up with null after about 30 s of
   * sleep.
   */
  static <T> T waitFor(Supplier<T> c) throws Exception {
    T t = c.get();
    for (int i = 0; i < 1500 && t == null; i++, t = c.get()) {
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    return t;
  }

  /** The About page (App.AboutInit) with the OnClicked of its upgrade button, in the started app. */
  String[] aboutPage() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = Robolectric.buildActivity(CCActivity.class).setup();
    String[] page = new String[1];
    // The sender keeps the data value of the init's view output. If several were sent, only the
    // last would stay.
    AppClient.mainLogic.dispatcher.dispatch(new ActionItem("", "App.AboutInit", "form_about::ContentView", ""), 0, '\1', null,
        (action, type, id, data, timeout, context) -> {
          page[0] = ((NamedValue) data).value;
          return new Result();
        }, null);
    // Takes the first OnClicked value that contains Dialog.Upgrade. The group stops before the
    // closing quote.
    Matcher m = Pattern.compile("OnClicked='([^']*Dialog\\.Upgrade[^']*)'").matcher(page[0]);
    assertTrue(m.find());
    return new String[] {page[0], m.group(1)};
  }

  /** The upgrade button's action, then the update dialog's 马上下载. */
  void download(String onClicked) throws Exception {
    // Posted with what 30, as AppJobsTest posts actions, so it runs on the activity's own looper.
    app.get().postAction(30, ActionItem.parseSingle(onClicked), 0);
    // The dialog appears asynchronously. The first shown UpdateDialog is taken.
    UpdateDialog update = waitFor(() -> (UpdateDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog).findFirst().orElse(null));
    assertNotNull(update);
    InputActionsTest.button(update.getWindow().getDecorView(), "马上下载").performClick();
  }

  @Test
  public void upgradeDownloadsTheNewPackageAndAsksToInstallIt() throws Exception {
    String[] page = aboutPage();
    // an older, longer package is in the temp folder
    File apk = new File(AppClient.tempDir, "icar.app.ECM.HCXY.apk");
    // 4096 zero bytes. The final byte comparison passes only if the download fully replaced this
    // file.
    Files.write(apk.toPath(), new byte[4096]);
    download(page[1]);
    Intent install = waitFor(() -> shadowOf(app.get()).getNextStartedActivity());
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The install intent must point at the same temp file.
    assertEquals(apk.getPath(), install.getData().getPath());
    assertArrayEquals(Files.readAllBytes(SERVER_APK.toPath()), Files.readAllBytes(apk.toPath()));
    // The page's attributes carry the length and CRC of the file now in the temp folder, in that
    // order.
    assertTrue(page[0].contains(String.format("[!attr!]%d[!attr!]%d[!attr!]", apk.length(), common.util.CrcUtil.checksumFile(apk))));
  }

  @Test
  public void downloadNotMatchingItsCrcFailsAndInstallsNothing() throws Exception {
    // The CRC together with its separators, so the replace below can only hit that one attribute.
    String crc = "[!attr!]" + common.util.CrcUtil.checksumFile(SERVER_APK) + "[!attr!]";
    String onClicked = aboutPage()[1];
    assertTrue(onClicked.contains(crc));
    List<TaskState> ends = new CopyOnWriteArrayList<>();
    // Records every status the downloader reports. The list is copy-on-write because callbacks may
    // come from another thread.
    AppClient.mainLogic.downloader.addCallback((task, info, token) -> ends.add(info.status), null);
    download(onClicked.replace(crc, "[!attr!]12345[!attr!]"));
    // The progress popup becomes available as mainLogic.dialog once the download has started.
    ProgressMessageDialog popup = waitFor(() -> AppClient.mainLogic.dialog);
    assertNotNull(waitFor(() -> ends.contains(TaskState.ERROR) ? ends : null));
    // The last reported status must be ERROR.
    assertEquals(TaskState.ERROR, ends.get(ends.size() - 1));
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    // After the error no install activity is started.
    assertNull(shadowOf(app.get()).getNextStartedActivity());
    // the progress popup shows the error in its title (ProgressMessageDialog gives it id 91), and its 确认 closes it
    assertEquals("错误", ((TextView) popup.findViewById(91)).getText().toString());
    InputActionsTest.button(popup.getWindow().getDecorView(), "确认").performClick();
    assertFalse(popup.isShowing());
  }

  @Test
  public void cancelClosesTheProgressPopupAndInstallsNothing() throws Exception {
    String onClicked = aboutPage()[1];
    List<TaskState> ends = new CopyOnWriteArrayList<>();
    AppClient.mainLogic.downloader.addCallback((task, info, token) -> ends.add(info.status), null);
    // Added: the lock is held until the popup has closed, so a DONE cannot arrive while the cancel
    // is in progress.
    synchronized (AppClient.mainLogic.downloader.lock) { // the download can't end before the cancel
      download(onClicked);
      ProgressMessageDialog popup = waitFor(() -> AppClient.mainLogic.dialog);
      // 取消下载 asks first; 是的 cancels and closes the popup
      InputActionsTest.button(popup.getWindow().getDecorView(), "取消下载").performClick();
      ConfirmDialog confirm = waitFor(() -> (ConfirmDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ConfirmDialog && d.isShowing()).findFirst().orElse(null));
      InputActionsTest.button(confirm.getWindow().getDecorView(), "是的").performClick();
      // Waits until the popup is no longer showing.
      assertNotNull(waitFor(() -> popup.isShowing() ? null : popup));
    }
    // Once the lock is released, the task may end in ERROR or DONE, and either is accepted.
    assertNotNull(waitFor(() -> ends.contains(TaskState.ERROR) || ends.contains(TaskState.DONE) ? ends : null));
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    // In both cases no install activity follows the cancel.
    assertNull(shadowOf(app.get()).getNextStartedActivity());
  }
}

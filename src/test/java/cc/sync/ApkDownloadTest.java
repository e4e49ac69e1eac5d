package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import cc.ui.UpdateDialog;
import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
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
  ActivityController<CCActivity> app;

  @After
  public void tearDown() {
    app.destroy();
  }

  static <T> T waitFor(Supplier<T> c) throws Exception {
    T t = c.get();
    for (int i = 0; i < 500 && t == null; i++, t = c.get()) {
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
    return t;
  }

  @Test
  public void upgradeDownloadsTheNewPackageAndAsksToInstallIt() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = Robolectric.buildActivity(CCActivity.class).setup();
    CCActivity activity = app.get();
    // the About page (App.AboutInit) and the OnClicked of its upgrade button
    String[] page = new String[1];
    AppClient.mainLogic.dispatcher.dispatch(new ActionItem("", "App.AboutInit", "form_about::ContentView", ""), 0, '\1', null,
        (action, type, id, data, timeout, context) -> {
          page[0] = ((NamedValue) data).value;
          return new Result();
        }, null);
    Matcher m = Pattern.compile("OnClicked='([^']*Dialog\\.Upgrade[^']*)'").matcher(page[0]);
    assertTrue(m.find());
    activity.postAction(30, ActionItem.parseSingle(m.group(1)), 0);
    UpdateDialog update = waitFor(() -> (UpdateDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog).findFirst().orElse(null));
    assertNotNull(update);
    InputActionsTest.button(update.getWindow().getDecorView(), "马上下载").performClick();
    Intent install = waitFor(() -> shadowOf(activity).getNextStartedActivity());
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    File apk = new File(AppClient.tempDir, "icar.app.ECM.HCXY.apk");
    assertEquals(apk.getPath(), install.getData().getPath());
    assertTrue(page[0].contains(String.format("[!attr!]%d[!attr!]%d[!attr!]", apk.length(), common.util.CrcUtil.checksumFile(apk))));
  }
}

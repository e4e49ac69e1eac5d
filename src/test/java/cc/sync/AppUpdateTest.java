/*
 * Dispatches Dialog.Upgrade through an ActionRouter whose sender forwards to a WebActionDispatcher
 * and whose ui handler only records (what, obj) pairs instead of showing anything. upgrade builds
 * the target from version 1.1, the given code, the fixed attributes 1, 5120 and 77, and a
 * description. The installed versionCode is set to 1, so only a code above 1 queues an ApkInfo
 * with what 21. An equal or unparsable code returns INVALID_VERSION and queues nothing.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import common.apkinfo.ActionItem;
import common.apkinfo.ApkInfo;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The About page's upgrade button (Dialog.Upgrade) asks for the update dialog of a newer version only. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  final List<Object[]> queued = new ArrayList<>();
  ActionRouter router;
  WebActionDispatcher web;
  DelayedHandler ui;

  @Before
  public void setUp() {
    Context ctx = RuntimeEnvironment.getApplication();
    // Static state the router uses: the temp folder that appears in the package path, and
    // installed code 1.
    AppClient.tempDir = "/tmp/x";
    AppClient.versionCode = 1;
    // appStore is cleared so data from earlier tests cannot leak in.
    AppClient.appStore.clear();
    ui = new DelayedHandler() {
      @Override
      public void enqueue(int what, Object obj, long delay) {
        queued.add(new Object[] {what, obj});
      }
    };
    router = new ActionRouter(ctx, ui);
    web = new WebActionDispatcher("web", ctx, ui);
  }

  ErrorCode upgrade(String code) {
    ActionItem a = new ActionItem("", "Dialog.Upgrade", "", "1.1[!attr!]" + code + "[!attr!]1[!attr!]5120[!attr!]77[!attr!]修正了若干问题");
    // Each action the router sends goes straight to the web dispatcher.
    return router.dispatch(a, 0, '\1', null, (n, t, id, data, s, x) -> web.dispatch(n, t, id, data, s, x), ui).type;
  }

  @Test
  public void newerVersionOpensTheUpdateDialogForThePackageInTempDir() {
    assertEquals(ErrorCode.OK, upgrade("2"));
    assertEquals(21, queued.get(0)[0]);
    ApkInfo info = (ApkInfo) queued.get(0)[1];
    assertEquals("icar.app.ECM.HCXY", info.packageName);
    // The attributes land in this order: code 2, size 5120, checksum 77, and the description last.
    assertEquals(2, info.versionCode);
    assertEquals(5120, info.size);
    assertEquals(77, info.checksum);
    // The path is tempDir followed by the package name and .apk.
    assertEquals("/tmp/x/icar.app.ECM.HCXY.apk", info.path);
    assertEquals("修正了若干问题", info.description);
  }

  @Test
  public void sameOrOlderVersionAsksForNothing() {
    assertEquals(ErrorCode.INVALID_VERSION, upgrade("1"));
    // A code that is not a number is refused in the same way.
    assertEquals(ErrorCode.INVALID_VERSION, upgrade("x"));
    assertTrue(queued.isEmpty());
  }
}

/*
 * Runs the app twice against the local test server and checks that its startup config sync
 * downloads only files that differ from the server's. The first start fills the temp dir. Between
 * starts, form_main is overwritten, form_login's timestamp is marked and form_about is deleted.
 * After the second start, form_main must hold the server's bytes again and form_login must keep
 * its mark, so it was not rewritten.
 */
package cc.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import robo.AppServer;

/** The config sync that the app starts (RequestKeeper): files whose CRC differs from the server's list come down. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {
  ActivityController<CCActivity> app;

  @After
  public void tearDown() {
    // Destroys the controller of the latest start; the first start's activity is destroyed inside
    // the test before the second begins.
    app.destroy();
  }

  /** Starts the app and waits for its config sync pass to have brought form_about and form_main (the last). */
  File startApp() throws Exception {
    app = Robolectric.buildActivity(CCActivity.class).setup();
    File about = new File(AppClient.tempDir, "form_about.value");
    File main = new File(AppClient.tempDir, "form_main.value");
    // Polls at most 400 times 25 ms, about 10 s; main.length() > 3 rather than exists(), so the
    // three-byte "old" file the test writes does not end the wait early.
    for (int i = 0; i < 400 && !(about.exists() && main.length() > 3); i++) {
      Thread.sleep(25);
    }
    assertTrue(about.exists());
    return new File(AppClient.tempDir);
  }

  @Test
  public void changedFilesAreDownloadedAndUnchangedOnesLeftAlone() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File temp = startApp();
    File main = new File(temp, "form_main.value");
    File login = new File(temp, "form_login.value");
    byte[] mainBytes = Files.readAllBytes(main.toPath());
    app.destroy();
    // next start: form_main has gone stale, form_login is as the server has it, form_about is gone
    Files.write(main.toPath(), "old".getBytes());
    assertTrue(login.setLastModified(1000L));
    assertTrue(new File(temp, "form_about.value").delete());
    startApp();
    assertArrayEquals(mainBytes, Files.readAllBytes(main.toPath()));
    assertEquals(1000L, login.lastModified());
  }
}

/*
 * Starts the app against the local test server on a device reporting mounted external storage, and
 * waits for form_main to reach the file cache. It then ends the splash and checks that form_main
 * is shown, with the title that came from parsing the form.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import common.apkinfo.FileCache;
import icar.app.ECM.HCXY.CCActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import robo.AppServer;

/** The first form arrives through the app's config sync and shows after the splash. */
@RunWith(RobolectricTestRunner.class)
public class FirstFormSyncTest {

  @Test
  public void firstFormArrivesThroughConfigSyncAndShows() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with an sd card
    CCActivity activity = Robolectric.buildActivity(CCActivity.class).setup().get();
    // Polls up to 100 times 100 ms, about 10 s, because the config sync fills the cache while the
    // test thread waits.
    for (int i = 0; i < 100 && FileCache.readCached("efile://form_main", "", false) == null; i++) {
      Thread.sleep(100);
    }
    assertNotNull(FileCache.readCached("efile://form_main", "", false));
    activity.postAction(1, null, 0); // the splash is over
    ShadowLooper.idleMainLooper();
    assertEquals("form_main", activity.getCurrentFormName());
    assertEquals("HCXY", AppClient.appStore.get("ActivatedFormTitle")); // the form's own title: it parsed
  }
}

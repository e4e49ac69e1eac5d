/*
 * Starts AppServer and CCActivity, then runs MainFormInitAction for form_about::ContentView with a
 * sender that keeps only the Form.SetViewValue data. Exactly one view value must be sent. Its key
 * is the content view with the #action#view.initialize suffix, and its markup shows the server's
 * version 1.1 and carries a Dialog.Upgrade action with the attributes after 1.1.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import icar.app.ECM.HCXY.CCActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import robo.AppServer;

/** The About page asks the server (Sync.QueryInfo AppInfo) for the latest version and shows it. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageVersionTest {

  @Test
  public void aboutPageShowsTheServersNewerVersion() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with an sd card
    // The app is started before the page is built.
    Robolectric.buildActivity(CCActivity.class).setup();
    List<NamedValue> sent = new ArrayList<>();
    new MainFormInitAction(null).create("", "form_about::ContentView", "", 0, '\1', null, (action, type, id, data, timeout, context) -> {
      if (action.equals("Form.SetViewValue")) {
        sent.add((NamedValue) data);
      }
      // Every action, recorded or not, gets an empty Result back.
      return new Result();
    }, null);
    assertEquals(1, sent.size());
    assertEquals("form_about::ContentView::#action#view.initialize", sent.get(0).key);
    assertTrue(sent.get(0).value.contains("text='最新: 1.1'"));
    // In the attributes after 1.1, the first one (2) is the version code, which AppUpdateTest
    // reads at that position.
    assertTrue(sent.get(0).value.contains("Dialog.Upgrade[!action!][!action!]1.1[!attr!]2[!attr!]1[!attr!]"));
  }
}

/*
 * Checks that Form.Postback returns NETWORK and queues nothing when it is dispatched with no
 * RequestSender to supply the form's values. setUp points the native client at the local test
 * server, gives the temp and file caches fresh folders, and clears both stores, so no session is
 * left from another test.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import cc.jni.JNIMain;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import icar.app.ECM.HCXY.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import robo.AppServer;

/** Form.Postback without a form to give its values (the login itself: LoginRequestTest). */
@RunWith(RobolectricTestRunner.class)
public class PostbackRequestHandlerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  final List<Object> queued = new ArrayList<>();
  ActionRouter router;

  @Before
  public void setUp() throws Exception {
    AppServer.start();
    Context ctx = RuntimeEnvironment.getApplication();
    JNIMain.SetServer(ctx.getString(R.string.server_host), ctx.getResources().getInteger(R.integer.server_port), 10000, 30000);
    AppClient.tempDir = tmp.newFolder("temp").getPath();
    FileCache.setDirs(tmp.newFolder("files").getPath(), AppClient.tempDir);
    AppClient.sessionStore.clear();
    AppClient.appStore.clear();
    router = new ActionRouter(ctx, new DelayedHandler() {
      @Override
      public void enqueue(int what, int arg1, int arg2, Object obj, long delay) {
        // Code 30 is recorded by its object and every other code by its number, so any enqueue at
        // all makes the list non-empty.
        queued.add(what == 30 ? obj : what);
      }
    });
  }

  @Test
  public void withoutAFormNothingIsSent() {
    assertEquals(ErrorCode.NETWORK,
        router.dispatch(new ActionItem("", "Form.Postback", "MMU::User.Login", ""), 0, '\1', null, null, null).type);
    assertTrue(queued.isEmpty());
  }
}

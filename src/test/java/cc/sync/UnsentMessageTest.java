/*
 * Checks the two actions on a message that failed to send. setUp gives a MessageSender user 1001
 * under a fresh temp dir and queues two messages for chat 7, so both appear in chat_7.dat's
 * sending list. It then marks the first with 20 failures, and the router resends or deletes by
 * message id.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.apkinfo.ActionItem;
import common.apkinfo.ErrorCode;
import common.store.RecordStore;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The failed message's menu: Msg.ReSent queues it again, Msg.DeleteUnSent drops it from its chat. */
@RunWith(RobolectricTestRunner.class)
public class UnsentMessageTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  MessageSender sender;
  ActionRouter router;
  String pkg;

  @Before
  public void setUp() throws Exception {
    pkg = RuntimeEnvironment.getApplication().getPackageName();
    AppClient.tempDir = tmp.newFolder("temp").getPath();
    sender = new MessageSender();
    sender.setBaseDir(AppClient.tempDir);
    sender.setChannel(pkg);
    sender.userId = 1001;
    AppClient.syncWorker = sender;
    AppClient.mainActivity = Robolectric.buildActivity(CCActivity.class).get();
    router = new ActionRouter(RuntimeEnvironment.getApplication(), null);
    // Two messages queued for chat 7; the first has failed 20 times.
    sender.queueMessage(555, "SuperId[!attr!]7[!item!]ContentType[!attr!]x::TEXT", "hi".getBytes("GBK"));
    sender.queueMessage(556, "SuperId[!attr!]7[!item!]ContentType[!attr!]x::TEXT", "ho".getBytes("GBK"));
    RecordStore m = record("sending/msg_555.dat");
    m.put("error", "20");
    m.save();
  }

  RecordStore record(String name) {
    // Files live under <tempDir>/<userId>/, here 1001; the name in the assertion message tells
    // which file failed to load.
    RecordStore rs = new RecordStore(String.format("%s/1001/%s", AppClient.tempDir, name), pkg);
    assertTrue(name, rs.load());
    return rs;
  }

  ErrorCode run(String tag, String id) {
    return router.dispatch(new ActionItem("", tag, id, ""), 0, '\1', null, null, null).type;
  }

  @Test
  public void resentClearsTheFailuresAndWakesTheSender() {
    // Cleared first, so only the resend can set it.
    sender.wakeRequested = false;
    assertEquals(ErrorCode.OK, run("Msg.ReSent", "555"));
    // The failure count is reset to 0 rather than removed.
    assertEquals("0", record("sending/msg_555.dat").getValue("error"));
    assertTrue(sender.wakeRequested);
  }

  @Test
  public void deleteUnsentRemovesTheFileAndItsIdFromTheChat() {
    // Ids are kept comma-separated in queue order; deleting 555 leaves 556, and a second delete of
    // 555 is INVALID_INPUT.
    assertEquals("555,556", record("chat_7.dat").getValue("sending"));
    assertEquals(ErrorCode.OK, run("Msg.DeleteUnSent", "555"));
    assertFalse(new File(AppClient.tempDir, "1001/sending/msg_555.dat").exists());
    assertEquals("556", record("chat_7.dat").getValue("sending"));
    assertEquals(ErrorCode.INVALID_INPUT, run("Msg.DeleteUnSent", "555"));
  }
}

/*
 * Checks that the watcher of an open chat posts a change notice to the main activity's message
 * view. The activity's postAction is overridden to record each posted object. The chat file is
 * saved once, the watch is set up, and the file is saved again before the first transfer pass.
 * That pass must post one notice, and a second pass over the unchanged file must post nothing.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;

import common.store.RecordStore;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The open chat's watcher tells its message view (notify.ChatChanged) of the changes to the chat's file. */
@RunWith(RobolectricTestRunner.class)
public class ChatWatcherTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aChangeBeforeTheFirstLookOfANewWatchIsToldAndAnUnchangedChatIsNot() throws Exception {
    List<Object> told = new ArrayList<>();
    AppClient.mainActivity = new CCActivity() {
      @Override
      public void postAction(int what, Object obj, long delay) {
        told.add(obj);
      }
    };
    ChatWatcher watcher = new ChatWatcher();
    watcher.setBaseDir(tmp.getRoot().getPath());
    new File(watcher.getDataDir()).mkdirs();
    RecordStore chat = new RecordStore(watcher.getDataDir() + "/chat_5001.dat", null);
    chat.put("MsgFlow", "6");
    chat.save();
    watcher.setChatId(5001);
    watcher.setMsgViewId("form_message::MsgView");
    // one's own message, sent at once: the chat sync keeps it before the watcher's first look
    chat.put("MsgFlow", "7");
    chat.save();
    watcher.transfer(1001, 1, 0);
    // The notice is the view id, then ::#action#notify.ChatChanged#, then the chat id 5001.
    assertEquals(List.of("form_message::MsgView::#action#notify.ChatChanged#5001"), told);
    watcher.transfer(1001, 1, 0);
    assertEquals(1, told.size());
  }
}

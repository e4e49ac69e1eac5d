/*
 * Runs ChatSyncThread against the in-process AppServer. A raw login through JNIMain gets a session
 * id, and the thread is given the user, the session, a base folder that does not exist yet, and a
 * key. The test waits about 10 s for chat 5001's file to appear in that folder.
 */
package sync;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import cc.jni.JNIMain;
import common.apkinfo.ApiResponse;
import common.apkinfo.FileCache;
import common.util.Md5Util;
import icar.app.ECM.HCXY.R;
import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import robo.AppServer;

/** The chat sync with the stand-in server, as the sync service runs it for a session. */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncThreadTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The first pass after a login can come before anything else (the message sender's pass) has
   * made the user's folder: the sync makes it and keeps the user's chats there.
   */
  @Test
  public void firstPassAfterALoginKeepsTheChatsInTheUsersNewFolder() throws Exception {
    // start() returns null when another class loader's instance already serves the port; the
    // result is ignored because either instance answers.
    AppServer.start();
    Context ctx = RuntimeEnvironment.getApplication();
    FileCache.setDirs(tmp.getRoot().getPath(), tmp.getRoot().getPath()); // where a new message's notice keeps its action
    JNIMain.SetServer(ctx.getString(R.string.server_host), ctx.getResources().getInteger(R.integer.server_port), 10000, 30000);
    int net = JNIMain.CreateRequestAlone(0);
    // The header's FieldNames are followed by one value per field, each ended by char 1; the
    // password goes as the MD5 hex of its GBK bytes.
    String login = "Target=\"postback::MMU::User.Login\";FieldNames=\"user,password\";\1demo\1" + Md5Util.md5Hex("demo123", "GBK") + "\1";
    ApiResponse reply = new ApiResponse(JNIMain.RequestAlone(net, login.getBytes("GB2312"), '\1'), "GB2312");
    ChatSyncThread chat = new ChatSyncThread(ctx);
    chat.setUserId(1001);
    // The session id is read from the reply's session:session_id field, found by its index in
    // fieldNames.
    chat.setSessionId(Long.parseLong(reply.strings.get(Arrays.asList(reply.fieldNames).indexOf("session:session_id"))));
    chat.setBaseDir(new File(tmp.getRoot(), "1001").getPath());
    chat.setCryptKey(ctx.getPackageName());
    chat.start();
    File kept = new File(tmp.getRoot(), "1001/chat_5001.dat");
    // Polls up to 100 times, 100 ms apart.
    for (int i = 0; i < 100 && !kept.exists(); i++) {
      Thread.sleep(100);
    }
    // The thread is stopped and joined before the assertion, so it does not outlive the test even
    // when the file never appeared.
    chat.requestStop();
    chat.join(10000);
    assertTrue(kept.exists());
  }
}

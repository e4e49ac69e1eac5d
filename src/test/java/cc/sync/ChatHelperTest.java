/*
 * Calls ChatHelper's static builders directly on RecordStores made by msg. AppClient.tempDir
 * points at a fresh temporary folder and messageWorker is a new ResourceDownloader. As a result,
 * thumbnail lookups see only the files the test creates, and fetch requests land in that
 * downloader's pending list.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.store.RecordStore;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat list's previews and group icons (Msg.RefreshChatsList) as ChatHelper builds them. */
@RunWith(RobolectricTestRunner.class)
public class ChatHelperTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    AppClient.tempDir = tmp.newFolder("temp").getPath();
    AppClient.messageWorker = new ResourceDownloader();
  }

  /**
   * Reads the arguments as key/value pairs. An odd count throws on the missing value.
   */
  static RecordStore msg(String... kv) {
    RecordStore rs = new RecordStore(null, null);
    for (int i = 0; i < kv.length; i += 2) {
      rs.put(kv[i], kv[i + 1]);
    }
    return rs;
  }

  @Test
  public void previewTurnsEmojiIntoIconsAndAttachmentsIntoTheirIcon() {
    String text = ChatHelper.buildMessageText(msg("flags", "0", "text", "好[微笑]/::)"));
    // Splitting gives one more piece than there are matches, so 2 means both emoji forms became
    // icons.
    assertEquals(2, text.split("icon:res:emo_01weixiao,").length - 1);
    assertTrue(text.startsWith("好{!style icon:res:emo_01weixiao,0xE0,"));
    assertFalse(text.contains("{!emoji"));
    // A VOICE message becomes the sound icon followed by its time, 5, with a trailing quote.
    assertEquals("{!style icon:res:icon_sound; !} 5\"",
        ChatHelper.buildMessageText(msg("flags", "0", "content", "77", "info", "type:VOICE;time:5")));
    assertEquals("{!style icon:res:icon_image; !}",
        ChatHelper.buildMessageText(msg("flags", "0", "content", "78", "info", "type:PICTURE")));
    // Flags 2 yields null, so that message gets no preview.
    assertNull(ChatHelper.buildMessageText(msg("flags", "2", "text", "hidden")));
  }

  @Test
  public void twoPersonChatShowsTheOtherOnesThumbnailOrFetchesIt() throws Exception {
    // The chat's owner (1001) heads the member list; the user looking at it (1002) is skipped.
    String layout = ChatHelper.buildIconGroupLayout(0, 1002, 1001, "1002", "IconRc0", 3.2f);
    // Without 1001.thumb, the default user icon is used and 1001 is queued first for fetching.
    assertTrue(layout.contains("picture='res:icon_user_icon,"));
    assertEquals(1001L, ((QueueEntry) AppClient.messageWorker.pending.get(0)).id);
    assertTrue(new File(AppClient.tempDir, "1001.thumb").createNewFile());
    assertTrue(ChatHelper.hasThumbnail("1001"));
    // Once the thumbnail file exists, hasThumbnail sees it and the layout uses it.
    layout = ChatHelper.buildIconGroupLayout(0, 1002, 1001, "1002", "IconRc0", 3.2f);
    assertTrue(layout.contains("picture='1001.thumb,"));
  }
}

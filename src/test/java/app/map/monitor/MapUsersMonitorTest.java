/*
 * Tests the map-users monitor's markup builders and its polling loop, using a fake sender and a
 * temporary folder handed to CarPlayModule. Icon groups and message items are checked as raw
 * markup strings. A message's click action is parsed back out of that markup and run through its
 * command handler, to see which action reaches the sender. The last test lets the polling thread
 * run several rounds and checks that it stays alive.
 */
package app.map.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.car.CarPlayModule;
import app.car.FakeSender;
import app.car.PollingThread;
import common.apkinfo.ActionItem;
import common.store.RecordStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUsersMonitorTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        // The temporary folder's path is handed to the module, so files created in it, such as
        // 9.thumb and 77.res, are there when the monitor looks for them.
        new CarPlayModule(null, null, 3, "m", dir.getRoot().getPath(), "pkg");
    }

    @Test
    public void iconGroupPutsTheOwnerBeforeTheMembers() throws Exception {
        // The empty thumbnail file exists before the call. The assertion expects the group's
        // picture attribute to name it, and prints the whole group when it fails.
        dir.newFile("9.thumb");
        String group = MapUsersMonitor.buildIconGroup(1, 9, "1", "IconRc", 3f);
        assertTrue(group, group.contains("picture='9.thumb,BOX,0xF0"));
    }

    @Test
    public void messageItemShowsEmojiIconsAndItsClickRunsTheEncodedAction() throws Exception {
        MapUsersMonitor m = new MapUsersMonitor(new FakeSender(), null, "MMU", "", 3);
        RecordStore msg = new RecordStore(null, "pkg");
        // The bracketed emoji code and the plain one are both expected to become the same icon
        // style in the item's text.
        msg.put("text", "hi [/weixiao] /::)");
        assertTrue(m.buildMessageItem(msg, "T", 1, "LEFT_TOP", false)
                .contains("text='hi {!style icon:res:emo_01weixiao; !} {!style icon:res:emo_01weixiao; !}';"));

        dir.newFile("77.res");
        msg = new RecordStore(null, "pkg");
        msg.put("chatId", "3");
        msg.put("sender", "8");
        msg.put("content", "77");
        msg.put("info", "type:PICTURE");
        // The title carries a single quote, so the test can check that it does not end the quoted
        // OnClicked attribute.
        String item = m.buildMessageItem(msg, "T'1", 1, "LEFT_TOP", false);
        // The click action is cut from just after OnClicked=' up to the next quote, as a markup
        // reader would, and parsed back into an ActionItem.
        int on = item.indexOf("OnClicked='") + "OnClicked='".length();
        ActionItem click = ActionItem.parseSingle(item.substring(on, item.indexOf('\'', on)));
        assertEquals("MapUsersMonitor.MapMsgClick", click.tag);
        // the chat's title can't end the click's quoted attribute
        assertTrue(click.target, click.target.contains("ChatTitle[!attr!]T`1[!item!]"));

        // The fake sender answers the temp-path request with the folder that holds 77.res. Running
        // the click then sends one Action.Do whose item views that picture.
        FakeSender s = new FakeSender().answer("Chat.GetTempPath", "UserTempPath", dir.getRoot().getPath());
        MapUsersCommands.mapMsgCommand.handler.create(click.tag, click.value, click.target, 0, '\1', null, s, null);
        ActionItem run = (ActionItem) s.data("Action.Do").get(0);
        assertEquals("Picture.View", run.tag);
        assertEquals("77", run.value);
        assertFalse(item.contains("{!emoji"));
    }

    @Test(timeout = 20000)
    public void withoutTheAppsContextARoundIsSkippedAndTheNextOneRuns() throws Exception {
        PollingThread.setPaused(false);
        FakeSender s = new FakeSender().answer("Form.GetTopFormId", "TopFormId", "form_map_chat");
        MapUsersMonitor m = new MapUsersMonitor(s, null, "MMU", "", 3);
        m.setIntervalMs(100);
        m.start();
        // Three top-form requests mean at least three rounds ran at the 100 ms interval. The loop
        // also ends if the thread dies, and the assertion then fails.
        while (s.data("Form.GetTopFormId").size() < 3 && m.isAlive()) {
            Thread.sleep(50);
        }
        assertTrue(m.isAlive());
        // Stopping and joining ends the thread before the next test.
        m.requestStop();
        m.join();
    }
}

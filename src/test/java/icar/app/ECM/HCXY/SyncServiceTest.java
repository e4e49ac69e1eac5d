/*
 * Checks that the sync service's binder, reached through ISyncService.asInterface as a client
 * would reach it, reports the chat state's valid chat ids and new message ids. A
 * UserSessionChanged property of "true" clears that state, while "false" keeps it.
 */
package icar.app.ECM.HCXY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cc.sync.ISyncService;
import cc.sync.SyncServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	@Test
	public void theBinderGivesTheChatStateAndResetsItOnANewSession() throws Exception {
		ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create();
		SyncService service = controller.get();
		// onBind is called directly on the created service, and its binder is wrapped so every
		// later call goes through the interface rather than through the service's fields.
		ISyncService binder = SyncServiceStub.asInterface(service.onBind(null));
		// The state is written straight into the service's chat object, so the binder reads what
		// is already held rather than anything fetched.
		service.chat.state.validChatIds = "11,12";
		service.chat.state.msgsIds = "5";
		assertEquals("11,12", binder.getSetting("ValidChatsIdsStr", 0));
		assertEquals("5", binder.getSetting("NewMsgsIds", 0));
		// "false" must leave the ids as they were; only the "true" below empties them, and the ids
		// then read back as null rather than an empty string.
		binder.setProperty("UserSessionChanged", "false");
		assertEquals("11,12", binder.getSetting("ValidChatsIdsStr", 0));
		binder.setProperty("UserSessionChanged", "true");
		assertNull(binder.getSetting("ValidChatsIdsStr", 0));
		// Destroying through the controller runs the service's onDestroy before the test ends.
		controller.destroy();
	}
}

/*
 * Keeps a chat thread and a notice thread running for the life of the service. Both are set up
 * from the same session store values and a key taken from the package name. Clients reach the
 * service through the binder. Reads take the chat thread's lock, so the three id strings and the
 * contacts come from one consistent moment. A UserSessionChanged write clears the chat state and
 * reloads the user and session ids into both threads.
 */
package icar.app.ECM.HCXY;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cc.sync.AppClient;
import cc.sync.SyncServiceStub;

import common.apkinfo.ValueParser;

import sync.ChatSyncThread;
import sync.NoticeSyncThread;
import sync.PollingThread;

/**
 * Runs the chat and notice sync threads in the app's process. Its binder gives the chat state and
 * the user's contacts with their positions (getSetting) and takes SyncRightNow and
 * UserSessionChanged (setProperty).
 */
public class SyncService extends Service {
	/** The id of this app's notifications. */
	public static int packageHash = 0;

	protected ChatSyncThread chat = null;
	protected NoticeSyncThread notice = null;
	protected SyncServiceStub binder = new SyncServiceStub() {
		public String getSetting(String key, int arg) {
			// Any key other than the three names is looked up in the contacts map, so an unknown
			// key returns null.
			synchronized (chat.lock) {
				if (key.equalsIgnoreCase("ValidChatsIdsStr"))
					return chat.state.validChatIds;
				if (key.equalsIgnoreCase("ChangedChatsIds"))
					return chat.state.lastChatsIds;
				if (key.equalsIgnoreCase("NewMsgsIds"))
					return chat.state.msgsIds;
				return chat.state.contacts.get(key);
			}
		}

		public void setProperty(String key, String value) {
			// A value that is not true, or does not parse, makes the call do nothing, whatever the
			// key.
			if (!ValueParser.parseBoolean(value, false))
				return;
			if (key.equalsIgnoreCase("SyncRightNow")) {
				chat.setPendingWakes(1);
			} else if (key.equalsIgnoreCase("UserSessionChanged")) {
				chat.resetState();
				loadSession();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		packageHash = getPackageName().hashCode();
		PollingThread.protocolVersion = AppClient.versionCode;
		chat = new ChatSyncThread(this);
		notice = new NoticeSyncThread(this);
		chat.setCryptKey(getPackageName());
		notice.setCryptKey(getPackageName());
		// Ids and folders are loaded before the threads start, so their first poll already runs
		// for the current session.
		loadSession();
		chat.start();
		notice.start();
	}

	/** The user and session of the app's session store; the chat files go to tempDir/<user>. */
	protected void loadSession() {
		// A missing or unparsable entry gives 0 for that id, and the folder then becomes
		// tempDir/0.
		long uid = ValueParser.parseLong((String) AppClient.sessionStore.get("user_guid"), 0L);
		long sid = ValueParser.parseLong((String) AppClient.sessionStore.get("session_id"), 0L);
		for (PollingThread t : new PollingThread[] { chat, notice }) {
			t.setUserId(uid);
			t.setSessionId(sid);
			t.setBaseDir(String.format("%s/%d", AppClient.tempDir, uid));
		}
	}

	@Override
	public void onDestroy() {
		chat.requestStop();
		notice.requestStop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

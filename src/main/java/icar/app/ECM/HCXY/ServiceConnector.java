/*
 * Links the bound SyncService to the app. On connect, the sync worker gets the service interface
 * as its listener and the service is told the user session changed. On disconnect, the worker's
 * listener is cleared.
 */
package icar.app.ECM.HCXY;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cc.sync.AppClient;
import cc.sync.ISyncService;
import cc.sync.SyncServiceStub;

/**
 * Connects the activity to SyncService: MessageSender gets its binder, and the service the current
 * session.
 */
class ServiceConnector implements ServiceConnection {
	final CCActivity activity;

	ServiceConnector(CCActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			// Each step is guarded, so a null interface or a missing worker is skipped; a remote
			// failure is only logged.
			ISyncService sync = SyncServiceStub.asInterface(service);
			if (AppClient.syncWorker != null)
				AppClient.syncWorker.setListener(sync);
			if (sync != null)
				sync.setProperty("UserSessionChanged", "true");
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (AppClient.syncWorker != null)
			AppClient.syncWorker.setListener(null);
	}
}

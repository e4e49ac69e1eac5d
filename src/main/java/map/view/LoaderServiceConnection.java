/*
 * Keeps a DataLoader's map service field in step with the binding. Connect stores the interface
 * and tells the loader's handler with message 101; disconnect clears it. Both writes happen under
 * the loader's lock, and any exception during connect is printed.
 */
package map.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import map.service.MapServiceStub;

// ---------------------------------------------------------------------------
class LoaderServiceConnection implements ServiceConnection {
	final DataLoader Parent;

	// ---------------------------------------------------------------------------
	LoaderServiceConnection(DataLoader parent) {
		this.Parent = parent;
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			// The binder's text is logged, or "null" when none was passed.
			Log.i(this.getClass().getSimpleName(),
					String.format("MapService: onServiceConnected(service = %s)", ((service != null) ? service.toString() : "null")));
			// The service is published under the loader's lock, so queries see either no service
			// or a complete one.
			synchronized (Parent.lock) {
				Parent.service = MapServiceStub.asInterface(service);
				// Without a handler the service is still stored; only the notice is skipped.
				if (Parent.handler != null) {
					Message msg = new Message();
					// message code telling the handler that the map service is connected
					msg.what = 101;
					// The handler receives the new interface in obj, so it can call it without
					// going through the loader.
					msg.obj = Parent.service;
					// sendMessage only queues the message while the lock is held; the handler runs
					// it later on its own looper thread.
					Parent.handler.sendMessage(msg);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i(this.getClass().getSimpleName(), "MapService: onServiceDisconnected");
		synchronized (Parent.lock) {
			// Queries after this point return their no-service results (0) until a reconnect.
			Parent.service = null;
		}
	}
}

/*
 * Binds the map service to the MapView: on connect it wraps the binder with
 * MapCallbackStub.asInterface and stores it in the view, and on disconnect it clears it. Both run
 * under view.lock2 so other holders of that lock never see a half-set service.
 */
package map.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import map.service.MapCallback;
import map.service.MapCallbackStub;

class MapServiceConnection implements ServiceConnection {
	final MapView view;
	
	MapServiceConnection(MapView view) {
		this.view = view;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			synchronized (view.lock2) {
				// Any exception from wrapping or storing is printed and swallowed, leaving the
				// previous service in place.
				view.setService(MapCallbackStub.asInterface(service));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
			synchronized (view.lock2) {
				// The cast picks the MapCallback overload of setService for the null argument.
				view.setService((MapCallback) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

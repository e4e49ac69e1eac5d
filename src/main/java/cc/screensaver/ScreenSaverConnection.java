/*
 * Binds the app to the screen saver service. On connection it sends a RegisterSvc command, but
 * only when the binder it gets implements ScreenSaverInterface; disconnection does nothing.
 */
package cc.screensaver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The app's side of the screen saver binding: once connected, asks the service to register its
 * SCREEN_OFF receiver.
 */
public class ScreenSaverConnection implements ServiceConnection {

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A binder of any other type is ignored, so no command is sent and nothing fails.
		if (service instanceof ScreenSaverInterface)
			((ScreenSaverInterface) service).handleCommand("RegisterSvc", null);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}

/*
 * Runs string commands that binder clients send against the owning service's fields. The commands
 * disable or re-enable the keyguard, and register or unregister the service's screen-off receiver.
 * Command names are matched ignoring case, every command returns null, and any exception is
 * printed and swallowed, so it never reaches the caller.
 */
package cc.screensaver;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

class ScreenSaverBinder extends ScreenSaverStub {
	final ScreenSaverService service;
	
	ScreenSaverBinder(ScreenSaverService service) {
		super();
		this.service = service;
	}

	@Override
	public String handleCommand(String commandName, String jsonText) {
		String result = null;
		try {
			if (commandName.equalsIgnoreCase("DisableKeyguard")) {
				// Each DisableKeyguard builds a fresh lock and replaces any lock the service held
				// before.
				service.keyguardManager = (KeyguardManager)service.getSystemService(Context.KEYGUARD_SERVICE);
				service.keyguardLock = service.keyguardManager.newKeyguardLock("");
				service.keyguardLock.disableKeyguard();
			} else if (commandName.equalsIgnoreCase("EnableKeyguard")) {
				// Re-enabling without an earlier disable still needs a lock object, so one is
				// created on demand.
				if (service.keyguardLock == null) {
					service.keyguardManager = (KeyguardManager)service.getSystemService(Context.KEYGUARD_SERVICE);
					service.keyguardLock = service.keyguardManager.newKeyguardLock("");
				}
				service.keyguardLock.reenableKeyguard();
			} else if (commandName.equalsIgnoreCase("RegisterSvc")) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				Log.w("ScreenSaverService", String.format("RegisterSvc : %s, %s", service.screenReceiver, service.screenLocked));
				// screenLocked records whether the receiver is registered; it is checked and
				// changed under the screenLock monitor, so repeated RegisterSvc calls register
				// only once and UnregisterSvc never unregisters a receiver that is not registered.
				synchronized (service.screenLock) {
					if (!service.screenLocked) {
						service.registerReceiver(service.screenReceiver, filter);
						service.screenLocked = true;
					}
				}
			} else if (commandName.equalsIgnoreCase("UnregisterSvc")) {
				Log.w("ScreenSaverService", String.format("unregisterReceiver : %s, %s", service.screenReceiver, service.screenLocked));
				synchronized (service.screenLock) {		// only registered receiver can be unregistered properly
					if (service.screenLocked) {
						service.unregisterReceiver(service.screenReceiver);
						service.screenLocked = false;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (result);
	}

}

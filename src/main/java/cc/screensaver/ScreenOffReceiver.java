/*
 * Opens ScreenSaverActivity each time the screen turns off and ignores every other broadcast
 * action.
 */
package cc.screensaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenOffReceiver extends BroadcastReceiver {
	final ScreenSaverService service;

	ScreenOffReceiver(ScreenSaverService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Intent i = new Intent();
				// NEW_TASK is required because a receiver's context is not an activity; a failed
				// launch is only printed, so the broadcast still returns normally.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setClass(context, ScreenSaverActivity.class);
				context.startActivity(i);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

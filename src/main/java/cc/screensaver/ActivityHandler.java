/*
 * Handles the screen saver activity's delayed messages: code 100 closes the activity, and code 101
 * starts CCActivity and then closes it.
 */
package cc.screensaver;

import android.content.Intent;
import android.os.Message;

import common.apkinfo.DelayedHandler;

import icar.app.ECM.HCXY.CCActivity;

public class ActivityHandler extends DelayedHandler {
	final ScreenSaverActivity activity;

	protected ActivityHandler(ScreenSaverActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 100) {
			activity.finish();
		} else if (msg.what == 101) {
			Intent intent = new Intent();
			// NEW_TASK lets CCActivity be started from the application context rather than from an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(activity.getApplicationContext(), CCActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
    }
}

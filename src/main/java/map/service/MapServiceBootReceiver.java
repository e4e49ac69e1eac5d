/*
 * Starts MapService with the RunService action whenever this receiver gets a broadcast. The
 * incoming intent's action is only logged, not checked, and any exception is printed and
 * swallowed.
 */
package map.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MapServiceBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i(this.getClass().getSimpleName(), String.format("BootReceiver.onReceive: action = %s", intent.getAction()));
			Intent serviceIntent = new Intent(context, MapService.class);
			serviceIntent.setAction("needtel.map.service.RunService");
			context.startService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

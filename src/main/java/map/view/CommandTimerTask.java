/*
 * Timer task that, each time it fires, logs the command id in hex and posts message 200 carrying
 * the command to the map view; a null command does nothing.
 */
package map.view;

import android.util.Log;

import java.util.TimerTask;

public class CommandTimerTask extends TimerTask{
	private ActionItem command = null;
	final MapView mapView;
    
	public CommandTimerTask(MapView mapView, ActionItem command){
		this.mapView = mapView;
		this.command = command;
	}
	
	@Override
	public void run() {
		if (this.command != null){
			Log.w(getClass().getSimpleName(), String.format("OnTimer: cmd = 0x%X", command.id));
		    mapView.postSimpleMessage(200, this.command, 0);
		}
	}
}

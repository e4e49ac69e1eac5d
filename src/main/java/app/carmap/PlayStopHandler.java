/*
 * Stops track playback by asking the player under "CarTrackPlayThread" to stop and clearing that
 * key.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class PlayStopHandler implements HandlerFactory{	

	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		TrackPlayer player = (TrackPlayer)CarPlayModule.context.get("CarTrackPlayThread");
		if(player != null){
			// The key is cleared only when this call issues the stop; a player already stopping
			// stays in the context.
			if(!player.isStopRequested()){
				player.requestStop();
				CarPlayModule.context.put("CarTrackPlayThread", null);
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	} 
}

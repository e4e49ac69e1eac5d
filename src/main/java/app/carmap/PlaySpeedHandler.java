/*
 * Adjusts the running track player, found under "CarTrackPlayThread", by calling zoomIn or zoomOut
 * depending on the command text. A missing or stopping player is ignored.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class PlaySpeedHandler implements HandlerFactory{	

	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		TrackPlayer player = (TrackPlayer)CarPlayModule.context.get("CarTrackPlayThread");
		if(player != null){
			if(!player.isStopRequested()){
				boolean zoomIn = false;
				// Only "increase" in any letter case selects zoomIn. Null or any other text falls
				// to zoomOut, so "Decrease", "INCREASE " (with a trailing space) and "" all call
				// zoomOut.
				if(cmdText != null && cmdText.equalsIgnoreCase("increase")){
					zoomIn = true;
				}
				if(zoomIn){
					player.zoomIn();
				}
				else{
					player.zoomOut();
				}
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	} 
}

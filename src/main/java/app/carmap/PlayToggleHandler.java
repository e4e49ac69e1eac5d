/*
 * Toggles the running track player between playing and paused. It then sends a Form.SetViewValues
 * action that swaps the player's button icon.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class PlayToggleHandler implements HandlerFactory{	

	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		TrackPlayer player = (TrackPlayer)CarPlayModule.context.get("CarTrackPlayThread");			
		if(player != null){
			if(!player.isStopRequested()){
				String pic;
				// The icon shows the next available action: pausing shows the play icon, and
				// resuming shows the pause icon.
				if(player.isPlaying()){
					pic = "res:icon_play,STRETCH,0xE0,0,,,0,0";
					player.pause();
				}
				else{
					pic = "res:icon_pause,STRETCH,0xE0,0,,,0,0";
					player.play();
				}
				
				// With button name "btnPlay" while playing, this gives
				// "btnPlay[!attr!]res:icon_play,STRETCH,0xE0,0,,,0,0".
				String actionText = String.format("%s[!attr!]%s", player.getButtonName(), pic);
				sender.send("Action.Do", 0, 0, new ActionItem("", "Form.SetViewValues", "", actionText), 0, actor);
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	} 
}

/*
 * Starts track playback by stopping any running TrackPlayer and building a new one. The new player
 * is configured from the command text (the track id) and the quoted attributes (map view, play
 * button and track file). It is then started and stored under "CarTrackPlayThread", where the
 * stop, toggle and speed handlers look it up.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

class PlayStartHandler implements HandlerFactory{	

	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		TrackPlayer player = (TrackPlayer)CarPlayModule.context.get("CarTrackPlayThread");			
		if(player != null){
			if(!player.isStopRequested()){
				// A player that is already stopping is not asked again, but it is still
				// overwritten in the context at the end.
				player.requestStop();
				
				CarPlayModule.context.put("CarTrackPlayThread", null);
			}
		}
		player = new TrackPlayer(sender, actor, "Logistics", "CarTrack.GetTrack", CarPlayModule.mode);
		
		// A cmdText that is null or not a number yields the default 0L, for example "abc" gives
		// track id 0.
		long trackId = ValueParser.parseLong(cmdText, 0L);
		String mapViewId = null;
		String playCtrlId = null;
		String trackFilePath = null;
		
		// Unknown keys are ignored. A repeated key keeps its last value, and an absent key leaves
		// its setting null.
		NamedValue[] kvs = TextUtils.parseQuotedAttributes(attrs);
		if(kvs != null){
			for(NamedValue kv : kvs){
				if(kv.matchesKey("MapViewId")){
					mapViewId = kv.value;
				}
				else if(kv.matchesKey("PlayCtrlId")){
					playCtrlId = kv.value;
				}
				else if(kv.matchesKey("TrackFilePath")){
					trackFilePath = kv.value;
				}
			}
		}
		
		player.setTrackId(trackId);
		player.setFilePath(trackFilePath);
		player.setViewName(mapViewId);
		player.setButtonName(playCtrlId);
		
		// All setters run before start() so the new thread sees them. The player is published only
		// after it has started.
		player.start();
		CarPlayModule.context.put("CarTrackPlayThread", player);
		
		ret.type = ErrorCode.OK;
		return ret;
	} 
}

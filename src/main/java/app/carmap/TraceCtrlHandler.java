/*
 * Toggles the trace monitor's pause flag, then rebuilds the view's control button with the
 * matching icon through a Form.SetViewValue request.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class TraceCtrlHandler implements HandlerFactory{
	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		CarMapUpdater monitor = (CarMapUpdater)CarPlayModule.context.get("CarTrackMonitor");
		if(monitor != null){
			if(!monitor.isStopRequested()){
				String pic;
				// The pause state is a static flag on CarMapUpdater, not on this monitor instance,
				// so it persists across monitors started later.
				if(CarMapUpdater.isPaused2()){
					CarMapUpdater.setPaused2(false);
					
					pic = "res:icon_pause";
				}
				else{
					CarMapUpdater.setPaused2(true);
					
					pic = "res:icon_play";
				}
				
				// The button keeps id 1012 and re-embeds the CarTrack.TraceMonitorCtrl command
				// with the same cmdText, so the next click toggles again. With cmdText "map1", the
				// target becomes "map1::#action#view.update.params".
				String viewText = String.format("<?xml version='1.0'?><params><buttons><button id='1012' pic='%s,STRETCH,0xC0,0,,,0,0' layout='right'>  [!action!][!action!]CarTrack.TraceMonitorCtrl[!action!]%s[!action!][!action!][!action!]</button></buttons></params>", pic, cmdText);
				sender.send("Form.SetViewValue", 0, 0, new NamedValue(String.format("%s::#action#view.update.params",cmdText), viewText), 0, actor);				
			}	
		}
		ret.type = ErrorCode.OK;
		return ret;
	}
}

/*
 * Toggles CarMapUpdater's static rich mode, which switches the car tag display on or off. It then
 * rebuilds the tag button with a matching icon opacity and asks the monitor to refresh.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class TraceTagHandler implements HandlerFactory{
	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		CarMapUpdater monitor = (CarMapUpdater)CarPlayModule.context.get("CarTrackMonitor");
		if(monitor != null){
			if(!monitor.isStopRequested()){
				int alpha;
				// Turning rich mode off dims the icon alpha to 48 (128 - 80). Turning it on raises
				// the alpha to 240 (128 + 112).
				if(CarMapUpdater.isRichMode()){
					CarMapUpdater.setRichMode(false);
					alpha = 128 - 80;
				}
				else{
					CarMapUpdater.setRichMode(true);
					alpha = 128 + 112;
				}
				
				// The button keeps id 1013 and re-embeds CarTrack.TraceMonitorShowTag with the
				// same cmdText, so repeated clicks keep toggling.
				String viewText = String.format(
					"<?xml version='1.0'?><params><buttons><button id='1013' pic='res:icon_car_tag,STRETCH,%d,0,,,0,0' layout='right'>  [!action!][!action!]CarTrack.TraceMonitorShowTag[!action!]%s[!action!][!action!][!action!]</button></buttons></params>",
					alpha, cmdText);
				
				sender.send("Form.SetViewValue", 0, 0, new NamedValue(String.format("%s::#action#view.update.params",cmdText), viewText), 0, actor);				
				
				// The monitor is marked dirty before it is woken, so the wake finds the change
				// already flagged.
				monitor.markDirty();
	            monitor.wake();
				
			}
		}
		ret.type = ErrorCode.OK;
		return ret;
	}
}

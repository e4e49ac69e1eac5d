/*
 * Focuses the map on one car, whose id is parsed from the command text, through
 * CarMapUpdater.setFocusedCar. When the attributes say MapLocation, it also pops up the car map
 * form for that car.
 */
package app.carmap;

import app.car.CarPlayModule;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.ValueParser;

class SetFocusedCarHandler implements HandlerFactory{
	@Override
	public Status create(String cmdName, String cmdText, String attrs, int persist, char separator,
			DelayedHandler handlers, RequestSender sender, Object actor)
	{
		Status ret = new Status(ErrorCode.UNKNOWN);
		
		long carId = ValueParser.parseLong(cmdText, 0L);
		// An id that is 0 or unparseable (default 0L) does nothing, yet the status is still OK.
		if(carId != 0){
			CarMapUpdater.setFocusedCar(sender, 0, carId, CarPlayModule.mode);
			
			//also pop up the car map form if attrs is MapLocation
			if(attrs != null){
				// The match is case-insensitive. For car 42 this pops up form_car_map with
				// "CarId[!attr!]42", and attrText is set before initAttributes so that
				// CloseCaller:true is included.
				if(attrs.equalsIgnoreCase("MapLocation")){
					ActionItem popup = new ActionItem("", "Form.PopupTo", "form_car_map", String.format("CarId[!attr!]%d", carId));
					popup.attrText = "CloseCaller:true";
					popup.initAttributes();
					sender.send("Action.Do", 0, 0, popup, 0, actor);
				}
			}
		}
		
		ret.type = ErrorCode.OK;
		return ret;
	}
}

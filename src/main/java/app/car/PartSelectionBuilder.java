/*
 * Builds a content page that shows colour choices for one car part and sends it to the callback as
 * an "Action.Do" request carrying a "Form.SetViewValues" action. When actionId and callback are
 * both non-null, the page gets three Rect slots rc1 to rc3. Then, depending on actionId (Car.Body,
 * Car.Face, Car.Inside, Car.Pan, Car.Wheel, Car.Door or Car.Tail) and the owner's prefix, Picture
 * entities are placed in those slots. Each picture's click runs Car.Play.Part.Select followed by a
 * Part.Colour value such as Body.Yellow. Its resource name is built from the prefix with
 * String.format.
 */
package app.car;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

/**
 * Created with its CarPlayModule, whose prefix chooses both which pictures appear and their
 * resource names.
 */
class PartSelectionBuilder implements HandlerFactory
{
	final CarPlayModule owner ;

	PartSelectionBuilder(CarPlayModule owner)
	{
		this.owner = owner ;
	}

	@Override
	public Status create(String actorId, String actionId, String method, int level, char category, DelayedHandler definition, RequestSender callback, Object userData)
	{
		// Starts as UNKNOWN and is overwritten with OK at the end.
		Status status = new Status(ErrorCode.UNKNOWN) ;
		// Both are required: actionId chooses the pictures and callback receives the page; if
		// either is null nothing is sent.
		if(actionId != null && callback != null)
		{
			// The 1024 is only an initial capacity; the builder grows as entities are appended.
			StringBuilder text = new StringBuilder(1024) ;
	        // Every segment appended after this header ends with [!entity!]; new entities must
	        // keep that marker to stay separate from their neighbours.
	        text.append("#action#view.set.page[!attr!]type='KEYWORDS';PageType='Content';PageId='Car.PartSelection.View';[!entity!]") ;
	        // entities
	        text.append("type='Rect';id='rc1';layout='LEFT_TOP';width='PERCENT,32';height='UNIT,6';colors='0x0A000000,0,0'[!entity!]") ;
	        text.append("type='Rect';id='rc2';layout='FLOW';width='PERCENT,32';height='UNIT,6';colors='0x0A000000,0,0'[!entity!]") ;
	        text.append("type='Rect';id='rc3';layout='FLOW';width='PERCENT,32';height='UNIT,6';colors='0x0A000000,0,0'[!entity!]") ;
	        // colour choices for the requested part
	        if(actionId.equalsIgnoreCase("Car.Body"))
	        {
	        	// owner.prefix must be non-null once actionId matches one of the seven names,
	        	// because it is dereferenced here; any prefix other than dhf and lyc adds no
	        	// pictures.
	        	if(owner.prefix.equalsIgnoreCase("dhf"))
	        	{
	        		// Each format string has a single %s, so with prefix "dhf" the resource
	        		// becomes res:ex_car_p_dhf_icon_body_yellow and the click value is
	        		// Body.Yellow.
	        		text.append(String.format("type='Picture';id='pic1';layout='LEFT_TOP:rc1';width='PERCENT:rc1,100';height='PERCENT:rc1,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Body.Yellow[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_body_yellow,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	                // The gold choice goes into the second slot as pic2; no branch in this method
	                // places a picture in rc3.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Body.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_body_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	} else if(owner.prefix.equalsIgnoreCase("lyc"))
	        	{
	                // For lyc only the gold picture is added, still as pic2 in rc2, so rc1 stays
	                // empty.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Body.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_body_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	}
	        } else if(actionId.equalsIgnoreCase("Car.Face"))
	        {
	        	if(owner.prefix.equalsIgnoreCase("dhf"))
	        	{
	        		// With prefix "dhf" this names res:ex_car_p_dhf_icon_face_yellow.
	        		text.append(String.format("type='Picture';id='pic1';layout='LEFT_TOP:rc1';width='PERCENT:rc1,100';height='PERCENT:rc1,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Face.Yellow[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_face_yellow,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Face.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_face_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	} else if(owner.prefix.equalsIgnoreCase("lyc"))
	        	{
	                // For lyc only the gold face picture appears, in rc2.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Face.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_face_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	}
	        } else if(actionId.equalsIgnoreCase("Car.Inside"))
	        {
	        	if(owner.prefix.equalsIgnoreCase("dhf"))
	        	{
	        		text.append(String.format("type='Picture';id='pic1';layout='LEFT_TOP:rc1';width='PERCENT:rc1,100';height='PERCENT:rc1,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Inside.Yellow[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_inside_yellow,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Inside.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_inside_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	} else if(owner.prefix.equalsIgnoreCase("lyc"))
	        	{
	                // For lyc only Inside.Gold is offered, in rc2.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Inside.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_inside_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	}
	        } else if(actionId.equalsIgnoreCase("Car.Pan"))
	        {
	        	if(owner.prefix.equalsIgnoreCase("dhf"))
	        	{
	        		text.append(String.format("type='Picture';id='pic1';layout='LEFT_TOP:rc1';width='PERCENT:rc1,100';height='PERCENT:rc1,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Pan.Yellow[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_pan_yellow,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Pan.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_pan_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	} else if(owner.prefix.equalsIgnoreCase("lyc"))
	        	{
	                // For lyc only Pan.Gold is offered, in rc2.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Pan.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_pan_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	}
	        } else if(actionId.equalsIgnoreCase("Car.Wheel"))
	        {
	        	if(owner.prefix.equalsIgnoreCase("dhf"))
	        	{
	        		text.append(String.format("type='Picture';id='pic1';layout='LEFT_TOP:rc1';width='PERCENT:rc1,100';height='PERCENT:rc1,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Wheel.Yellow[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_wheel_yellow,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Wheel.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_wheel_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	} else if(owner.prefix.equalsIgnoreCase("lyc"))
	        	{
	                // For lyc only Wheel.Gold is offered, in rc2.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Wheel.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_wheel_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	}
	        } else if(actionId.equalsIgnoreCase("Car.Door"))
	        {
	        	if(owner.prefix.equalsIgnoreCase("dhf"))
	        	{
	        		text.append(String.format("type='Picture';id='pic1';layout='LEFT_TOP:rc1';width='PERCENT:rc1,100';height='PERCENT:rc1,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Door.Yellow[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_door_yellow,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Door.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_door_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	} else if(owner.prefix.equalsIgnoreCase("lyc"))
	        	{
	                // For lyc only Door.Gold is offered, in rc2.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Door.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_door_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	}
	        } else if(actionId.equalsIgnoreCase("Car.Tail"))
	        {
	        	if(owner.prefix.equalsIgnoreCase("dhf"))
	        	{
	        		text.append(String.format("type='Picture';id='pic1';layout='LEFT_TOP:rc1';width='PERCENT:rc1,100';height='PERCENT:rc1,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Tail.Yellow[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_tail_yellow,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Tail.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_tail_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	} else if(owner.prefix.equalsIgnoreCase("lyc"))
	        	{
	                // For lyc only Tail.Gold is offered, in rc2.
	                text.append(String.format("type='Picture';id='pic2';layout='LEFT_TOP:rc2';width='PERCENT:rc2,100';height='PERCENT:rc2,100';OnClicked='[!action!][!action!]Car.Play.Part.Select[!action!]Tail.Gold[!action!][!action!][!action!]';picture='res:ex_car_p_%s_icon_tail_gold,ALIGN,0xE0,0,CENTER,MIDDLE,0,0'[!entity!]", owner.prefix)) ;
	        	}
	        }
	        // The whole page text becomes the last argument of the Form.SetViewValues action.
	        ActionItem action = new ActionItem("", "Form.SetViewValues", "", text.toString()) ;
	        // userData goes back to the callback as the last argument, so the requester can match
	        // the reply.
	        if(callback != null) callback.send("Action.Do", 0, 0, action, 0, userData) ;
		}
		// OK is returned even when the guard above skipped sending.
		status.type = ErrorCode.OK ;
		return status ;
	}
};

/*
 * Handles choosing a car type. param1 becomes the module's prefix, and the matching
 * parts_<prefix>.set file is loaded into the shared template. If the template reports complete,
 * five content pages (Stereo, Side, Top, Front, Back) are defined through the request sender. Each
 * page holds a clickable rectangle that issues Car.Play.Car.Select and a picture filling it that
 * shows the page image for that angle. It then requests the Car.Body part type and invalidates the
 * form.
 */
package app.car;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class CarTypeSelectHandler implements HandlerFactory {

	/**
	 * Module whose prefix and template this handler updates.
	 */
	final CarPlayModule owner;

	CarTypeSelectHandler(CarPlayModule owner) {
		this.owner = owner;
	}

	@Override
	public Status create(String action, String param1, String param2,
			int flags, char delim, DelayedHandler nextSegment,
			RequestSender taskSender, Object context) {
		Status result = new Status(ErrorCode.UNKNOWN);

		if (param1 != null && taskSender != null) {
			// The prefix is overwritten before loading, so it stays changed even when the load
			// leaves the template incomplete.
			this.owner.prefix = param1;

			String dataFile = String
					.format("%s/parts_%s.set", this.owner.dataDir, this.owner.prefix);
			this.owner.parts.load(dataFile);

			// Nothing is sent unless the template reports complete; the result then stays UNKNOWN.
			if (this.owner.parts.isComplete()) {
				StringBuilder buf = new StringBuilder(1024);

				// Page definitions are separated by [!attr!], [!entity!] and [!action!] markers;
				// the OnClicked value wraps Car.Play.Car.Select, the command bound to the
				// page-switch handler, so tapping the rectangle toggles that page's doors.
				buf.append(String
						.format("#action#view.set.page[!attr!]type='KEYWORDS';"
								+ "PageType='Content';PageId='Stereo';[!entity!]type='Rect';"
								+ "id='IconRc';layout='LEFT_MIDDLE';width='PERCENT,100';"
								+ "height='PERCENT,50';"
								+ "OnClicked='[!action!][!action!]"
								+ "Car.Play.Car.Select[!action!][!action!][!action!][!action!]';"
								+ "[!entity!]type='Picture';id='Icon';"
								+ "layout='LEFT_TOP:IconRc';width='PERCENT:IconRc,100';"
								+ "height='PERCENT:IconRc,100'; picture='ex_car_p_%s_stereo.png,ALIGN,0xFF,0,CENTER,MIDDLE,0,0';[!entity!]",
								this.owner.prefix));

				taskSender.send("Action.Do", 0, 0L, new ActionItem("",
						"Form.SetViewValues", "", buf.toString()), 0L, context);
				// The buffer is cleared between pages so each send carries exactly one page
				// definition.
				buf.setLength(0);

				// Side's rectangle is only 35% high, while Stereo, Front and Back use 50%.
				buf.append(String
						.format("#action#view.set.page[!attr!]type='KEYWORDS';"
								+ "PageType='Content';PageId='Side';[!entity!]type='Rect';"
								+ "id='IconRc';layout='LEFT_MIDDLE';width='PERCENT,100';"
								+ "height='PERCENT,35';"
								+ "OnClicked='[!action!][!action!]"
								+ "Car.Play.Car.Select[!action!][!action!][!action!][!action!]';"
								+ "[!entity!]type='Picture';id='Icon';"
								+ "layout='LEFT_TOP:IconRc';width='PERCENT:IconRc,100';"
								+ "height='PERCENT:IconRc,100'; picture='ex_car_p_%s_side.png,ALIGN,0xFF,0,CENTER,MIDDLE,0,0';[!entity!]",
								this.owner.prefix));

				taskSender.send("Action.Do", 0, 0L, new ActionItem("",
						"Form.SetViewValues", "", buf.toString()), 0L, context);
				buf.setLength(0);

				// Top's rectangle is 90% wide and full height, the only page laid out this way.
				buf.append(String
						.format("#action#view.set.page[!attr!]type='KEYWORDS';"
								+ "PageType='Content';PageId='Top';[!entity!]type='Rect';"
								+ "id='IconRc';layout='LEFT_MIDDLE';width='PERCENT,90';"
								+ "height='PERCENT,100';"
								+ "OnClicked='[!action!][!action!]"
								+ "Car.Play.Car.Select[!action!][!action!][!action!][!action!]';"
								+ "[!entity!]type='Picture';id='Icon';"
								+ "layout='LEFT_TOP:IconRc';width='PERCENT:IconRc,100';"
								+ "height='PERCENT:IconRc,100'; picture='ex_car_p_%s_top.png,ALIGN,0xFF,0,CENTER,MIDDLE,0,0';[!entity!]",
								this.owner.prefix));

				taskSender.send("Action.Do", 0, 0L, new ActionItem("",
						"Form.SetViewValues", "", buf.toString()), 0L, context);
				buf.setLength(0);

				buf.append(String
						.format("#action#view.set.page[!attr!]type='KEYWORDS';"
								+ "PageType='Content';PageId='Front';[!entity!]type='Rect';"
								+ "id='IconRc';layout='LEFT_MIDDLE';width='PERCENT,100';"
								+ "height='PERCENT,50';"
								+ "OnClicked='[!action!][!action!]"
								+ "Car.Play.Car.Select[!action!][!action!][!action!][!action!]';"
								+ "[!entity!]type='Picture';id='Icon';"
								+ "layout='LEFT_TOP:IconRc';width='PERCENT:IconRc,100';"
								+ "height='PERCENT:IconRc,100'; picture='ex_car_p_%s_front.png,ALIGN,0xFF,0,CENTER,MIDDLE,0,0';[!entity!]",
								this.owner.prefix));

				taskSender.send("Action.Do", 0, 0L, new ActionItem("",
						"Form.SetViewValues", "", buf.toString()), 0L, context);
				buf.setLength(0);

				buf.append(String
						.format("#action#view.set.page[!attr!]type='KEYWORDS';"
								+ "PageType='Content';PageId='Back';[!entity!]type='Rect';"
								+ "id='IconRc';layout='LEFT_MIDDLE';width='PERCENT,100';"
								+ "height='PERCENT,50';"
								+ "OnClicked='[!action!][!action!]"
								+ "Car.Play.Car.Select[!action!][!action!][!action!][!action!]';"
								+ "[!entity!]type='Picture';id='Icon';"
								+ "layout='LEFT_TOP:IconRc';width='PERCENT:IconRc,100';"
								+ "height='PERCENT:IconRc,100'; picture='ex_car_p_%s_back.png,ALIGN,0xFF,0,CENTER,MIDDLE,0,0';[!entity!]",
								this.owner.prefix));

				taskSender.send("Action.Do", 0, 0L, new ActionItem("",
						"Form.SetViewValues", "", buf.toString()), 0L, context);

				// Sent only after all five pages are defined, so the part-type step runs against
				// the finished pages.
				taskSender.send("Action.Do", 0, 0L, new ActionItem("",
						"Car.Play.PartType.Select", "Car.Body", buf.toString()), 0L, context);

				// A single invalidate after every definition and request has been sent.
				taskSender.send("Form.Invalidate", 0, 0L, null, 0L, context);

				result.type = ErrorCode.OK;
			}
		}

		return result;
	}
}

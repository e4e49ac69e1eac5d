/*
 * Responds to a tap on the active page by flipping that view angle's door state, rebuilding its
 * composed image and invalidating the form. The active page name comes from Form.GetViewValue and
 * is matched case-insensitively to an angle. The result is OK unless param1 or the sender is null,
 * the template is incomplete, or the angle has no parts.
 */
package app.car;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;

class PageSwitchHandler implements HandlerFactory {

    final CarPlayModule owner;

    PageSwitchHandler(CarPlayModule owner) {
        this.owner = owner;
    }

    @Override
    public Status create(String action, String param1, String param2, int flags, char delim, DelayedHandler nextSegment, RequestSender taskSender, Object context) {
        Status result = new Status(ErrorCode.UNKNOWN);

        if ((param1 != null) && (taskSender != null) && (this.owner.parts.isComplete())) {
            Result pageResult = taskSender.send("Form.GetViewValue", 0, 0L, "ActivatedPage", 0L, context);
            // A missing response leaves pageName null; the handler then skips the toggle but still
            // invalidates and reports OK.
            String pageName = (pageResult != null) ? (String) pageResult.response.get("ActivatedPage") : null;

            if (pageName != null) {
                ViewAngle angle = EnumParser.parseViewAngle(pageName);
                AngleParts states = this.owner.parts.getAngleParts(angle);
                if (states == null) {
                    return result;
                }

                // Toggling loaded switches buildPageIcons between the closed-door and open-door
                // icons; two taps restore the original view.
                states.loaded = !states.loaded;

                // A page name other than these five still flips the flag but rebuilds no image.
                if (pageName.equalsIgnoreCase("SIDE")) {
                    this.owner.buildPageIcons(ViewAngle.SIDE);
                } else if (pageName.equalsIgnoreCase("TOP")) {
                    this.owner.buildPageIcons(ViewAngle.TOP);
                } else if (pageName.equalsIgnoreCase("FRONT")) {
                    this.owner.buildPageIcons(ViewAngle.FRONT);
                } else if (pageName.equalsIgnoreCase("BACK")) {
                    this.owner.buildPageIcons(ViewAngle.BACK);
                } else if (pageName.equalsIgnoreCase("STEREO")) {
                    this.owner.buildPageIcons(ViewAngle.STEREO);
                }
            }

            if (taskSender != null) {
                taskSender.send("Form.Invalidate", 0, 0L, null, 0L, context);
            }

            result.type = ErrorCode.OK;
        }

        return result;
    }
}

/*
 * Terminates the whole process when the main activity exists, without closing any form first.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class ExitAppAction implements HandlerFactory {
	final ActionRouter owner;

    ExitAppAction(ActionRouter owner) {
        this.owner = owner;
    }

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		Status status = new Status(ErrorCode.UNKNOWN);
		
		if (AppClient.mainActivity != null) {
			System.exit(0);
		}
		
		// Reached only when no main activity exists, since System.exit does not return.
		status.type = ErrorCode.OK;
		return status;
	}

}

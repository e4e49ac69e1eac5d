/*
 * Copies the target text to the system clipboard when the main activity exists; a null target or
 * missing activity does nothing, and OK is returned either way.
 */
package cc.sync;

import android.content.Context;
import android.text.ClipboardManager;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class CopyTextAction implements HandlerFactory {
	final ActionRouter owner;

    CopyTextAction(ActionRouter owner) {
        this.owner = owner;
    }

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		Status status = new Status(ErrorCode.UNKNOWN);

		if (AppClient.mainActivity != null && target != null) {
			// Uses the older android.text ClipboardManager, whose setText replaces the current
			// clip with plain text.
			ClipboardManager manager = (ClipboardManager) AppClient.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			manager.setText(target);
		}

		status.type = ErrorCode.OK;
		return status;
	}

}

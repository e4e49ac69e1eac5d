/*
 * Opens the target string as a URI in whatever activity the system resolves for ACTION_VIEW. A
 * null target or missing main activity does nothing, and OK is returned either way.
 */
package cc.sync;

import android.content.Intent;
import android.net.Uri;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class ViewUrlAction implements HandlerFactory {
	final ActionRouter owner;

    ViewUrlAction(ActionRouter owner) {
        this.owner = owner;
    }

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		Status status = new Status(ErrorCode.UNKNOWN);
		
		if (AppClient.mainActivity != null && target != null) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// Uri.parse does not validate, so the target's scheme decides which app handles it.
			intent.setData(Uri.parse(target));
			AppClient.mainActivity.startActivity(intent);
		}
		
		status.type = ErrorCode.OK;
		return status;
	}

}

/*
 * Sends requests by forwarding every argument unchanged to SyncHelper.dispatchNativeCall, together
 * with the owning controller's host.
 */
package cc.sync;

import common.apkinfo.RequestSender;
import common.apkinfo.Result;

class RequestFactory implements RequestSender {

	final AppController owner;
	RequestFactory(AppController owner) { this.owner = owner; }
	
	public Result send(String ruid, int timeout, long t, Object action, long timer, Object other) {
		return SyncHelper.dispatchNativeCall(ruid, timeout, t, action, timer, other, this.owner.host);
	}	
}

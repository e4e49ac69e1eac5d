/*
 * Copies into the given ApkInfo the description of the newer APK cached in AppClient.appStore,
 * then queues that info, under code 21, on the DelayedHandler passed as extra.
 */
package cc.sync;

import common.apkinfo.ApkInfo;
import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

class ApkUpdateDialogAction implements RequestHandler {
	final WebActionDispatcher owner;

	ApkUpdateDialogAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		ApkInfo info = (ApkInfo) data;
		if (info != null) {
			// The key joins a fixed prefix with this app's package name; with no stored entry, the
			// description is left as passed.
			String key = String.format("NewAPK.Info:%s", owner.context.getPackageName());
			ApkInfo newApk = (ApkInfo) AppClient.appStore.get(key);
			if (newApk != null) {
				info.description = newApk.description;
			}
			if (extra != null) {
				DelayedHandler callback = (DelayedHandler) extra;
				callback.enqueue(21, info, 0L);
			}
		}
		result.complete = true;
		return result;
	}
}

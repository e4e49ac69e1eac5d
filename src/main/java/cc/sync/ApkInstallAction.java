/*
 * Installs the APK file at the path held by the ApkInfo passed as data, using the dispatcher's
 * context. A null data skips installation but still reports completion, with cancelled set.
 */
package cc.sync;

import common.apkinfo.ApkInfo;
import common.apkinfo.Result;
import common.util2.StorageUtils;

class ApkInstallAction implements RequestHandler {
	final WebActionDispatcher owner;

	ApkInstallAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = true;
		ApkInfo apk = (ApkInfo) data;
		if (apk != null) {
			StorageUtils.installApk(owner.context, apk.path);
		}
		result.complete = true;
		return result;
	}
}

/*
 * Releases the native stand-alone request identified by flow through JNIMain. The Result is
 * returned as constructed, without complete or cancelled being set.
 */
package cc.sync;

import cc.jni.JNIMain;
import common.apkinfo.Result;

class ReleaseRequestAloneAction implements RequestHandler {
	final WebActionDispatcher owner;

	ReleaseRequestAloneAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		
		JNIMain.ReleaseRequestAlone(flow);
		
		return result;
	}
}

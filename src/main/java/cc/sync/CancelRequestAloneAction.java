/*
 * Cancels the native stand-alone request identified by flow, passing 1000 to JNIMain. The Result
 * is returned without complete or cancelled being set.
 */
package cc.sync;

import cc.jni.JNIMain;
import common.apkinfo.Result;

class CancelRequestAloneAction implements RequestHandler {
	final WebActionDispatcher owner;

	CancelRequestAloneAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		
		JNIMain.CancelRequestAlone(flow, 1000);
		
		return result;
	}
}

/*
 * Creates a stand-alone native request for flow through JNIMain and returns the integer it gives
 * back under "data". Unlike the release and cancel handlers, this one sets complete.
 */
package cc.sync;

import cc.jni.JNIMain;
import common.apkinfo.Result;
import common.util.KeyedList;

class CreateRequestAloneAction implements RequestHandler {
	final WebActionDispatcher owner;

	CreateRequestAloneAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		int resReqId = JNIMain.CreateRequestAlone(flow);
		result.response = new KeyedList(1, KeyedList.defaultMatcher);
		result.response.put("data", Integer.valueOf(resReqId));
		result.complete = true;
		return result;
	}
}

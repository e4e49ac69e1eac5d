/*
 * Sends the byte array in data on the native stand-alone request for flow and returns the reply
 * bytes under "data".
 */
package cc.sync;

import cc.jni.JNIMain;
import common.apkinfo.Result;
import common.util.KeyedList;

class RequestAloneAction implements RequestHandler {
	final WebActionDispatcher owner;

	RequestAloneAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		// content is narrowed to a 16-bit char, so only its low 16 bits reach JNIMain; for
		// example, 65537 becomes 1.
		byte[] response = JNIMain.RequestAlone(flow, (byte[])data, (char)(int)content);
		result.response = new KeyedList(1, KeyedList.defaultMatcher);
		result.response.put("data", response);
		result.complete = true;
		return result;
	}
}

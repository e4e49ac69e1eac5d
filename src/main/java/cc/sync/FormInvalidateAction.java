/*
 * Queues the flow number, boxed as an Integer, under code 9 on the DelayedHandler passed as extra;
 * the data argument is not used.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

class FormInvalidateAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (extra != null) {
			DelayedHandler callback = (DelayedHandler) extra;
			callback.enqueue(9, Integer.valueOf(flow), 0L);
		}
		result.complete = true;
		return result;
	}
}

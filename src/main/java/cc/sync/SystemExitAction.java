/*
 * Queues the data under code -1 on the DelayedHandler passed as extra and reports completion;
 * nothing is queued when extra is null.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

class SystemExitAction implements RequestHandler {
	final WebActionDispatcher owner;

	SystemExitAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (extra != null) {
			DelayedHandler callback = (DelayedHandler) extra;
			callback.enqueue(-1, data, 0L);
		}
		result.complete = true;
		return result;
	}
}

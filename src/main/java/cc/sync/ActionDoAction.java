/*
 * Forwards the request data and its sequence number to the DelayedHandler passed as extra, under
 * code 30, and marks the request complete.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

class ActionDoAction implements RequestHandler {
	final WebActionDispatcher owner;

	ActionDoAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		// Without a handler in extra nothing is queued, but the result still reports completion.
		if (extra != null) {
			DelayedHandler callback = (DelayedHandler) extra;
			callback.enqueue(30, data, seq);
		}
		result.complete = true;
		return result;
	}
}

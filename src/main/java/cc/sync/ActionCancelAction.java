/*
 * Handles a cancel request by passing the request data to the DelayedHandler given as extra, under
 * code 32, and reporting the request complete.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

class ActionCancelAction implements RequestHandler {
	final WebActionDispatcher owner;

	ActionCancelAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (extra != null) {
			DelayedHandler callback = (DelayedHandler) extra;
			// The sequence is passed as 0 here, unlike ActionDoAction, which forwards seq; with a
			// null extra nothing is queued.
			callback.enqueue(32, data, 0L);
		}
		result.complete = true;
		return result;
	}
}

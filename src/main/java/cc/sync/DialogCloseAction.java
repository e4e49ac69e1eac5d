/*
 * Queues the dialog data, under code 20, on the DelayedHandler passed as extra. Nothing is queued
 * unless both data and extra are present, but completion is reported either way.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

class DialogCloseAction implements RequestHandler {
	final WebActionDispatcher owner;

	DialogCloseAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (data != null && extra != null) {
			DelayedHandler callback = (DelayedHandler) extra;
			callback.enqueue(20, data, 0L);
		}
		result.complete = true;
		return result;
	}
}

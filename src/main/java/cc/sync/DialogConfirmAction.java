/*
 * Queues the dialog data, under code 22, on the DelayedHandler passed as extra.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;

class DialogConfirmAction implements RequestHandler {
	final WebActionDispatcher owner;

	DialogConfirmAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (data != null && extra != null) {
			DelayedHandler callback = (DelayedHandler) extra;
			callback.enqueue(22, data, 0L);
			// cancelled turns true only when the confirmation was queued; with data or extra
			// missing, it stays false.
			result.cancelled = true;
		}
		result.complete = true;
		return result;
	}
}

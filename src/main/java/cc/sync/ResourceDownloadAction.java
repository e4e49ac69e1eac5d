/*
 * Points the shared message worker at the target named by data, then enqueues content on it,
 * setting the target before the enqueue call. With no message worker nothing happens, yet
 * completion is reported.
 */
package cc.sync;

import common.apkinfo.Result;

class ResourceDownloadAction implements RequestHandler {
	final WebActionDispatcher owner;

	ResourceDownloadAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (AppClient.messageWorker != null) {
			AppClient.messageWorker.setTarget((String)data);
			AppClient.messageWorker.enqueue(content);
		}
		result.complete = true;
		return result;
	}
}

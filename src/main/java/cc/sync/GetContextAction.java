/*
 * Returns the main activity's base Context under "Context", so callers can reach the Android
 * context through the action table. Without a main activity, response is left unset.
 */
package cc.sync;

import common.apkinfo.Result;
import common.util.KeyedList;

class GetContextAction implements RequestHandler {
	final WebActionDispatcher owner;

	GetContextAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (AppClient.mainActivity != null) {
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put("Context", AppClient.mainActivity.getBaseContext());
		}
		result.complete = true;
		return result;
	}
}

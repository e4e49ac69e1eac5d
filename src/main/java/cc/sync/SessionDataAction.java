/*
 * Returns the session store value for the key passed as data under "SessionData". Without a
 * session store, no response is set.
 */
package cc.sync;

import common.apkinfo.Result;
import common.util.KeyedList;

class SessionDataAction implements RequestHandler {
	final WebActionDispatcher owner;

	SessionDataAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (AppClient.sessionStore != null) {
			Object dat = AppClient.sessionStore.get((String)data);
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put("SessionData", dat);
		}
		result.complete = true;
		return result;
	}
}

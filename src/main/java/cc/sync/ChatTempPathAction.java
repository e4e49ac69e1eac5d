/*
 * Returns the signed-in user's temp directory, <tempDir>/<userId>, under "UserTempPath".
 */
package cc.sync;

import common.apkinfo.Result;
import common.apkinfo.ValueParser;
import common.util.KeyedList;

class ChatTempPathAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;
		if (AppClient.sessionStore != null) {
			long selfId = ValueParser.parseLong((String)AppClient.sessionStore.get("user_guid"), 0L);
			String path = null;
			// With no parsable user_guid the id is 0, and the key is present but null. Without a
			// session store, response stays unset.
			if (selfId != 0L) {
				path = String.format("%s/%d", AppClient.tempDir, Long.valueOf(selfId));
			}
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put("UserTempPath", path);
		}
		result.complete = true;
		return result;
	}
}

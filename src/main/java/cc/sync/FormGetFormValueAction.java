/*
 * Reads the form property named by data from the main activity and returns it keyed by that same
 * name.
 */
package cc.sync;

import common.apkinfo.Result;
import common.util.KeyedList;

class FormGetFormValueAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;

		String name, value;
		if (AppClient.mainActivity != null) {
			name = (String) data;
			value = AppClient.mainActivity.getFormProperty(name);
			// set result
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			// The key is the requested name itself, so callers find the value under what they
			// asked for. Without a main activity, no response is set.
			result.response.put(name, value);
		}
		result.complete = true;
		return result;
	}
}

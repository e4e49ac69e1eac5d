/*
 * Reads the value of the form field named by data via getFormFieldValue and returns it keyed by
 * that name. Without a main activity, the response stays unset.
 */
package cc.sync;

import common.apkinfo.Result;
import common.util.KeyedList;

class FormGetViewValueAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;
		
		String name, value;
		if (AppClient.mainActivity != null) {
			name = (String) data;
			value = AppClient.mainActivity.getFormFieldValue(name);
			// set result
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put(name, value);
		}
		result.complete = true;
		return result;
	}
}

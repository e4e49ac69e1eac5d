/*
 * Answers "Relayout" with whether the main activity reports the form named by data as visible.
 * Without a main activity no response is set, so the key is absent rather than false.
 */
package cc.sync;

import common.apkinfo.Result;
import common.util.KeyedList;

class FormRelayoutAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;

		String formName = null;
		boolean matchFound = false;
		if (AppClient.mainActivity != null) {
			formName = (String) data;
			matchFound = AppClient.mainActivity.isFormVisible(formName);
			// set result
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put("Relayout", Boolean.valueOf(matchFound));
		}
		result.complete = true;
		return result;
	}
}

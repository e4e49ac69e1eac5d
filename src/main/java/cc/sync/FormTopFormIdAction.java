/*
 * Returns the main activity's current form name as "TopFormId" and its form title as
 * "TopFormPageId". The request arguments are not used, and without a main activity the response
 * stays unset.
 */
package cc.sync;

import common.apkinfo.Result;
import common.util.KeyedList;

class FormTopFormIdAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;

		String name, titleName;
		if (AppClient.mainActivity != null) {
			name = AppClient.mainActivity.getCurrentFormName();
			titleName = AppClient.mainActivity.getFormTitle();
			// set result
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put("TopFormId", name);
			result.response.put("TopFormPageId", titleName);
		}
		result.complete = true;
		return result;
	}
}

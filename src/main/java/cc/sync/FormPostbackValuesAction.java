/*
 * Returns the main activity's form items for one form as "PostbackValues". The form name is the
 * first piece of data when it is split on "::".
 */
package cc.sync;

import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.util.KeyedList;

class FormPostbackValuesAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;
		String formName = null;
		String filter;
		if (AppClient.mainActivity != null) {
			filter = (String) data;
			if (filter != null) {
				// For example, "login::submit" gives formName "login". A null filter leaves
				// formName null, and getFormItems is still called with it.
				String[] f = TextUtils.splitByString(filter, "::");
				if (f != null && f.length >= 1) {
					formName = f[0];
				}
			}
			NamedValue[] values = AppClient.mainActivity.getFormItems(formName);
			// set result
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put("PostbackValues", values);
		}
		result.complete = true;
		return result;
	}
}

/*
 * Sets a form field on the main activity through setFieldValue, using the NamedValue in data.
 * Nothing happens when data is null or there is no main activity.
 */
package cc.sync;

import common.apkinfo.NamedValue;
import common.apkinfo.Result;

class FormSetViewValueAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;
		
		NamedValue nv;
		if (AppClient.mainActivity != null && (nv = (NamedValue) data) != null) {
			AppClient.mainActivity.setFieldValue(nv.key, nv.value);
		}
		result.complete = true;
		return result;
	}
}

/*
 * Sets a form value on the main activity from the NamedValue passed as data, key to value. A null
 * data or a missing activity does nothing, but completion is still reported.
 */
package cc.sync;

import common.apkinfo.NamedValue;
import common.apkinfo.Result;

class FormSetFormValueAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;

		NamedValue nv;
		if (AppClient.mainActivity != null && (nv = (NamedValue) data) != null) {
			AppClient.mainActivity.setFormValue(nv.key, nv.value);
		}
		result.complete = true;
		return result;
	}
}

/*
 * Removes from the main activity the form whose name is passed as data, then reports completion;
 * no response is returned.
 */
package cc.sync;

import common.apkinfo.Result;

class FormSetViewValuesAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;

		String formName;
		if (AppClient.mainActivity != null) {
			formName = (String) data;
			AppClient.mainActivity.removeForm(formName);
		}
		result.complete = true;
		return result;
	}
}

/*
 * Translates a string in two passes. The main activity's getFormValue first maps the key and value
 * of the NamedValue passed as data, then the current theme, when set, resolves the string again.
 * The output goes under "TranslatedString".
 */
package cc.sync;

import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import common.ui.UiStyle;
import common.util.KeyedList;

class FormTranslateStringAction implements RequestHandler {

	@Override
	public Result dispatch(int flow, long content, Object data, long seq,
			Object extra) {
		Result result = new Result();
		result.cancelled = false;
		NamedValue nv;
		if (AppClient.mainActivity != null) {
			nv = (NamedValue) data;
			// A null data or a null key yields no response at all, while a null value is passed on
			// to getFormValue as is.
			if (nv != null && nv.key != null) {
				// translate
				String key = nv.key;
				String value = nv.value;
				String translated = AppClient.mainActivity.getFormValue(key, value);
				// then the app's own tokens ({#Session:key#}, ...), e.g. the capture params that
				// the picture upload form posts
				if (UiStyle.currentTheme != null)
					translated = UiStyle.currentTheme.resolveString(translated, null);
				// set result
				result.response = new KeyedList(1, KeyedList.defaultMatcher);
				result.response.put("TranslatedString", translated);
			}
		}
		result.complete = true;
		return result;
	}
}

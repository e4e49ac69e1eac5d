/*
 * Pops up the settings form, sized from actionAttrs, choosing the session variant when a user and
 * session are stored.
 */
package cc.sync;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

class OpenSettingsPopupAction implements HandlerFactory {
	final ActionRouter owner;
	
	OpenSettingsPopupAction(ActionRouter owner) {
		this.owner = owner;
	}

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		Status status = new Status(ErrorCode.UNKNOWN);
		
		if (AppClient.mainActivity != null) {
			// Defaults used when actionAttrs has no width or height key; a value given for either
			// replaces it as written.
			String width = "PERCENT,40";
			String height = "WRAP_CONTENT";
			
			NamedValue[] varItems = TextUtils.parseQuotedAttributes(actionAttrs);
			if (varItems != null) {
				for (NamedValue varItem : varItems) {
					if (varItem.matchesKey("width")) {
						width = varItem.value;
					} else if (varItem.matchesKey("height")) {
						height = varItem.value;
					}
				}
			}

			long userGuid = ValueParser.parseLong((String)AppClient.sessionStore.get("user_guid"), 0);
			long sessionId = ValueParser.parseLong((String)AppClient.sessionStore.get("session_id"), 0);
			// Both stored ids must parse to nonzero values; a zero for either selects the plain
			// settings form.
			boolean inSession = userGuid != 0 && sessionId != 0;
			String formName = inSession ? "form_main_settings_session" : "form_main_settings";
			// With width PERCENT,60 and no height, the extra attributes read
			// _FormWidth[!attr!]PERCENT,60[!item!]_FormHeight[!attr!]WRAP_CONTENT.
			ActionItem actionItem = new ActionItem("", "Form.Popup", formName, String.format("_FormWidth[!attr!]%s[!item!]_FormHeight[!attr!]%s", width, height));
			AppClient.mainActivity.postAction(30, actionItem, 0);
		}
		
		status.type = ErrorCode.OK;
		return status;
	}

}

/*
 * Turns the numeric message codes posted to this handler into UI work on the activity: page
 * switches, forms and dialogs, field updates, the busy state and exit. Dialogs built here get
 * mainLogic's controller as their callback, so their button actions flow back out of the UI.
 * Actions arriving as code 30 are first checked against the form and prompt tags handled here, and
 * only the rest reach mainLogic. An exception inside one message is printed and dropped, so a bad
 * message never stops later ones.
 */
package icar.app.ECM.HCXY;

import android.app.Dialog;
import android.os.Message;
import android.widget.Toast;

import cc.sync.AppClient;
import cc.ui.ActionConfig;
import cc.ui.ActionTag;
import cc.ui.ConfigFactory;
import cc.ui.ConfirmDialog;
import cc.ui.DateTimeDialog;
import cc.ui.DialogConfig;
import cc.ui.ItemConfig;
import cc.ui.MessageDialog;
import cc.ui.MessageLevel;
import cc.ui.PickerConfig;
import cc.ui.PopupDialog;
import cc.ui.UpdateDialog;

import common.apkinfo.ActionItem;
import common.apkinfo.ApkInfo;
import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;

/**
 * The activity's event sink: runs on the UI thread every message that pages, forms, dialogs and
 * workers post to it (splash, welcome, forms, dialogs, progress, field values, exit). Actions
 * that are not for the UI go to AppClient.mainLogic.
 */
class UiMessageHandler extends DelayedHandler {
	final CCActivity activity;

	UiMessageHandler(CCActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case -2: // back with no form left: a second back within 2 s exits
				long now = System.currentTimeMillis();
				// The first press only records its time. For example, presses at 0 and 1500 ms
				// exit, while a second press at 2500 ms just restarts the window.
				if (now - activity.timestamp < 2000) {
					activity.exitApp();
				} else {
					activity.timestamp = now;
					Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				}
				break;
			case -1:
				activity.exitApp();
				break;
			case 1: // splash or welcome done: the first form
				activity.state = PageType.FORM;
				activity.showForm(itemConfig("form_main", ""), activity);
				break;
			case 3:
				activity.state = PageType.WELCOME;
				activity.setContentView(activity.welcomeView);
				break;
			case 4:
				// arg1 is the level's ordinal, capped at the last level, so any larger value shows
				// the highest one; the title falls back to the default.
				showMessage(null, MessageLevel.values()[Math.min(msg.arg1, MessageLevel.values().length - 1)], (String) msg.obj);
				break;
			case 5:
				activity.showDialogForm((ItemConfig) msg.obj, activity, false);
				break;
			case 8: { // "id[!attr!]value", or "form::view::#action#tag#value"
				String s = (String) msg.obj;
				int pos = s.indexOf("[!attr!]");
				// The text after the 8-character marker is the value; for example, "a[!attr!]b"
				// sets field "a" to "b". With no marker, the whole string is passed with a null
				// value.
				if (pos >= 0)
					activity.setFieldValue(s.substring(0, pos), s.substring(pos + 8));
				else
					activity.setFieldValue(s, null);
				break;
			}
			case 9:
				activity.setFormText(null);
				break;
			case 10: { // title="..";level="..";message=".." or the plain text
				String title = null, text = (String) msg.obj;
				MessageLevel level = MessageLevel.INFO;
				// Only the attributes present override the defaults. If parsing finds none, the
				// whole text is shown as the message at INFO level under the default title.
				NamedValue[] attrs = TextUtils.parseQuotedAttributes(text);
				for (int i = 0; attrs != null && i < attrs.length; i++) {
					if (attrs[i].matchesKey("title"))
						title = attrs[i].value;
					else if (attrs[i].matchesKey("level"))
						level = MessageDialog.parseLevel(attrs[i].value);
					else if (attrs[i].matchesKey("message"))
						text = attrs[i].value;
				}
				showMessage(title, level, text);
				break;
			}
			case 11:
				activity.isFormVisible((String) msg.obj);
				break;
			case 13: // a view's scroll ended; nothing to do here
				break;
			case 15:
				activity.setBusy(msg.arg1 != 0);
				break;
			case 16:
				activity.formManager.notifyGotFocus();
				break;
			case 19:
				// Testing isShowing first means a repeated show or dismiss message changes
				// nothing.
				if (!((Dialog) msg.obj).isShowing())
					((Dialog) msg.obj).show();
				break;
			case 20:
				if (((Dialog) msg.obj).isShowing())
					((Dialog) msg.obj).dismiss();
				break;
			case 21: {
				ApkInfo info = (ApkInfo) msg.obj;
				activity.formDialog = new UpdateDialog(activity, "软件更新", true);
				activity.formDialog.setUpdateInfo(info);
				activity.formDialog.setCallback(AppClient.mainLogic.getController(), this);
				activity.formDialog.setInstallAction("APK.Install", info);
				activity.formDialog.setDownloadAction("APK.Download", info);
				activity.formDialog.show();
				break;
			}
			case 22: {
				// Callers may post a ready DialogConfig, as doAction does, or its text form, which
				// is parsed here.
				DialogConfig dc = msg.obj instanceof DialogConfig ? (DialogConfig) msg.obj
						: new ConfigFactory().parseDialogConfig(String.valueOf(msg.obj));
				ConfirmDialog dialog = new ConfirmDialog(activity, dc.title, true);
				dialog.setMessage(dc.message);
				dialog.setSubMessage(dc.subMessage);
				dialog.setPositiveText(dc.positiveText);
				dialog.setNegativeText(dc.negativeText);
				// Each button action is optional; a null one leaves that button without a tag and
				// data.
				if (dc.positiveAction != null)
					dialog.setPositiveAction(dc.positiveAction.tag, dc.positiveAction.data);
				if (dc.negativeAction != null)
					dialog.setNegativeAction(dc.negativeAction.tag, dc.negativeAction.data);
				dialog.setCallback(AppClient.mainLogic.getController(), this);
				dialog.show();
				break;
			}
			case 24: { // date picker; its buttons answer through pc.initialValue
				PickerConfig pc = (PickerConfig) msg.obj;
				DateTimeDialog dialog = new DateTimeDialog(activity, pc.pickerTitle, true);
				dialog.setType(pc.pickerType);
				dialog.setValue(pc.initialText);
				dialog.setTag(pc.title);
				dialog.setPositiveAction(pc.selectText, dialog);
				dialog.setNegativeAction(pc.clearText, dialog);
				dialog.setCallback(pc.initialValue, this);
				dialog.show();
				break;
			}
			case 25:
				activity.formManager.closePopup((PopupDialog) msg.obj);
				break;
			case 30:
				// doAction decides whether the action is done in the UI or handed on.
				doAction((ActionItem) msg.obj);
				break;
			case 31:
				activity.showPopup((ActionConfig) msg.obj);
				break;
			case 32:
				AppClient.mainLogic.cancelDownload();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Form.Activate, Form.Popup, Form.PopupTo, Form.Close, the recorder's Prompt.Show and Prompt.Update and a File.Delete's prompt are done here; the rest go to mainLogic. */
	protected void doAction(ActionItem a) {
		// Tags are tested in order and the first match wins. A File.Delete with no prompt text
		// falls through to mainLogic at once, and with no mainLogic the action is dropped.
		if (a.matchesTag("Form.Activate"))
			activity.showForm(itemConfig(a.value, a.target), activity);
		else if (a.matchesTag("Form.Popup"))
			activity.showDialogForm(itemConfig(a.value, a.target), activity, false);
		else if (a.matchesTag("Form.PopupTo"))
			activity.showDialogForm(itemConfig(a.value, a.target), activity, true);
		else if (a.matchesTag("Form.Close"))
			activity.dismissForm(true);
		else if (a.matchesTag("Prompt.Show"))
			activity.showPrompt(a.target);
		else if (a.matchesTag("Prompt.Update"))
			activity.updatePrompt(a.target);
		else if (a.matchesTag("File.Delete") && a.extra != null && a.extra.length() > 0) { // the FILE element's prompt (a Dialog.Confirm text) first; its yes deletes
			DialogConfig dc = new ConfigFactory().parseDialogConfig(a.extra);
			// The copy has its extra cleared, so if it comes back through doAction it goes on to
			// mainLogic instead of prompting again; the original is left as it was.
			ActionItem yes = a.copy();
			yes.extra = null;
			dc.positiveAction = new ActionTag("Action.Do", yes);
			// The prompt is queued as message 22 rather than built here, so the handler builds it
			// on a later pass.
			enqueue(22, dc, 0);
		}
		else if (AppClient.mainLogic != null)
			AppClient.mainLogic.execute(a);
	}

	/**
	 * Packs a form id into title and a target name into message of a new ItemConfig; the first
	 * form gets an empty target.
	 */
	protected static ItemConfig itemConfig(String id, String name) {
		ItemConfig ic = new ConfigFactory().newItemConfig();
		ic.title = id;
		ic.message = name;
		return ic;
	}

	protected void showMessage(String title, MessageLevel level, String text) {
		// A null title falls back to the default prompt title.
		MessageDialog dialog = new MessageDialog(activity, title != null ? title : "提示", true);
		dialog.setLevel(level);
		dialog.setMessage(text);
		dialog.show();
	}
}

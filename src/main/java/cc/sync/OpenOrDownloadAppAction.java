/*
 * Opens the installed package named by the target, or else offers to download it through a confirm
 * dialog. The download URL starts as actionAttrs and is replaced by a matching entry from the
 * cached exapps list when one exists.
 */
package cc.sync;

import android.content.Context;
import android.content.pm.PackageManager;

import cc.ui.ConfirmDialog;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.util2.AndroidUtils;

class OpenOrDownloadAppAction implements HandlerFactory {
	final ActionRouter owner;

    OpenOrDownloadAppAction(ActionRouter owner) {
        this.owner = owner;
    }

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		Status status = new Status(ErrorCode.UNKNOWN);
		
		if (AppClient.mainActivity != null && target != null) {
			String requestUrl = actionAttrs;
			boolean appExists = false;

			Context context = AppClient.mainActivity;
			try {
				// A missing package throws here, leaving appExists false.
				appExists = context.getPackageManager().getApplicationInfo(target, PackageManager.GET_UNINSTALLED_PACKAGES) != null;
			} catch (Exception e) {
			}

			if (appExists) {
				// 启动应用
				AndroidUtils.startApp(context, target);
			} else {
				// 下载应用
				NamedValue entry = FileCache.readCached(String.format("efile://exapps"), null, false);
				if (entry != null && entry.value != null && entry.value.length() > 0) {
					// The list holds comma-separated key:url pairs, and the first key equal to the
					// target, ignoring case, wins. Splitting at the first colon keeps later colons
					// in the url, so a.b:x:y gives key a.b and url x:y. The idx > 0 test rejects
					// entries with an empty key.
					String[] items = TextUtils.splitByString(entry.value, ",");
					if (items != null) {
						for (String item : items) {
							int idx = item.indexOf(':');
							if (idx > 0) {
								String key = item.substring(0, idx).trim();
								if (key.equalsIgnoreCase(target)) {
									requestUrl = item.substring(idx + 1).trim();
									break;
								}
							}
						}
					}
				}

				// With no URL from either source, no dialog is shown. The dialog is made on the UI
				// thread, since actions run on task threads.
				if (requestUrl != null && requestUrl.length() != 0) {
					// Final copies for the anonymous Runnable, which runs later on the UI thread.
					final String url = requestUrl;
					final RequestSender sender = pSender;
					final Object invoking = pInvoking;
					AppClient.mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							String content = String.format("此应用还未安装，确认要下载吗？\n");
							String captionText = "下载提示";
							ConfirmDialog dialog = new ConfirmDialog(AppClient.mainActivity, captionText, true);
							dialog.setMessage(content);
							dialog.setSubMessage("如果已经开始下载，请忽略此信息。");
							dialog.setPositiveText("是");
							dialog.setNegativeText("否");

							// A positive answer runs App.OpenURL on the url, with the sender and
							// invoking object passed to setCallback; a negative answer closes the
							// dialog.
							ActionItem actionItem = new ActionItem("", "App.OpenURL", url, "");
							actionItem.extra = null;
							dialog.setCallback(sender, invoking);
							dialog.setPositiveAction("Action.Do", actionItem);
							dialog.setNegativeAction("Dialog.Close", dialog);
							dialog.show();
						}
					});
				}
			}
		}

		status.type = ErrorCode.OK;
		return status;
	}

}

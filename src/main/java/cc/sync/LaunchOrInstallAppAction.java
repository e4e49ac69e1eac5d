/*
 * Treats the target as a package name and launches it if installed, or else opens the system
 * installer on a downloaded APK in tempDir. With neither, nothing happens and OK is still
 * returned.
 */
package cc.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.util2.AndroidUtils;

class LaunchOrInstallAppAction implements HandlerFactory {
	final ActionRouter owner;

    LaunchOrInstallAppAction(ActionRouter owner) {
        this.owner = owner;
    }

	@Override
	public Status create(String entityName, String target, String actionAttrs,
			int userHandle, char quotedChar, DelayedHandler pHandler,
			RequestSender pSender, Object pInvoking) {
		Status status = new Status(ErrorCode.UNKNOWN);
		
		if (AppClient.mainActivity != null && target != null) {
			Context context = AppClient.mainActivity;
			boolean appExists = false;
			try {
				// An uninstalled package makes getApplicationInfo throw, which leaves appExists
				// false.
				appExists = context.getPackageManager().getApplicationInfo(target, PackageManager.GET_UNINSTALLED_PACKAGES) != null;
			} catch (Exception e) {
			}

			if (appExists) {
				// 启动应用
				AndroidUtils.launchApp(context, target, "android.intent.action.MAIN", new String[] {
						Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_DEFAULT }, true);
			} else {
				// 安装已下载的应用
				String fileName = String.format("%s/%s.apk", AppClient.tempDir, target);
				// Same path AppListViewAction checks to mark an item as downloaded, so a target
				// a.b maps to <tempDir>/a.b.apk.
				File file = new File(fileName);
				if (file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The package-archive MIME type routes the file URI to the package installer.
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					context.startActivity(intent);
				}
			}
		}
		
		status.type = ErrorCode.OK;
		return status;
	}

}

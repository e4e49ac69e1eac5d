/*
 * Handles the Dialog.Upgrade action by splitting the parameter into six fields and filling an
 * ApkInfo for this app's own package. It sends an "APK.Update.Dialog" request with that info only
 * when the offered version code is newer than AppClient.versionCode. The returned Status tells the
 * caller whether that request was sent.
 */
package cc.sync;

import common.apkinfo.ApkInfo;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

/**
 * Dialog.Upgrade: turns the About page's "vName[!attr!]vCode[!attr!]minCode[!attr!]size[!attr!]crc
 * [!attr!]intro" into the new package's ApkInfo (downloaded to tempDir/<package>.apk) and asks for
 * the update dialog; a version that is not newer than the installed one asks for nothing.
 */
class UpgradeDialogAction implements HandlerFactory
{
	final ActionRouter host;

	UpgradeDialogAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		// The status starts as INVALID_VERSION and is switched to OK only on the send path, so
		// malformed input and a version that is not newer both report the same code.
		Status rs = new Status(ErrorCode.INVALID_VERSION);
		String[] strs = TextUtils.splitByString(param, "[!attr!]");
		// Fewer than six fields, or no sender, returns at once and nothing is sent; extra fields
		// past the sixth are ignored.
		if (sender == null || strs == null || strs.length < 6)
			return rs;
		ApkInfo info = new ApkInfo();
		info.packageName = host.context.getPackageName();
		info.label = String.valueOf(host.context.getApplicationInfo().loadLabel(host.context.getPackageManager()));
		info.versionName = strs[0];
		// An unparsable version code becomes 0, which the comparison below never treats as newer
		// while the installed code is 0 or more.
		info.versionCode = ValueParser.parseInt(strs[1], 0);
		// The minimum version the server still allows: an older installed one must update or exit.
		info.rank = ValueParser.parseInt(strs[2], -1);
		info.size = ValueParser.parseLong(strs[3], 0L);
		info.checksum = ValueParser.parseInt(strs[4], 0);
		info.description = strs[5];
		// The download path is always the app's own package inside tempDir, so a tempDir of "/t"
		// and a package of "cc.app" give "/t/cc.app.apk".
		info.path = String.format("%s/%s.apk", AppClient.tempDir, info.packageName);
		info.valid = true;
		// The comparison is strict, so an equal version code sends nothing and still returns
		// INVALID_VERSION.
		if (info.versionCode > AppClient.versionCode)
		{
			sender.send("APK.Update.Dialog", 0, 0, info, 0, source);
			rs.type = ErrorCode.OK;
		}
		return rs;
	}
}

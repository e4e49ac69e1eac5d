/*
 * Builds a download progress dialog config from the ApkInfo passed as data and queues it, under
 * code 31, on the DelayedHandler passed as extra. The dialog's cancel button triggers
 * "Action.Cancel", and its cancelIcon item names a "Resource.Download" target with the file name
 * and the expected checksum and size.
 */
package cc.sync;

import cc.ui.ActionConfig;
import cc.ui.ActionTag;
import cc.ui.ConfigFactory;
import common.apkinfo.ActionItem;
import common.apkinfo.ApkInfo;
import common.apkinfo.DelayedHandler;
import common.apkinfo.Result;
import common.apkinfo.ValueParser;

class ApkDownloadAction implements RequestHandler {
	final WebActionDispatcher owner;

	ApkDownloadAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		// cancelled is set true here whether or not data holds an ApkInfo.
		result.cancelled = true;
		ApkInfo info = (ApkInfo) data;
		if (info != null) {
			ActionConfig ac = new ConfigFactory().parseActionConfig(null);
			// initialize the config object
			ac.title = "下载安装包";
			ac.icon = info.icon;
			ac.label = info.label;
			ac.info = String.format("版本%s, 大小%s", info.versionName, ValueParser.formatSize(info.size));
			ac.subInfo = "努力下载中...";
			ac.cancelText="取消下载";
			ac.cancelAction = new ActionTag("Action.Cancel",null);
			ac.actionDesc = String.format("正在下载%s最新版本%s...", info.label, info.versionName);
			ac.confirmTitle="取消确认";
			ac.confirmStr="确认要取消当前的下载吗？";
			
			// The target is "extern:<packageName>.apk" and the params carry the CRC32 and byte
			// size; for example, checksum 1234 and size 2048 give
			// FileCRC32="1234";FileSize="2048";.
			ac.cancelIcon = new ActionItem("", "Resource.Download", 
					String.format("%s:%s.apk", "extern", info.packageName), 
					String.format("FileCRC32=\"%d\";FileSize=\"%d\";", Integer.valueOf(info.checksum), Long.valueOf(info.size)));

			if (extra != null) {
				DelayedHandler callback = (DelayedHandler) extra;
				callback.enqueue(31, ac, 0L);
			}
		}
		result.complete = true;
		return result;
	}
}

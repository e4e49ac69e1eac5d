/*
 * Receives progress callbacks for resource-download tasks and updates the progress popup. When the
 * application's own package archive finishes, it asks the listener either to install it or to
 * offer the update.
 */
package cc.sync;

import common.apkinfo.ApkInfo;
import common.apkinfo.TaskCallback;
import common.apkinfo.TaskInfo;
import common.apkinfo.TaskItem;
import common.apkinfo.TaskState;

class DownloadListener implements TaskCallback {
	
	final AppController owner;
	DownloadListener(AppController owner) { this.owner = owner; }
	
	public boolean handle(TaskItem task, TaskInfo ti, Object other) {
		boolean bslot = true;
		
		// Always returns true, and does nothing at all when the task, its payload or the listener
		// is missing.
		if (task == null || task.getPayload() ==null || this.owner.listener == null)
			return bslot;
		
		ResourceRequest rr = (ResourceRequest)task.getPayload();
		ResourceAddress ra = this.owner.downloader.find(rr.name);		
		if (task.getName().toLowerCase().startsWith("resource.download")) {
			boolean bpop = this.owner.dialog != null && this.owner.dialog.isShowing();
			if (bpop) {
				// The percentage is size over count computed as a float, so size 30 of count 120
				// gives 25%.
				String msg = String.format("\u5DF2\u5B8C\u6210 %.0f%%", (float)ti.size/ti.count*100.0F);
				this.owner.dialog.getHandler().enqueue(103, msg, 0);
			}				
			
			//下载apk包升级资源，检测到Done状态后，添加安装任务
			if (ra.path.equalsIgnoreCase(String.format("%s.apk", this.owner.context.getPackageName()))  && ti.status == TaskState.DONE) {
				// With the popup showing, it is dismissed and cleared and installation is
				// requested directly; otherwise an update dialog is requested.
				ApkInfo apk = ApkInfo.fromArchive(rr.localPath, this.owner.context);
				if (bpop) {
					this.owner.dialog.dismiss();
					this.owner.dialog = null;
					this.owner.listener.send("APK.Install", 0, 0, apk, 0, other);
				}
				else
					this.owner.listener.send("APK.Update.Dialog", 0, 0, apk, 0, other);
			}						
			// a task that failed (a block the server refused, a file not matching FileCRC32) puts the popup in its error state
			else if (bpop && ti.status == TaskState.ERROR)
				this.owner.dialog.getHandler().enqueue(105, null, 0);
		}			
		
		return bslot;
	}
}

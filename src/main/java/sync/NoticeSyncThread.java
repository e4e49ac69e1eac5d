package sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cc.jni.JNIMain;

import common.apkinfo.ApiResponse;
import common.apkinfo.DateTime;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.apkinfo.ValueParser;

import icar.app.ECM.HCXY.SyncService;

public class NoticeSyncThread extends PollingThread {
	public NoticeSyncThread(Context context) {
		super(context);		
	}
	
	@Override
	protected void doSync(int net, long lastTime) {
		try {
			// No network handle or no session means nothing is requested this pass.
			if (net == 0) {
				return;
			}

			long session = 0;
			synchronized(lock) {
				session = sessionId;
			}
			if (session == 0) {
				return;
			}

			DateTime dt = null;
			
			// When no time is cached, LastTime is sent empty.
			NamedValue kv = FileCache.readCached("efile://last_notify_t", null, false);
			if (kv != null && kv.value != null) {
				dt = DateTime.fromString(kv.value);
			}

			String cmd = String.format("Target=\"postback::B_4S::Sync.NoticeList.Notify\";DataFormat=\"StringTable\";FieldNames=\"LastTime\";SessionId64=\"%d\";Version=\"%d\";%c%s%c", 
					session, protocolVersion, '\1', dt != null ? dt.formatDateTime() : "", '\1');
			
			Log.w(this.getClass().getSimpleName(), "sync:NoticeList.Notify");
			
			byte[] ret_ = JNIMain.RequestAlone(net, cmd.getBytes("GB2312"), '\1');
			if (ret_ == null || ret_.length == 0) {
				return;
			}
			
			ApiResponse resp = new ApiResponse(ret_, "GB2312");
			if (!resp.isParsed() || resp.status != ErrorCode.OK || resp.strings == null ||
				resp.fieldNames == null || resp.strings.size() != resp.fieldNames.length) {
				return;				
			}
			
			long exwaitms = 0;
			Notice notice = new Notice(this);
			// SyncService.packageHash is the id used when the reply has no NotifySysId or an
			// unparsable one.
			notice.sysId = SyncService.packageHash;
			for (int i = 0; i < resp.fieldNames.length; i++) {
				String name = resp.fieldNames[i];
				String val = resp.strings.get(i);
				if (name.equalsIgnoreCase("NotiftTitle")) {
					notice.title = val.trim();
				}
				else if (name.equalsIgnoreCase("NotifyText")) {
					notice.text = val.trim();
				}
				else if (name.equalsIgnoreCase("NotifySysId")) {
					notice.sysId = ValueParser.parseInt(val, notice.sysId);
				}
				else if (name.equalsIgnoreCase("NotifyDefault")) {
					notice.defaultSound = val.trim();
				}
				else if (name.equalsIgnoreCase("NotifyAction")) {
					notice.action = val.trim();
				}
				else if (name.equalsIgnoreCase("ExWaitMS")) {
					long tmp = ValueParser.parseLong(val, 0);
					// Capped at 300000 ms (five minutes), as in the chat thread.
					if (tmp > 300000) {
						tmp = 300000;
					}
					exwaitms = tmp;
				}
			}

			// A reply without a title sends nothing and leaves the stored time unchanged, so the
			// same window is asked for again.
			if (notice.isValid()) {
				Log.w(this.getClass().getSimpleName(), String.format("sync:NoticeList.Notify, send %s", notice.title));	
				// Joins the four fields with [!attr!]; for example, title "A", text "B", sound
				// "VIBRATE" and id 5 give "A[!attr!]B[!attr!]VIBRATE[!attr!]5".
				String param = String.format("%s[!attr!]%s[!attr!]%s[!attr!]%d", notice.title, notice.text, notice.defaultSound, notice.sysId);

            	Intent intent = new Intent(); 
            	intent.putExtra("target", context.getPackageName());
            	intent.putExtra("action", String.format("[!action!]silence:true[!action!]Info.SysNotify[!action!]%s[!action!]%s[!action!][!action!]", param, notice.action));
            	intent.setAction("broadcast.do.action"); 
            	context.sendBroadcast(intent);	                    		
				// The next request asks only for notices after this one.
				FileCache.writeCached("efile://last_notify_t", DateTime.now().formatDateTime(), true, null, false);
			}
			
			if(exwaitms > 0) {
				Thread.sleep(exwaitms);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}

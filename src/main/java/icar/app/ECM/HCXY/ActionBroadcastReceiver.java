/*
 * Takes "action" broadcasts aimed at this package and feeds their parsed actions to the running
 * main activity's queue. Broadcasts for other packages, broadcasts that arrive while no activity
 * exists, and empty action lists are dropped rather than kept for later.
 */
package icar.app.ECM.HCXY;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import common.apkinfo.ActionItem;
import cc.sync.AppClient;


public class ActionBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String t = intent.getStringExtra("target");
			String v = intent.getStringExtra("action");
			Log.w(getClass().getSimpleName(), String.format("onReceive: %s, size = %d", t, v != null? v.length() : 0));
			if(!context.getPackageName().equals(t)) {
				return;
			}
			
			if(AppClient.mainActivity == null) {
				return;
			}
			
			ActionItem[] as = ActionItem.parseArray(v);
			if(as == null || as.length <= 0) {
				return;
			}
			
			for(ActionItem a : as) {
				if(a == null) {
					continue;
				}
				
				Log.w(getClass().getSimpleName(), String.format("onReceive: action = %s, %s", a.tag, a.value));
				// Each action is posted as message 30 with no delay, in list order; null entries
				// are skipped.
				AppClient.mainActivity.postAction(30, a, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}

/*
 * Turns a "command" broadcast for this package into a launch of the app's own main activity,
 * carrying the first action from "params" as an ActionImmediate or ActionAfterLogin extra. The
 * command decides which extra is used, and CCActivity later runs it at once or after login.
 */
package icar.app.ECM.HCXY;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import common.apkinfo.ActionItem;
import common.util2.AndroidUtils;

import java.util.ArrayList;

public class CommonBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String t = intent.getStringExtra("target");
			String v = intent.getStringExtra("command");
			String params = intent.getStringExtra("params");
			String sender = intent.getStringExtra("sender");
			if(sender == null) {
				sender = intent.getStringExtra("Sender");
			}
			String pack = context.getPackageName();
			if(!pack.equals(t)) {
				return;
			}
			
			// Any non-empty command not matched below, and an empty command, make the action wait
			// for login.
			boolean atLogin = true;
			ActionItem action = null;
			ArrayList list = ActionItem.parseList(params);
			if(list != null && list.size() > 0) {
				// Only the first parsed action is forwarded.
				action = (ActionItem) list.get(0);
			}
			
			if(v != null && v.length() > 0) {
				if(v.equalsIgnoreCase("ui.login.region")) {
					atLogin = false;
					action = new ActionItem();
					action.tag = "FormPostback";
					action.value = "local://Login";
					action.target = "";// No target;
				} else if(v.equalsIgnoreCase("action.immediate")) {
					atLogin = false;
				} else {
					atLogin = true;
				}
			}
			
			if(action != null) {
				v = action.serialize();
				boolean started1 = false;
				// A launcher entry is tried first; if none exists or the start fails, the DEFAULT
				// category is tried below.
				Intent broadcast = AndroidUtils.findLaunchIntent(
						context, pack, Intent.ACTION_MAIN, new String[] {Intent.CATEGORY_LAUNCHER});
				if(broadcast != null) {
					if(atLogin) {
						broadcast.putExtra("ActionAfterLogin", v);
					} else {
						broadcast.putExtra("ActionImmediate", v);
					}
					
					// A receiver has no activity task, so starting an activity needs
					// FLAG_ACTIVITY_NEW_TASK.
					broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(broadcast);
						started1 = true;
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(), e.getMessage());
					}
				}
				
				if(!started1) {
					broadcast = AndroidUtils.findLaunchIntent(
							context, pack, Intent.ACTION_MAIN, new String[] {Intent.CATEGORY_DEFAULT});
					if(broadcast != null) {
						if(atLogin) {
							broadcast.putExtra("ActionAfterLogin", v);
						} else {
							broadcast.putExtra("ActionImmediate", v);
						}
						broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(broadcast);
						} catch (Exception e) {
							Log.e(getClass().getSimpleName(), e.getMessage());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}

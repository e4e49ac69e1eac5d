/*
 * Receives broadcasts and does nothing with them.
 */
package icar.app.ECM.HCXY;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


public class NoticeServiceBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}  
}

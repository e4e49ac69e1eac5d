/*
 * Fetches two settings from the sync service over the binder of CCActivity.syncClient:
 * "NewMsgsIds" for flow and "ChangedChatsIds" for flow 0. Both are returned under the same keys.
 */
package cc.sync;

import android.os.RemoteException;

import common.apkinfo.Result;
import common.util.KeyedList;
import icar.app.ECM.HCXY.CCActivity;

class SyncNewMsgsAction implements RequestHandler {
	final WebActionDispatcher owner;

	SyncNewMsgsAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		ISyncService service;
		String setting, passback;
		if (AppClient.mainActivity != null && CCActivity.syncClient != null) {
			service = SyncServiceStub.asInterface(CCActivity.syncClient.getBinder());
			if (service != null) {
				try {
					setting = service.getSetting("NewMsgsIds", flow);
					// Changed chats are requested with 0 instead of flow.
					passback = service.getSetting("ChangedChatsIds", 0);
					result.response = new KeyedList(1, KeyedList.defaultMatcher);
					result.response.put("NewMsgsIds", setting);
					result.response.put("ChangedChatsIds", passback);
				} catch (RemoteException e1) {
					// Both calls come before the response is built, so a RemoteException from
					// either one leaves response unset; completion is still reported.
					e1.printStackTrace();
				}
			}
		}
		result.complete = true;
		return result;
	}
}

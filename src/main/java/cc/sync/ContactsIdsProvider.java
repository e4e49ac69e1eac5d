/*
 * Returns the sync service's "ContactsIds" setting unchanged under the "ContactsIds" key, leaving
 * response null when the activity, sync client or binder is absent or the remote call fails.
 */
package cc.sync;

import android.os.RemoteException;

import common.apkinfo.Result;
import common.util.KeyedList;
import icar.app.ECM.HCXY.CCActivity;

class ContactsIdsProvider implements RequestHandler
{
	@Override
	public Result dispatch(int flags, long serial, Object param0, long param1, Object param2)
	{
		Result result = new Result();
		
		result.cancelled = false;
		do
		{
			if (AppClient.mainActivity == null || CCActivity.syncClient == null) break;
			
			ISyncService binder = SyncServiceStub.asInterface(CCActivity.syncClient.getBinder());
			if (binder == null) break;
			
			try
			{
				// The value is passed through unparsed, so splitting or validating the ids is left
				// to whoever reads the response.
				String setting = binder.getSetting("ContactsIds", 0);
				result.response = new KeyedList(1, KeyedList.defaultMatcher);
				result.response.put("ContactsIds", setting);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		while (false);
		
		result.complete = true;
		return result;
	}
}

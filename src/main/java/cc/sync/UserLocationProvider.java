/*
 * Answers a user-location request by reading the setting "UserLocation:<serial>" from the sync
 * service. It parses the first four comma-separated fields into a contact id, UTC time, longitude
 * and latitude in a KeyedList. The result is always marked complete and not cancelled; response
 * stays null when the service is unreachable, the setting is short or parsing fails.
 */
package cc.sync;

import android.os.RemoteException;

import common.apkinfo.DateTime;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.util.KeyedList;
import icar.app.ECM.HCXY.CCActivity;

class UserLocationProvider implements RequestHandler
{
	@Override
	public Result dispatch(int flags, long serial, Object param0, long param1, Object param2)
	{
		Result result = new Result();
		
		result.cancelled = false;
		// Each failed check breaks out of the single-pass do/while, reaching the shared completion
		// code below.
		do
		{
			if (AppClient.mainActivity == null || CCActivity.syncClient == null) break;
			
			ISyncService binder = SyncServiceStub.asInterface(CCActivity.syncClient.getBinder());
			if (binder == null) break;
			
			try
			{
				String setting = binder.getSetting(String.format("UserLocation:%d", serial), 0);
				String[] values = TextUtils.splitByString(setting, ",");
				
				// Fewer than four fields gives no response; any fields after the fourth are
				// ignored.
				if (values == null || values.length < 4) break;
				
				try
				{
					long contactId = ValueParser.parseLong(values[0], 0L);
					DateTime UTC = new DateTime(values[1]);
					double longitude = ValueParser.parseDouble(values[2]);
					double latitude = ValueParser.parseDouble(values[3]);
					
					result.response = new KeyedList(1, KeyedList.defaultMatcher);
					// The contact id is stored under "TargetId", the same key the car-location
					// reply uses for its target id.
					result.response.put("TargetId", contactId);
					result.response.put("UTC", UTC);
					result.response.put("Longitude", longitude);
					result.response.put("Latitude", latitude);
				}
				catch (Exception ex)
				{
					//parse error, ignored.
					ex.printStackTrace();
				}
			}
			catch (RemoteException e)
			{
				// A failed remote call is only printed; the result is still returned complete with
				// no response.
				e.printStackTrace();
			}
		}
		while (false);
		
		result.complete = true;
		return result;
	}
}

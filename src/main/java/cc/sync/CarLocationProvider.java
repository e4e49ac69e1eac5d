/*
 * Answers a car-location request by reading the setting "CarLocation:<serial>" from the sync
 * service and splitting it on commas into a KeyedList response. The first four fields give the
 * target id, UTC time, longitude and latitude. Optional fields give Name and Category. The
 * returned Result is always marked complete and not cancelled, with response left null when the
 * service is unreachable, the setting is short or parsing fails.
 */
package cc.sync;

import android.os.RemoteException;

import common.apkinfo.DateTime;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.util.KeyedList;
import icar.app.ECM.HCXY.CCActivity;

class CarLocationProvider implements RequestHandler
{
	@Override
	public Result dispatch(int flags, long serial, Object param0, long param1, Object param2)
	{
		Result result = new Result();
		
		result.cancelled = false;
		// The do/while(false) lets each failed check break straight to the end, so every exit
		// still marks the result complete.
		do
		{
			if (AppClient.mainActivity == null || CCActivity.syncClient == null) break;
			
			ISyncService binder = SyncServiceStub.asInterface(CCActivity.syncClient.getBinder());
			if (binder == null) break;
			
			try
			{
				String setting = binder.getSetting(String.format("CarLocation:%d", serial), 0);
				String[] values = TextUtils.splitByString(setting, ",");
				
				// Fewer than four fields means no response at all; the four required values are
				// never partly filled from a short setting.
				if (values == null || values.length < 4) break;
				
				try
				{
					long targetId = ValueParser.parseLong(values[0], 0L);
					DateTime UTC = new DateTime(values[1]);
					double longitude = ValueParser.parseDouble(values[2]);
					double latitude = ValueParser.parseDouble(values[3]);
					
					result.response = new KeyedList(1, KeyedList.defaultMatcher);
					result.response.put("TargetId", targetId);
					result.response.put("UTC", UTC);
					result.response.put("Longitude", longitude);
					result.response.put("Latitude", latitude);
					
					// Field index 4 is never read; Name is taken from index 5, so a six-field
					// setting yields Name without Category and seven fields yield both.
					if (values.length >= 6)
					{
						result.response.put("Name", values[5]);
						if (values.length >= 7)
						{
							result.response.put("Category", values[6]);
						}
					}
				}
				catch (Exception ex)
				{
					//parse error, ignored.
					ex.printStackTrace();
				}
			}
			catch (RemoteException e)
			{
				// Exceptions from a failed remote call are only printed; the caller gets a
				// complete result with no response.
				e.printStackTrace();
			}
		}
		while (false);
		
		result.complete = true;
		return result;
	}
}

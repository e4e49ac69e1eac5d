/*
 * Opens the SMS composer with param as the message body and id as the recipient, always returning
 * OK.
 */
package cc.sync;

import android.content.Intent;
import android.net.Uri;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class SmsAction implements HandlerFactory
{
	final ActionRouter host;

	SmsAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.UNKNOWN);

		if (AppClient.mainActivity != null && param != null)
		{
			try
			{
				// A null param skips the block, and an empty one sends nothing; the intent is
				// started only for a non-empty body.
				if (param.length() > 0)
				{
					String str = "smsto:";
					// A null id leaves the bare smsto: URI, so the composer opens with no
					// recipient.
					if (id != null)
						str = String.format("smsto:%s", id);

					Uri uri = Uri.parse(str);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra("sms_body", param);
					AppClient.mainActivity.startActivity(intent);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		rs.type = ErrorCode.OK;
		return rs;
	}
}

/*
 * Opens the system share chooser for plain text. param holds the text and, after [!attr!], an
 * optional chooser title that replaces the default. Blank text or no main activity shows nothing,
 * and OK is always returned.
 */
package cc.sync;

import android.content.Intent;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;

class ShareAction implements HandlerFactory
{
	final ActionRouter host;

	ShareAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.UNKNOWN);

		if (AppClient.mainActivity != null)
		{
			String text = null, title = "分享到：";

			String strs[] = TextUtils.splitByString(param, "[!attr!]");
			if (strs != null && strs.length > 0)
			{
				text = strs[0].trim();
				if (strs.length >= 2)
					title = strs[1].trim();

				if (text.length() > 0)
				{
					// The subject and title extras are fixed; only the text comes from param.
					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.putExtra(Intent.EXTRA_TITLE, "分享信息");

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// A failure to start the chooser is printed and swallowed, so the action still
					// reports OK.
					try
					{
						AppClient.mainActivity.startActivity(Intent.createChooser(intent, title));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		rs.type = ErrorCode.OK;
		return rs;
	}
}

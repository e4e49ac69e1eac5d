package cc.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.util.Base64Codec;
import common.util2.AndroidUtils;

import icar.app.ECM.HCXY.CCActivity;
import icar.app.ECM.HCXY.R;
import icar.app.ECM.HCXY.SyncService;

class NotifyAction implements HandlerFactory
{
	final ActionRouter host;

	NotifyAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.UNKNOWN);

		if (AppClient.mainActivity != null)
		{
			// The package hash is the default notification id, and a fourth part that fails to
			// parse keeps it. Posting again with the same id replaces the earlier notification.
			int notifyid = SyncService.packageHash;
			boolean sound = false, vibrate = false, light = false;
			String title = "", text = "";

			String strs[] = TextUtils.splitByString(id, "[!attr!]");
			if (strs != null && strs.length > 0)
			{
				title = strs[0].trim();
				if (strs.length >= 2)
				{
					text = strs[1].trim();
					if (strs.length >= 3)
					{
						// Flags are matched as lowercase substrings, so "Sound|Lights" turns on
						// sound and lights.
						String flags = strs[2].trim().toLowerCase();

						if (flags.contains("sound"))
							sound = true;
						if (flags.contains("vibrate"))
							vibrate = true;
						if (flags.contains("lights"))
							light = true;
					}
					if (strs.length >= 4)
						notifyid = ValueParser.parseInt(strs[3], notifyid);
				}
			}

			// vibration is always enabled
			int defaults = Notification.DEFAULT_VIBRATE;
			if (sound)
				defaults |= Notification.DEFAULT_SOUND;
			if (light)
				defaults |= Notification.DEFAULT_LIGHTS;

			Context context = AppClient.mainActivity;

			// Background means the top activity is missing or belongs to another package. When
			// this app is on top, nothing is posted and the enter action is not cached.
			boolean background = true;
			ComponentName topactivity = AndroidUtils.getTopActivity(context);
			if (topactivity != null && topactivity.getPackageName().equals(context.getPackageName()))
				background = false;

			if (background)
			{
				Notification notification = new Notification(R.raw.icon_logo, text, System.currentTimeMillis());
				notification.defaults = defaults;

				Intent intent = new Intent(context, CCActivity.class);
				intent.setAction(Intent.ACTION_MAIN);

				// Request code 0 means every notification here shares one PendingIntent for the same
				// activity intent; Android 12+ requires it to be marked immutable.
				PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				notification.setLatestEventInfo(context, title, text, pi);

				NotificationManager notifymgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notifymgr.notify(notifyid, notification);

				// The action is cached only along with a notification, and only when param is not
				// blank after trimming.
				if (param != null)
				{
					String action = param.trim();
					if (action.length() > 0)
						FileCache.writeCached("efile://enter_action", Base64Codec.decode(action, "GBK"), true, null, true);
				}
			}
		}

		rs.type = ErrorCode.OK;
		return rs;
	}
}

/*
 * Copies a stored chat message's text to the system clipboard, reading it from the per-user
 * message file in the temp directory.
 */
package cc.sync;

import android.content.Context;
import android.text.ClipboardManager;

import common.store.RecordStore;
import common.ui.Emoji;

class CopyMessageAction implements
		common.apkinfo.HandlerFactory
{
	@Override
	public common.apkinfo.Status create(
		String arg,
		String valueString,
		String values,
		int itemsCount,
		char separator,
		common.apkinfo.DelayedHandler handler,
		common.apkinfo.RequestSender sender,
		Object param)
	{
		common.apkinfo.Status jss = new common.apkinfo.Status(common.apkinfo.ErrorCode.UNKNOWN);
		
		if (AppClient.mainActivity != null)
		{
			long msgGuid = common.apkinfo.ValueParser.parseLong(valueString, 0L);
			long userGuid = common.apkinfo.ValueParser.parseLong((String)AppClient.sessionStore.get("user_guid"), 0L);

			// A missing or unparsable message id parses to 0, and then nothing is copied.
			if (msgGuid != 0)
			{
				// For example, tempDir "/data/tmp", user 7 and message 42 give
				// "/data/tmp/7/msg_42.dat". With no user_guid, the user part is 0.
				String filePath = String.format("%s/%d/msg_%d.dat", AppClient.tempDir, userGuid, msgGuid);
				String packageName = AppClient.mainActivity.getPackageName();

				RecordStore msg = new RecordStore(filePath, packageName);
				if (msg.load())
				{
					// Only the "text" value is copied; a file that fails to load, or a record
					// without this value, leaves the clipboard unchanged.
					String text = msg.getValue("text");
					if (text != null)
					{
						text = Emoji.replaceEmojiTags(text);
						ClipboardManager clipboard = (ClipboardManager)AppClient.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(text);
					}
				}
			}
		}

		jss.type = common.apkinfo.ErrorCode.OK;
		return jss;
	}
}

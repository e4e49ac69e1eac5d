/*
 * Removes one pending outgoing message. It deletes the message's record file and rewrites the
 * owning chat's comma list "sending" without that id. It then posts ShowSendingMessage for the
 * chat. The result is OK once the message record has loaded, whether or not the chat record could
 * be updated.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;

import java.io.File;

/**
 * Msg.DeleteUnSent: deletes the unsent message named by value and drops its id from the chat's
 * "sending" list.
 */
class PendingSendResender implements HandlerFactory
{
	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.INVALID_INPUT);
		MessageSender worker = AppClient.syncWorker;
		long msgId = ValueParser.parseLong(id, 0L);
		if (worker != null && msgId != 0L)
		{
			String dataDir = worker.getDataDir();
			String fn = String.format("%s/sending/msg_%d.dat", dataDir, msgId);
			RecordStore msg = new RecordStore(fn, worker.channel);
			if (msg.load())
			{
				// The chat id has to be read before the file is deleted, since it is only stored
				// in the message record.
				long chatId = ValueParser.parseLong(msg.getValue("SuperId"), 0L);
				new File(fn).delete();
				RecordStore chat = new RecordStore(String.format("%s/chat_%d.dat", dataDir, chatId), worker.channel);
				if (chat.load())
				{
					StringBuilder sb = new StringBuilder();
					// Empty entries and every copy of this id are dropped and the rest are
					// trimmed: with id 7, "5, 7,,9" becomes "5,9".
					String[] ids = TextUtils.splitByString(chat.getValue("sending"), ",");
					for (int i = 0; ids != null && i < ids.length; i++)
					{
						if (ids[i].trim().length() == 0 || ValueParser.parseLong(ids[i].trim(), 0L) == msgId)
							continue;
						if (sb.length() > 0)
							sb.append(',');
						sb.append(ids[i].trim());
					}
					chat.put("sending", sb.toString());
					chat.save();
				}
				// The notice is posted even when the chat record failed to load.
				if (AppClient.mainActivity != null)
					AppClient.mainActivity.postAction(8, String.format("#action#notify.ShowSendingMessage#%d", chatId), 0L);
				rs.type = ErrorCode.OK;
			}
		}
		return rs;
	}
}

/*
 * Reopens one failed outgoing message. It loads the message's record from the sender's sending
 * folder, resets its error field to "0" and saves it. It then wakes the MessageSender and posts a
 * ShowSendingMessage action for the chat. The result is OK only if the record loaded.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.ValueParser;
import common.store.RecordStore;

/**
 * Msg.ReSent: clears the failure count of the unsent message named by value, so MessageSender
 * uploads it again, and wakes the sender.
 */
class FailedSendReporter implements HandlerFactory
{
	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.INVALID_INPUT);
		MessageSender worker = AppClient.syncWorker;
		// The message id comes from the id parameter; text that doesn't parse gives 0 and the call
		// returns INVALID_INPUT.
		long msgId = ValueParser.parseLong(id, 0L);
		if (worker != null && msgId != 0L)
		{
			RecordStore msg = new RecordStore(String.format("%s/sending/msg_%d.dat", worker.getDataDir(), msgId), worker.channel);
			if (msg.load())
			{
				msg.put("error", "0");
				msg.save();
				// wakeRequested is set under the worker's lock, the same lock the worker reads it
				// under.
				synchronized (worker.lock) {
					worker.wakeRequested = true;
				}
				// A record with no SuperId gives chat 0 in the notice.
				long chatId = ValueParser.parseLong(msg.getValue("SuperId"), 0L);
				if (AppClient.mainActivity != null)
					AppClient.mainActivity.postAction(8, String.format("#action#notify.ShowSendingMessage#%d", chatId), 0L);
				rs.type = ErrorCode.OK;
			}
		}
		return rs;
	}
}

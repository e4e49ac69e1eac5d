/*
 * Handles a chat-initialize request. It records the chat id and message view id on
 * AppClient.chatWatcher, then posts notify actions to the main activity for the message view and,
 * if given, a title control. Nothing happens when no chat watcher is registered, and OK is always
 * returned.
 */
package cc.sync;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

class ChatInitAction implements HandlerFactory
{
	final ActionRouter host;

	ChatInitAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.UNKNOWN);

		if (AppClient.chatWatcher != null)
		{
			// An id that does not parse as a number gives 0. That skips the notify posts and
			// instead posts a Msg.RefreshChatsList action to form_chat::ContentView.
			long chatid = ValueParser.parseLong(id, 0);
			// Without a MsgViewId attribute, the whole param string serves as the view id.
			String msgviewid = param, titlectrlid = null, title = null;

			NamedValue[] items = TextUtils.parseQuotedAttributes(param);
			if (items != null)
			{
				for (NamedValue item : items)
				{
					if (item.matchesKey("MsgViewId"))
						msgviewid = item.value.trim();
					else if (item.matchesKey("TitleCtrlId"))
						titlectrlid = item.value.trim();
					else if (item.matchesKey("Title"))
						title = item.value.trim();
				}
			}

			AppClient.chatWatcher.setChatId(chatid);
			AppClient.chatWatcher.setMsgViewId(msgviewid);

			if (chatid != 0 && AppClient.mainActivity != null)
			{
				// The notify string without a chat id is posted first, with 0 as the last
				// argument; the one carrying the id follows with 100.
				String str = String.format("%s::#action#notify.ChatInitialize#", msgviewid);
				AppClient.mainActivity.postAction(8, str, 0);

				str = String.format("%s::#action#notify.ChatInitialize#%d", msgviewid, chatid);
				AppClient.mainActivity.postAction(8, str, 100);

				if (titlectrlid != null && title != null)
				{
					str = String.format("%s[!attr!]%s", titlectrlid, title);
					AppClient.mainActivity.postAction(8, str, 0);
				}
			}

			if (chatid == 0)
			{
				ActionItem action = new ActionItem(null, "Msg.RefreshChatsList", "form_chat::ContentView", null);
				AppClient.mainActivity.postAction(30, action, 0);
			}
		}

		rs.type = ErrorCode.OK;
		return rs;
	}
}

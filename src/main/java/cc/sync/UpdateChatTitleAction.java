/*
 * Updates the displayed chat title when a chat's title changes, but only if that chat is the one
 * currently on top. It asks for the top form id and accepts only form_message or form_map_chat. It
 * then reads that form's SuperId, and when that equals the chat id, writes the new title to the
 * title view and to the form's ChatTitle value.
 */
package cc.sync;

class UpdateChatTitleAction implements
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

		try
		{
			long chatID = common.apkinfo.ValueParser.parseLong(valueString, 0L);
			// An id of 0, from empty or unparsable input, means no form lookup is made.
			if (chatID != 0L)
			{
				common.apkinfo.Result r = sender.send("Form.GetTopFormId", 0, 0L, null, 0L, param);
				if (r != null && r.response != null)
				{
					String topFormId = (String)r.response.get("TopFormId");
					// Form ids are matched ignoring case, so "Form_Message" also qualifies.
					if (topFormId != null && (topFormId.equalsIgnoreCase("form_message") || topFormId.equalsIgnoreCase("form_map_chat")))
					{
						r = sender.send("Form.GetFormValue", 0, 0L, String.format("%s::SuperId", topFormId), 0L, param);
						if (r != null && r.response != null)
						{
							// only update the title when the open chat is the one that changed
							if (common.apkinfo.ValueParser.parseLong((String)r.response.get(String.format("%s::SuperId", topFormId)), 0L) == chatID)
							{
								// The view path is built from the form id, for example
								// "form_message::TitleView::Title::TitleText". Both the view and
								// ChatTitle receive the raw values string.
								sender.send("Form.SetViewValue", 0, 0L, new common.apkinfo.NamedValue(String.format("%s::TitleView::Title::TitleText", topFormId), values), 0L, param);
								sender.send("Form.SetFormValue", 0, 0L, new common.apkinfo.NamedValue("ChatTitle", values), 0L, param);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		jss.type = common.apkinfo.ErrorCode.OK;
		return jss;
	}
}

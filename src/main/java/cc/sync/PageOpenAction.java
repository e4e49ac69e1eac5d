/*
 * Opens a date/time picker. id becomes the config title, and the param attributes title, type and
 * init set its heading, picker type and initial text. A DateSelectHandler bound to this action is
 * attached as initialValue. The config is enqueued on host.listener only when a listener exists,
 * with the picker title first resolved through the current theme; OK is returned either way.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.DateTime;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.ui.UiStyle;
import cc.ui.ConfigFactory;
import cc.ui.DateTimeDialog;
import cc.ui.PickerConfig;

class PageOpenAction implements HandlerFactory
{
	final ActionRouter host;

	PageOpenAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.NETWORK);

		PickerConfig pc = new ConfigFactory().newPickerConfig();
		pc.title = id;

		String key, value;

		NamedValue[] attrs = TextUtils.parseQuotedAttributes(param);
		if (attrs != null)
		{
			for (NamedValue nv : attrs)
			{
				key = nv.key;
				value = nv.value;

				if (key.equalsIgnoreCase("title"))
					pc.pickerTitle = value;
				else if (key.equalsIgnoreCase("type"))
					pc.pickerType = DateTimeDialog.parseType(value);
				else if (key.equalsIgnoreCase("init"))
				{
					// "now", in any letter case, is replaced by the current date and time as
					// formatted by DateTime.
					if (value.equalsIgnoreCase("now"))
						value = DateTime.now().formatDateTime();
					pc.initialText = value;
				}
			}
		}

		pc.extra = null;
		pc.initialValue = new DateSelectHandler(this);

		if (host.listener != null)
		{
			pc.pickerTitle = UiStyle.currentTheme.resolveString(pc.pickerTitle, null);
			host.listener.enqueue(24, pc, 0);
		}

		rs.type = ErrorCode.OK;
		return rs;
	}
}

/*
 * A thread that sends one text to a list of numbers by SMS. The text is taken from the form in the
 * constructor; the sending happens in run through the default SmsManager, one message or one
 * multipart send per number.
 */
package cc.sync;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import common.apkinfo.Result;
import common.apkinfo.TextUtils;

import java.util.ArrayList;

/**
 * App.SendShareSM: sends the open form's ShareText as an SMS to each number in value (a comma
 * list). The text is read when the sender is made, before the form closes.
 */
class SmsSender extends Thread
{
	final ChatHelper owner;
	final String numbers;
	String text = null;

	SmsSender(ChatHelper owner, String numbers)
	{
		this.owner = owner;
		this.numbers = numbers;
		if (AppClient.mainLogic != null)
		{
			// A missing reply or a missing ShareText leaves text null, and run then sends nothing.
			Result r = AppClient.mainLogic.getSender().send("Form.GetFormValue", 0, 0, "ShareText", 0, AppClient.mainLogic.host);
			if (r != null && r.response != null)
				text = (String) r.response.get("ShareText");
		}
	}

	@Override
	public void run()
	{
		// A blank or whitespace-only text also stops run before any SMS is sent.
		String[] list = TextUtils.splitByString(numbers, ",");
		if (list == null || text == null || text.trim().length() == 0)
			return;
		SmsManager sms = SmsManager.getDefault();
		// A text longer than one SMS goes in parts.
		ArrayList<String> parts = SmsMessage.calculateLength(text, false)[0] > 1 ? sms.divideMessage(text) : null;
		for (String number : list)
		{
			// Entries are trimmed, and empty ones such as the gap in "1,,2" are skipped.
			if (number.trim().length() > 0)
			{
				if (parts != null)
					sms.sendMultipartTextMessage(number.trim(), null, parts, null, null);
				else
					sms.sendTextMessage(number.trim(), null, text, null, null);
			}
		}
	}
}

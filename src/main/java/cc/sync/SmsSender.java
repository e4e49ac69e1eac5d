package cc.sync;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import common.apkinfo.Result;
import common.apkinfo.TextUtils;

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
			Result r = AppClient.mainLogic.getSender().send("Form.GetFormValue", 0, 0, "ShareText", 0, AppClient.mainLogic.host);
			if (r != null && r.response != null)
				text = (String) r.response.get("ShareText");
		}
	}

	@Override
	public void run()
	{
		String[] list = TextUtils.splitByString(numbers, ",");
		if (list == null || text == null || text.trim().length() == 0)
			return;
		SmsManager sms = SmsManager.getDefault();
		// A text longer than one SMS goes in parts.
		boolean multipart = SmsMessage.calculateLength(text, false)[0] > 1;
		for (String number : list)
		{
			if (number.trim().length() > 0 && multipart)
				sms.sendMultipartTextMessage(number.trim(), null, sms.divideMessage(text), null, null);
			else if (number.trim().length() > 0)
				sms.sendTextMessage(number.trim(), null, text, null, null);
		}
	}
}

/*
 * Applies one key press from the number keyboard to the NumberStr form value of superId and shows
 * the result in ResultView's NumberText.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;
import common.apkinfo.ValueParser;

class NumberSelectAction implements HandlerFactory
{
	@Override
	public Status create(
			String entryId
			, String superId
			, String actionParam
			, int repeatTimes
			, char selectedChar
			, DelayedHandler handler
			, RequestSender sender
			, Object tag)
	{
		Status status = new Status(ErrorCode.UNKNOWN);
		try
		{
			String sourceView = String.format("%s::ResultView", superId);
			String text = "";
			String name = String.format("%s::NumberStr", superId);
			Result result = sender.send(
					"Form.GetFormValue"
					, 0, 0, name, 0, tag);
			if (result != null && result.response != null)
			{
				text = (String)result.response.get(name);
			}
			if (text == null)
			{
				text = "";
			}
			// LimitChar caps the length; 11 is used when it is absent or not a number.
			int limit = 11;
			name = String.format("%s::LimitChar", superId);
			result = sender.send(
					"Form.GetFormValue"
					, 0, 0, name, 0, tag);
			if (result != null && result.response != null)
			{
				String temp = (String)result.response.get(name);
				limit = ValueParser.parseInt(temp, 11);
			}
			// A null parameter leaves both the form value and the view untouched.
			if (actionParam != null)
			{
				// The parameter backspace, in any letter case, removes the last character; on an
				// empty value nothing is removed, yet the empty value is still written back.
				if (actionParam.equalsIgnoreCase("backspace"))
				{
					if (text.length() > 0)
					{
						text = text.substring(0, text.length() - 1);
					}
				}
				else
				{
					text += actionParam;
					// Example: with limit 11 and eleven digits stored, pressing 5 gives twelve
					// characters that are cut back to the first eleven, so extra keys are dropped.
					if (text.length() > limit)
					{
						text = text.substring(0, limit);
					}
				}
				sender.send(
						"Form.SetFormValue", 0, 0
						, new NamedValue(
								String.format("%s::NumberStr", superId), text)
						, 0, tag);
				sender.send(
						"Form.SetViewValue", 0, 0
						, new NamedValue(
								String.format(
										"%s::Result::NumberText#Text"
										, sourceView)
								, text)
						, 0, tag);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		status.type = ErrorCode.OK;
		return status;
	}

}

/*
 * Removes the last character of the plate number in PlateNO and shows the shorter value in
 * ResultView's PlateNOText; once only the province or nothing is left, the value is cleared and
 * the province keys come back.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;

class PlateBackspaceAction implements HandlerFactory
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
			String resultView = String.format("%s::ResultView", superId);
			String text = "";
			String name = String.format("%s::PlateNO", superId);
			Result result = sender.send(
					"Form.GetFormValue"
					, 0, 0, name, 0, tag);
			if (result != null && result.response != null)
			{
				text = (String)result.response.get(name);
			}
			// A null text, length 0 or 1 (only the province) goes to the else branch.
			if (text != null && text.length() > 1)
			{
				// Example: 川A12 becomes 川A1.
				text = text.substring(0, text.length() - 1);
			}
			else
			{
				text = "";
				// PlateWordInitAction rebuilds the province keyboard and empties PlateNO and the
				// shown text itself; the writes below then store the same empty text again.
				InputConfig.plateWordInit.handler.create(
						"", superId, null, repeatTimes
						, selectedChar, handler, sender, tag);
			}
			sender.send(
					"Form.SetFormValue", 0, 0
					, new NamedValue(String.format("%s::PlateNO", superId)
							, text)
					, 0, tag);
			sender.send(
					"Form.SetViewValue", 0, 0
					, new NamedValue(String.format(
							"%s::Result::PlateNOText#Text", resultView)
							, text)
					, 0, tag);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		status.type = ErrorCode.OK;
		return status;
	}
}

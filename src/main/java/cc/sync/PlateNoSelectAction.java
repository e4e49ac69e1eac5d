/*
 * Appends one pressed letter or digit to the PlateNO value of superId and shows the result in
 * ResultView's PlateNOText.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;

class PlateNoSelectAction implements HandlerFactory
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
				// If the form returns PlateNO as null, the length check below throws and the catch
				// skips both writes.
				text = (String)result.response.get(name);
			}
			// Plates stop at seven characters, the province plus six more: at 川A12345 a further
			// key is ignored, but the unchanged value is still written back.
			if (text.length() < 7)
			{
				text += actionParam;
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

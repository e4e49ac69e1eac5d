/*
 * Starts plate entry: InputConfig.provinces is turned into one key per province in SourceView, and
 * both the PlateNO form value and ResultView's PlateNOText are emptied. Each key's click runs
 * Input.PlateWordSelect with superId and the province, which leads on to the digit and letter
 * keyboard.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.ui.TextSize;
import common.ui.UiStyle;

class PlateWordInitAction implements HandlerFactory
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
			String contentView = String.format("%s::SourceView", superId);
			String resultView = String.format("%s::ResultView", superId);
			StringBuilder builder = new StringBuilder(4096);
			builder.append(String.format(
					"type='KEYWORDS';PageType='Content';PageId='Source';" 
					+ "[!entity!]"));
			// The list splits into 31 provinces at the commas; if the split yields null, only the
			// header entity is sent and the keyboard is empty.
			String[] states = TextUtils.splitByString(
					InputConfig.provinces, ",");
			if (states != null)
			{
				float textSize = UiStyle.textSizeFor(TextSize.NORMAL);
				for (int i = 0; i < states.length; i++)
				{
					// Every province key shares the same colors and is 19 percent wide, so five
					// fit a row.
					builder.append(String.format(
							"type='Rect';id='rc%d';layout='FLOW';" + 
							"width='PERCENT,19';height='PERCENT,16';sizes='1,%d';" + 
							"colors='0x50F0A000,0xA0101010';showPressed='true';" 
							+ "OnClicked='[!action!]" 
							+ "[!action!]Input.PlateWordSelect[!action!]%s[!action!]%s[!action!]" 
							+ "[!action!]';"
							, i
							, (int)(textSize / 4)
							, superId
							, states[i]));
					builder.append("[!entity!]");
				}
				for (int i = 0; i < states.length; i++)
				{
					builder.append(String.format(
							"type='Text';layout='CENTER_MIDDLE:rc%d';" + 
							"sizes='BIG,0,0';" + 
							"colors='0xE0000000,0x60909090';text='%s';" + 
							"[!entity!]"
							, i, states[i]));
				}
				
			}
			sender.send(
					"Form.SetViewValue", 0, 0
					, new NamedValue(String.format(
							"%s::#action#view.initialize", contentView)
							, builder.toString())
					, 0, tag);
			// PlateNO and the shown text are emptied so no earlier plate remains while a province
			// is chosen.
			sender.send(
					"Form.SetFormValue", 0, 0
					, new NamedValue(String.format("%s::PlateNO", superId)
							, "")
					, 0, tag);
			sender.send(
					"Form.SetViewValue", 0, 0
					, new NamedValue(String.format(
							"%s::Result::PlateNOText#Text", resultView)
							, "")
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

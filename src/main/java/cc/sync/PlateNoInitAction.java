/*
 * Runs when a province key is pressed: the keyboard is replaced by 36 digit and letter keys, the
 * province in actionParam becomes the start of PlateNO, and it is shown in ResultView. Each key's
 * click runs Input.PlateNOSelect with superId and the key text, which PlateNoSelectAction appends
 * to PlateNO.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.ui.TextSize;
import common.ui.UiStyle;

class PlateNoInitAction implements HandlerFactory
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
					"type='KEYWORDS';PageType='Content';PageId='Result';" 
					+ "[!entity!]"));
			String[] states = new String[]
					{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
					, "A", "B", "C", "D", "E", "F", "G", "H"
					, "I", "J", "K", "L", "M", "N"
					, "O", "P", "Q", "R", "S", "T"
					, "U", "V", "W", "X", "Y", "Z"};
			float textSize = UiStyle.textSizeFor(TextSize.NORMAL);
			for (int i = 0; i < states.length; i++)
			{
				// Indexes 0 to 9 are the digits and get a green background; the letters, from
				// index 10 on, get a blue one.
				int bkg_color = 0x9000A000;
				if (i >= 10)
				{
					bkg_color = 0x900000A0;
				}
				builder.append(String.format(
						"type='Rect';id='rc%d';layout='FLOW';" + 
						"width='PERCENT,16';height='PERCENT,15';sizes='1,%d';" + 
						"colors='0x%08X,0x80101010';showPressed='true';" 
						+ "OnClicked='[!action!]" 
						+ "[!action!]Input.PlateNOSelect[!action!]%s[!action!]%s[!action!]" 
						+ "[!action!]';"
						, i
						, (int)(textSize / 4)
						, bkg_color
						, superId
						, states[i]));
				builder.append("[!entity!]");
			}
			// Labels come in a second pass, each centred on the Rect with the matching rc index;
			// digit labels use one text color and letter labels another.
			for (int i = 0; i < states.length; i++)
			{
				int bkg_color = 0xF0FFFFFF;
				if (i >= 10)
				{
					bkg_color = 0xE0F0F0F0;
				}
				builder.append(String.format(
						"type='Text';layout='CENTER_MIDDLE:rc%d';" + 
						"sizes='BIG,0,0';" + 
						"colors='0x%08X,0x80909090';text='%s';" + 
						"[!entity!]"
						, i, bkg_color, states[i]));
			}
			sender.send(
					"Form.SetViewValue", 0, 0
					, new NamedValue(String.format(
							"%s::#action#view.initialize", contentView)
							, builder.toString())
					, 0, tag);
			// The province passed as actionParam starts the plate number, so later key presses
			// append to it.
			sender.send(
					"Form.SetFormValue", 0, 0
					, new NamedValue(String.format("%s::PlateNO", superId)
							, actionParam)
					, 0, tag);
			sender.send(
					"Form.SetViewValue", 0, 0
					, new NamedValue(String.format(
							"%s::Result::PlateNOText#Text", resultView)
							, actionParam)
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

/*
 * Builds the on-screen number keyboard for the form identified by superId and shows its current
 * value. It reads the Mode, NumberStr and NumberStrCtrlId form values, picks one of three key
 * sets, writes the key markup into SourceView, shows the value in ResultView's NumberText and
 * writes it back to NumberStr. Each key's click runs Input.NumberSelect with superId and the key
 * text, so NumberSelectAction then edits the same NumberStr value.
 */
package cc.sync;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;
import common.ui.TextSize;
import common.ui.UiStyle;

class NumberInitAction implements HandlerFactory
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
			String text = "number";
			String name = String.format("%s::Mode", superId);
			Result result = sender.send(
					"Form.GetFormValue"
					, 0, 0, name, 0, tag);
			if (result != null && result.response != null && result.response.get(name) != null)
			{
				// If the form returns no Mode, text keeps its default of "number".
				text = (String)result.response.get(name);
			}
			String numberValue = "";
			name = String.format("%s::NumberStr", superId);
			result = sender.send(
					"Form.GetFormValue"
					, 0, 0, name, 0, tag);
			if (result != null && result.response != null)
			{
				numberValue = (String)result.response.get(name);
			}
			// When NumberStrCtrlId names a view, that view's current value replaces NumberStr, so
			// the keyboard starts from what the control shows.
			name = String.format("%s::NumberStrCtrlId", superId);
			result = sender.send(
					"Form.GetFormValue"
					, 0, 0, name, 0, tag);
			if (result != null && result.response != null)
			{
				String temp = (String)result.response.get(name);
				if (temp != null && temp.length() > 0)
				{
					result = sender.send(
							"Form.GetViewValue"
							, 0, 0, temp, 0, tag);
					if (result != null && result.response != null)
					{
						numberValue = (String)result.response.get(temp);
					}
				}
			}
			if (numberValue == null)
			{
				numberValue = "";
			}
			String[] states = null;
			String keyW_Size = null;
			String keyH_Size = null;
			// Mode is compared ignoring case; any value other than number or mobile gets the 36
			// digit and letter keys, each 16 percent wide.
			if (text.equalsIgnoreCase("number"))
			{
				keyW_Size = "PERCENT,19";
				keyH_Size = "UNIT,4";
				states = new String[] 
						{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
						, "+", "-", "."};
			}
			else if (text.equalsIgnoreCase("mobile"))
			{
				keyW_Size = "PERCENT,32";
				keyH_Size = "UNIT,5";
				// With keys 32 percent wide, three fit a row, so 0 sits under 7 8 9 between two
				// blank cells.
				states = new String[] 
						{"1", "2", "3", "4", "5", "6", "7", "8", "9"
						, "", "0", ""};
			}
			else
			{
				keyW_Size = "PERCENT,16";
				keyH_Size = "PERCENT,15";
				states = new String[] 
						{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
						, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J"
						, "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"
						, "U", "V", "W", "X", "Y", "Z"};
			}
			StringBuilder builder = new StringBuilder(4096);
			builder.append(String.format(
					"type='KEYWORDS';PageType='Content';PageId='Source';" 
					+ "[!entity!]"));
			int keyIndex = 0;
			float textSize = UiStyle.textSizeFor(TextSize.NORMAL);
			for (int i = 0; i < states.length; i++)
			{
				// keyIndex counts only non-empty keys, so the first ten real keys get the green
				// background; in mobile mode those are 1 to 9 plus 0, because the blank before 0
				// is not counted.
				int color = 0x80F0F0A0;
				if (keyIndex < 10)
				{
					color = 0x9000A000;
				}
				// An empty entry becomes a spacer Rect with no colors or click action, but it
				// keeps its rc id so ids still match array indexes.
				if (states[i] == null || states[i].length() == 0)
				{
					builder.append(String.format(
							"type='Rect';id='rc%d';layout='FLOW';" + 
							"width='%s';height='%s';" + 
							"[!entity!]"
							, i
							, keyW_Size
							, keyH_Size));
				}
				else
				{
					// OnClicked packs the handler name, superId and key text between [!action!]
					// markers; sizes takes a quarter of the normal text size, for example 40 gives
					// 10.
					builder.append(String.format(
							"type='Rect';id='rc%d';layout='FLOW';" + 
							"width='%s';height='%s';sizes='1,%d';" + 
							"colors='0x%08x,0xA0101010';showPressed='true';" 
							+ "OnClicked='[!action!]" 
							+ "[!action!]Input.NumberSelect[!action!]%s[!action!]%s[!action!]" 
							+ "[!action!]';" + 
							"[!entity!]"
							, i
							, keyW_Size
							, keyH_Size
							, (int)(textSize / 4)
							, color
							, superId
							, states[i]));
					++keyIndex;
				}
			}
			// Labels come in a second pass, each centred on the Rect with the same rc index;
			// keyIndex is reset so the first ten labels get white text and the rest dark text.
			keyIndex = 0;
			for (int i = 0; i < states.length; i++)
			{
				if (states[i] != null && states[i].length() > 0)
				{
					int color = 0x80909090;
					if (keyIndex < 10)
					{
						color = 0x60909090;
					}
					builder.append(String.format(
							"type='Text';layout='CENTER_MIDDLE:rc%d';" + 
							"sizes='HUGE,0,0';" + 
							"colors='0x%08X,0x%08X';text='%s';" + 
							"[!entity!]"
							, i, (keyIndex < 10)? 0xF0FFFFFF : 0xF0101010
							, color, states[i]));
					++keyIndex;
				}
			}
			sender.send(
					"Form.SetViewValue", 0, 0
					, new NamedValue(String.format(
							"%s::#action#view.initialize", contentView)
							, builder.toString())
					, 0, tag);
			sender.send(
					"Form.SetViewValue", 0, 0
					, new NamedValue(String.format(
							"%s::Result::NumberText#Text", resultView)
							, numberValue)
					, 0, tag);
			// Writing NumberStr back keeps any value taken from the control, so NumberSelectAction
			// starts editing from it.
			sender.send(
					"Form.SetFormValue", 0, 0
					, new NamedValue(String.format("%s::NumberStr", superId)
							, numberValue)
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

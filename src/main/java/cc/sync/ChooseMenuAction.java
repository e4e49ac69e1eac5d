/*
 * Turns a serialized list of action items into a popup menu form. One pass measures the prompts to
 * size the form, and a second emits one clickable row entity per item into an XML form
 * configuration, which is enqueued on host.listener. Each row carries the item's own serialized
 * action as its OnClicked value. Without a listener or a non-empty parsed item list nothing is
 * shown, and OK is returned either way.
 */
package cc.sync;

import android.graphics.Paint;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.ui.Margin;
import common.ui.TextSize;
import common.ui.UiStyle;
import cc.ui.ConfigFactory;
import cc.ui.ItemConfig;

class ChooseMenuAction implements HandlerFactory
{
	final ActionRouter host;

	ChooseMenuAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.NETWORK);

		if (host.listener != null && param != null)
		{
			// Items are parsed only after every [!action2!] marker has been rewritten to
			// [!action!].
			String items = param.replace("[!action2!]", "[!action!]");
			ActionItem entities[] = ActionItem.parseArray(items);
			if (entities != null && entities.length > 0)
			{
				StringBuilder sb = new StringBuilder(1024 * 4);
				int count = entities.length;
				String action, prompt, iconurl;
				boolean hasiconid = false;

				float textsize = UiStyle.textSizeFor(TextSize.MEDIUM);
				// Half the medium text size, in whole pixels, is the spacing unit. With textsize
				// 40, space is 20 and the margin becomes 40,20,40,20,20,20.
				int space = (int) (textsize) / 2;
				Margin r = new Margin(space * 2, space, space * 2, space, space, space);
				Paint paint = UiStyle.textPaint(textsize);
				float width = 0, xw;

				for (int i = 0; i < count; i++)
				{
					ActionItem item = entities[i];
					iconurl = item.getAttribute("icon");
					prompt = item.id;

					if (iconurl != null)
						iconurl = iconurl.trim();
					if (prompt != null)
						prompt = prompt.trim();

					if ((iconurl != null) && (iconurl.length() > 0))
						hasiconid = true;
					if (prompt != null)
					{
						xw = paint.measureText(prompt);
						// Width tracks the widest prompt plus two text sizes: prompts measuring
						// 150 and 200 at textsize 40 give 280.
						if (textsize * 2 + xw > width)
							width = textsize * 2 + xw;
					}
				}

				// Icons add another two text sizes, so the example reaches 360 before the
				// horizontal margin is added. The total never drops below five text sizes, which
				// is 200 here.
				if (hasiconid)
					width += (textsize * 2);

				width += r.getHorizontal();
				if (width < textsize * 5)
					width = textsize * 5;

				String formw = "PERCENT,100";
				// Falls back to full width when the measured width is not below
				// UiStyle.screenWidth.
				if (width < UiStyle.screenWidth)
					formw = String.valueOf((int) width);

				String formh = "PERCENT,100";
				// Wraps the height only if count rows of 2.2 units plus the offsets fit below
				// UiStyle.screenHeight. Otherwise it uses full height.
				if ((UiStyle.textSizeFor(TextSize.NORMAL) * 2.2f + r.offset.pointY) * count + r.getVertical() < UiStyle.screenHeight)
					formh = "WRAP_CONTENT";

				// The height choice is written both as the form's _FormHeight and as the
				// ContentView height. Rows follow as [!entity!]-terminated records inside the
				// CDATA of view.initialize.
				String div = String.format(
						"<?xml version='1.0' encoding='gb2312'?>" +
								"<configuration><form>" +
								"<values>" +
								"  <value id='_FormWidth'>%s</value>" +
								"  <value id='_FormHeight'>%s</value>" +
								"</values>" +
								"<views>" +
								"<view id='ContentView' type='Chart' width='PERCENT,100' height='%s' layout='LEFT_TOP' " +
								"BkFace='FILL,%d,0x%08X,0x%08X' BkColor='0xFFF0F0F0' BkBorder='1,0x%08X' " +
								"Margin='%d,%d,%d,%d,%d,%d'> " +
								" <action type='view.initialize'><![CDATA[type='KEYWORDS';PageType='Content';PageId='items';[!entity!]",
						formw, formh, formh,
						(int) textsize / 2, 0xf0f0f0f0, 0xf0f0f0f0, 0x50101010,
						r.left, r.top, r.right, r.bottom, r.offset.pointX, r.offset.pointY);
				sb.append(div);

				for (int i = 0; i < count; i++)
				{
					ActionItem item = entities[i];
					action = item.serialize();
					iconurl = item.getAttribute("icon");
					prompt = item.id;

					if (iconurl != null)
						iconurl = iconurl.trim();
					if (prompt != null)
						prompt = prompt.replace('\'', '`').trim();

					// Rows chain vertically: separator LineRc(i-1) sits below MenuRc(i-1), and
					// MenuRc i sits below that separator, so only row 0 anchors at LEFT_TOP.
					if (i > 0)
					{
						div = String.format("type='Rect';id='LineRc%d';layout='BELOW_LEFT:MenuRc%d';width='PERCENT:MenuRc%d,100';height='1';[!entity!]", i - 1, i - 1, i - 1);
						sb.append(div);
						div = String.format("type='HLine';layout='CENTER_MIDDLE:LineRc%d';colors='0x30101010,0';Sizes='1';Width='PERCENT:LineRc%d,92';[!entity!]", i - 1, i - 1);
						sb.append(div);
					}

					div = String.format("type='Rect';id='MenuRc%d';layout='%s';width='PERCENT,100';height='UNIT,2.2';ShowPressed='true';OnClicked='%s';[!entity!]",
							i, (i == 0) ? "LEFT_TOP" : String.format("BELOW_LEFT:LineRc%d", i - 1), action);
					sb.append(div);

					if (hasiconid)
					{
						div = String.format("type='Rect';id='IconRc%d';layout='LEFT_MIDDLE:MenuRc%d';width='UNIT,1.5';height='UNIT,1.5';[!entity!]", i, i);
						sb.append(div);
						// Only rows with a non-empty icon URL put a picture inside their IconRc
						// box; the other rows leave the box empty so the text still lines up.
						if (iconurl != null && iconurl.length() > 0)
						{
							div = String.format("type='Picture';id='Icon%d';layout='CENTER_MIDDLE:IconRc%d';width='PERCENT:IconRc%d,95';height='PERCENT:IconRc%d,95';picture='%s,STRETCH,0xB0,0,,,0,0';[!entity!]", i, i, i, i, iconurl);
							sb.append(div);
						}

						// Anchored to IconRc i, which exists on every row when any item has an icon.
						div = String.format("type='Text';layout='TO_RIGHT_MIDDLE:IconRc%d';sizes='MEDIUM,0,0';colors='0xA0101010,0x80808080';text='%s'[!entity!]", i, prompt);
						sb.append(div);
					}
					else
					{
						div = String.format("type='Text';layout='LEFT_MIDDLE:MenuRc%d';sizes='MEDIUM,0,0';colors='0xA0101010,0x80808080';text='%s';offsetX='UNIT,0.2';[!entity!]", i, prompt);
						sb.append(div);
					}
				}

				sb.append("]]></action></view></views></form></configuration>");

				ItemConfig ic = new ConfigFactory().newItemConfig();
				ic.title = String.format("direct:ChooseActions");
				ic.message = sb.toString();

				// The finished XML travels in ItemConfig.message under the title
				// direct:ChooseActions.
				host.listener.enqueue(5, ic, 0);
			}
		}

		rs.type = ErrorCode.OK;
		return rs;
	}
}

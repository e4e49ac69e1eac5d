/*
 * Builds a drop-down list form from an items attribute of semicolon-separated entries, each a
 * comma-separated icon, prompt and action, then enqueues it on host.listener. Entries are resolved
 * through the current theme and measured to size the form. With 50 or more kept rows they are
 * sorted and grouped under letter headers. Each row's OnClicked string requests CloseCaller and
 * Form.SetViewValues with the chosen action, and the row whose action matches the init attribute
 * gets a highlight color. OK is returned on every path.
 */
package cc.sync;

import android.graphics.Paint;

import java.util.ArrayList;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;
import common.apkinfo.TextUtils;
import common.ui.Margin;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.util2.PinyinUtils;
import cc.ui.ConfigFactory;
import cc.ui.ItemConfig;

class DropListAction implements HandlerFactory
{
	final ActionRouter host;

	DropListAction(ActionRouter owner)
	{
		host = owner;
	}

	@Override
	public Status create(String name, String id, String param, int pid, char filter, DelayedHandler thread, RequestSender sender, Object source)
	{
		Status rs = new Status(ErrorCode.NETWORK);

		if (host.listener != null)
		{
			String key, value, items = null, init = null, pinyin[];
			// Only the items and init attributes are read, with keys matched case-insensitively; a
			// later attribute with the same key overwrites an earlier one.
			NamedValue[] attrs = TextUtils.parseQuotedAttributes(param);
			if (attrs != null)
			{
				for (NamedValue nv : attrs)
				{
					key = nv.key;
					value = nv.value;

					if (key.equalsIgnoreCase("items"))
						items = value;
					else if (key.equalsIgnoreCase("init"))
						init = value;
				}
			}

			String strs[] = TextUtils.splitByString(items, ";");
			if (strs != null && strs.length > 0)
			{
				StringBuilder sb = new StringBuilder(1024 * 4);
				int count = strs.length;
				ArrayList<String[]> array = new ArrayList<String[]>(count);
				String action, prompt, iconurl;
				boolean hasiconid = false;

				float textsize = UiStyle.textSizeFor(TextSize.MEDIUM);
				int space = (int) (textsize) / 2;
				Margin r = new Margin(space * 2, space, space * 2, space, space, space);
				Paint paint = UiStyle.textPaint(textsize);
				float width = 0, xw;

				for (int i = 0; i < count; i++)
				{
					String parts[] = TextUtils.splitByString(strs[i], ",");
					// Entries with fewer than three comma parts are skipped, so "a.png,Open" is
					// dropped while "a.png,Open,do" supplies icon, prompt and action.
					if (parts == null || parts.length < 3)
						continue;

					iconurl = UiStyle.currentTheme.resolveString(parts[0], null);
					prompt = UiStyle.currentTheme.resolveString(parts[1], null);
					action = UiStyle.currentTheme.resolveString(parts[2], null);

					// An empty prompt falls back to the action text, and a row is kept only if the
					// resulting prompt is non-null.
					if (prompt == null || prompt.length() == 0)
						prompt = action;
					if (iconurl != null)
						iconurl = iconurl.trim();
					if (prompt != null)
						prompt = prompt.trim();
					if (action != null)
						action = action.trim();

					if ((iconurl != null) && (iconurl.length() > 0))
						hasiconid = true;
					if (prompt != null)
					{
						array.add(new String[]{iconurl, prompt, action});

						xw = paint.measureText(prompt);
						if (textsize * 2 + xw > width)
							width = textsize * 2 + xw;
					}
				}

				if (hasiconid)
					width += (textsize * 2);

				width += r.getHorizontal();
				if (width < textsize * 5)
					width = textsize * 5;

				String formw = "PERCENT,100";
				if (width < UiStyle.screenWidth)
					formw = String.valueOf((int) width);

				String formh = "PERCENT,100";
				if ((UiStyle.textSizeFor(TextSize.NORMAL) * 2.2f + r.offset.pointY) * count + r.getVertical() < UiStyle.screenHeight)
					formh = "WRAP_CONTENT";

				String div = String.format(
						"<?xml version='1.0' encoding='gb2312'?>" +
								"<configuration><form>" +
								"<values>" +
								"  <value id='_FormWidth'>%s</value>" +
								"  <value id='_FormHeight'>%s</value>" +
								"</values>" +
								"<views>" +
								"<view id='ListView' type='Chart' width='PERCENT,100' height='%s' layout='LEFT_TOP' " +
								"BkFace='FILL,%d,0x%08X,0x%08X' BkColor='0xFFF0F0F0' BkBorder='1,0x%08X' " +
								"Margin='%d,%d,%d,%d,%d,%d'> " +
								" <action type='view.initialize'><![CDATA[type='KEYWORDS';PageType='Content';PageId='items';[!entity!]",
						formw, formh, formh,
						(int) textsize / 2, 0xf0f0f0f0, 0xf0f0f0f0, 0x50101010,
						r.left, r.top, r.right, r.bottom, r.offset.pointX, r.offset.pointY);
				sb.append(div);

				pinyin = null;
				boolean spell;
				// From here on, count is the number of kept rows, not the number of semicolon
				// entries.
				count = array.size();

				// long lists are sorted by pinyin initials and grouped under letter headers
				if (count >= 50)
				{
					// Each row's pinyin initials are computed once and kept in a parallel array
					// indexed like array.
					pinyin = new String[count];
					for (int i = 0; i < count; i++)
					{
						strs = array.get(i);
						prompt = strs[1];
						pinyin[i] = PinyinUtils.toPinyinInitials(prompt);
					}

					String str;
					for (int i = 0; i < count; i++)
					{
						// Exchange sort: whenever a later key compares lower, both the key and the
						// row swap, keeping pinyin[i] matched to array.get(i). Keys "zs" at 0 and
						// "ab" at 1 swap, so "ab" comes first.
						for (int j = i + 1; j < count; j++)
						{
							str = pinyin[i];
							prompt = pinyin[j];

							if (str.compareTo(prompt) > 0)
							{
								pinyin[i] = prompt;
								pinyin[j] = str;

								strs = array.get(i);
								array.set(i, array.get(j));
								array.set(j, strs);
							}
						}
					}
				}

				for (int i = 0; i < count; i++)
				{
					strs = array.get(i);

					spell = false;
					if (pinyin != null)
					{
						prompt = pinyin[i].substring(0, 1);

						if (!prompt.equals('.'))
						{
							// A header is emitted for the first row and whenever the first letter
							// differs from the previous row's. Sorted keys "ab", "ac", "bd" get
							// headers before rows 0 and 2.
							if (i == 0 || !prompt.equals(pinyin[i - 1].substring(0, 1)))
							{
								spell = true;

								// The header rect takes the row's place in the chain, sitting
								// below MenuRc(i-1), and spell makes MenuRc i anchor below the
								// header instead.
								div = String.format("type='Rect';id='SpellRc%d';layout='%s';width='PERCENT,100';height='UNIT,0.6';[!entity!]", i, (i == 0) ? "LEFT_TOP" : String.format("BELOW_LEFT:MenuRc%d", i - 1));
								sb.append(div);

								div = String.format("type='Text';id='Spell%d';layout='CENTER_MIDDLE:SpellRc%d';sizes='MEDIUM,0,0';colors='0x90101010,0x80808080';text='%s'[!entity!]", i, i, prompt);
								sb.append(div);
								div = String.format("type='HLine';layout='TO_LEFT_MIDDLE:Spell%d';width='PERCENT,40';sizes='0';colors='0x40101010';[!entity!]", i);
								sb.append(div);
								div = String.format("type='HLine';layout='TO_RIGHT_MIDDLE:Spell%d';width='PERCENT,40';sizes='0';colors='0x40101010';[!entity!]", i);
								sb.append(div);
							}
						}
					}

					iconurl = strs[0];
					prompt = strs[1];
					action = strs[2];

					// init selects a row by a case-insensitive match against its resolved action,
					// not its prompt.
					boolean selected = (init != null && init.equalsIgnoreCase(action));

					String layout = spell ? String.format("BELOW_LEFT:SpellRc%d", i) : ((i == 0) ? "LEFT_TOP" : String.format("BELOW_LEFT:MenuRc%d", i - 1));

					// The handler's id and the row's action, joined by [!attr!], form the
					// Form.SetViewValues argument. A selected row gets a non-zero fill color; the
					// others get 0.
					div = String.format("type='Rect';id='MenuRc%d';layout='%s';width='PERCENT,100';height='UNIT,2.2';colors='0x%08X,0';ShowPressed='true';OnClicked='[!action!]CloseCaller:true;delay:100[!action!]Form.SetViewValues[!action!][!action!]%s[!action!][!action!]'[!entity!]", i, layout, (selected ? 0x301010a0 : 0), String.format("%s[!attr!]%s", id, action));
					sb.append(div);

					// Any icon in the list gives every row an IconRc box for alignment, with a
					// picture only where that row has a URL.
					if (hasiconid)
					{
						div = String.format("type='Rect';id='IconRc%d';layout='LEFT_MIDDLE:MenuRc%d';width='UNIT,1.5';height='UNIT,1.5';[!entity!]", i, i);
						sb.append(div);
						if (iconurl != null && iconurl.length() > 0)
						{
							div = String.format("type='Picture';id='Icon%d';layout='CENTER_MIDDLE:IconRc%d';width='PERCENT:IconRc%d,90';height='PERCENT:IconRc%d,90';picture='%s,STRETCH,0xA0,0,,,0,0';[!entity!]", i, i, i, i, iconurl);
							sb.append(div);
						}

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
				ic.title = String.format("direct:DropList");
				ic.message = sb.toString();

				// The form is delivered as ItemConfig.message under the title direct:DropList.
				host.listener.enqueue(5, ic, 0);
			}
		}

		rs.type = ErrorCode.OK;
		return rs;
	}
}

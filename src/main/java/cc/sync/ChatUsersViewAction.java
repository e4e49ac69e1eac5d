/*
 * Builds a member grid in a mode where every member except the first can be removed from the chat.
 * Items are parsed into id/name pairs, and tiles rc<i> are emitted, each tile after the first
 * carrying a Form.Postback to MMU::Chat.RemoveUsers. Icons, a remove badge and captions are then
 * layered onto the tiles. The script is pushed to the view in one call, and the blank-space click
 * is set to ChatSetting.SetUsers with the same view name and items. Errors are printed, and OK is
 * always returned.
 */
package cc.sync;

import java.util.ArrayList;

class ChatUsersViewAction implements common.apkinfo.HandlerFactory
{
	@Override
	public common.apkinfo.Status create(
		String formID,
		String viewName,
		String items,
		int itemsCount,
		char separator,
		common.apkinfo.DelayedHandler handler,
		common.apkinfo.RequestSender sender,
		Object param)
	{
		common.apkinfo.Status jss = new common.apkinfo.Status(common.apkinfo.ErrorCode.UNKNOWN);
		
		try
		{
			StringBuilder sb = new StringBuilder(4096);
			String[] a = common.apkinfo.TextUtils.splitByString(items, "[!item!]");
			if (a != null)
			{
				ArrayList<common.apkinfo.NamedValue> userItems = new ArrayList<common.apkinfo.NamedValue>(a.length);
				for (String s : a)
				{
					// each item is "id[!attr!]name"
					int idx = s.indexOf("[!attr!]");
					// Only entries with a non-empty id before "[!attr!]" are kept; the 8 skips the
					// marker itself.
					if (idx > 0)
						userItems.add(new common.apkinfo.NamedValue(s.substring(idx+8), s.substring(0, idx)));
				}
				
				sb.append(String.format("type='KEYWORDS';PageType='Content';PageId='Results';[!entity!]"));
				
				int len = userItems.size();
				
				for (int i = 0;i < len;i++)
				{
					common.apkinfo.NamedValue ni = userItems.get(i);
					String layout = "FLOW";
					
					switch (i)
					{
					case 0:
						layout = "LEFT_TOP";
						break;
					case 1:
						layout = "BELOW_LEFT:rc0";
						break;
					}
					
					sb.append(String.format("type='Rect';id='rc%d';layout='%s';width='UNIT,4';height='UNIT,4.5';", i, layout));
					// Index 0 gets no remove action and, below, no badge, so the first listed user
					// cannot be removed from this view. The postback carries the user id and a
					// confirmation text naming the user, with quotes turned into backticks since
					// the attribute is single-quoted.
					if (i > 0)
					{
						sb.append(String.format(
							"OnClicked='[!action!][!action!]Form.Postback[!action!]MMU::Chat.RemoveUsers[!action!]%s[!action!][!action!]确认要把 %s 从此聊天里移出吗？'",
							ni.value, ni.key.replace('\'', '`')));
					}
					// The entity terminator is appended separately because the OnClicked part is
					// only present for some tiles.
					sb.append("[!entity!]");
				}

				for (int i = 0;i < len;i++)
				{
					common.apkinfo.NamedValue ni = userItems.get(i);

					sb.append(String.format(
						"type='Rect';id='iconRc%d';layout='CENTER_TOP:rc%d';width='UNIT,3.5';height='UNIT,3.5';colors='0x50808080,0';[!entity!]", 
						i, i));
					
					String icon = ChatHelper.hasThumbnail(ni.value) ?
						String.format("%s.thumb", ni.value) : 
						"res:icon_user_icon";
					
					sb.append(String.format(
						"type='Picture';layout='CENTER_MIDDLE:iconRc%d';width='PERCENT:iconRc%d,95';height='PERCENT:iconRc%d,95';picture='%s,BOX,0xE0,0,,,0,0,,AUTO';[!entity!]", 
						i, i, i, icon));
					
					// The small badge at the top-left of the icon marks tiles 1 and up as
					// removable.
					if (i > 0)
					{
						sb.append(String.format(
							"type='Picture';layout='LEFT_TOP:iconRc%d';width='UNIT,1.5';height='UNIT,1.5';picture='res:icon_remove,BOX,0xE0,0,,,0,0,,AUTO';[!entity!]", 
							i));
					}
					
					if (ni.key != null)
					{
						String title = ni.key.trim();
						// Same four-character limit as the members view, so "Alexander" shows as
						// "Alex...".
						if (title.length() > 4)
							title = String.format("%s...", title.substring(0, 4));
						
						title = title.replace('\'', '`');
						
						sb.append(String.format(
							"type='Text';layout='BELOW_CENTER:iconRc%d';sizes='MEDIUM:90,0,0';colors='0x90101010,0';text='%s';[!entity!]", 
							i, title));
					}
				}

				sender.send("Form.SetViewValue", 0, 0L,
						new common.apkinfo.NamedValue(
								String.format("%s::#action#view.initialize", viewName),
								sb.toString()), 0L, param);
				
				// Passes the raw items string back, so ChatSetting.SetUsers receives the same list
				// this view was built from.
				String setAction = String.format("[!action!][!action!]ChatSetting.SetUsers[!action!]%s[!action!]%s[!action!][!action!]", 
					viewName, items);
				
				sender.send("Form.SetViewValue", 0, 0L,
					new common.apkinfo.NamedValue(
						String.format("%s::#action#view.set.ClickSpaceAction", viewName),
						setAction), 0L, param);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		jss.type = common.apkinfo.ErrorCode.OK;
		return jss;
	}
}

/*
 * Builds the layout script for a chat's member grid and pushes it into the named view. The items
 * string is split into id/name pairs. One tile per member is emitted, with a click that opens that
 * member's detail popup, followed by an add tile and, for the chat owner, a remove tile. Each
 * member's icon and shortened name are then layered on. All entities are joined with [!entity!]
 * and sent in one Form.SetViewValue call, after which the view's blank-space click action is set
 * to an empty string. Errors are printed, and OK is returned in every case.
 */
package cc.sync;

import java.util.ArrayList;

class ChatMembersViewAction implements common.apkinfo.HandlerFactory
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
					// idx > 0 requires a non-empty id before the marker, so items without the
					// marker, or starting with it, are dropped. 8 is the length of "[!attr!]", so
					// "15[!attr!]Ann" splits into "15" and "Ann". Later code reads ni.value as the
					// user id and ni.key as the name.
					if (idx > 0)
						userItems.add(new common.apkinfo.NamedValue(s.substring(idx+8), s.substring(0, idx)));
				}
				
				// A missing or unparsable user_guid gives 0, which can never unlock the remove
				// tile below.
				long selfGuid = common.apkinfo.ValueParser.parseLong((String)AppClient.sessionStore.get("user_guid"), 0L);
				long ownerGuid = 0;
				
				sb.append(String.format("type='KEYWORDS';PageType='Content';PageId='Results';[!entity!]"));
				
				int len = userItems.size();
				
				for (int i = 0;i < len;i++)
				{
					common.apkinfo.NamedValue ni = userItems.get(i);
					// the first user is the chat owner
					if (i == 0)
						ownerGuid = common.apkinfo.ValueParser.parseLong(ni.value, 0L);
					
					String layout = "FLOW";
					
					// Tile 0 is anchored top-left, tile 1 goes below it, and every later tile uses
					// FLOW, so three members get LEFT_TOP, BELOW_LEFT:rc0, FLOW.
					switch (i)
					{
					case 0:
						layout = "LEFT_TOP";
						break;
					case 1:
						layout = "BELOW_LEFT:rc0";
						break;
					}
					
					// Each tile gets id rc<i>, which the icon loop below uses as its anchor.
					sb.append(String.format(
						"type='Rect';id='rc%d';layout='%s';width='UNIT,4';height='UNIT,4.5';OnClicked='[!action!][!action!]Form.Popup[!action!]form_user_detail[!action!]UserId[!attr!]%s[!action!][!action!]'[!entity!]", 
						i, layout, ni.value));
				}
				
				// The add tile sits to the right of rc0, and its popup posts the chosen users to
				// MMU::Chat.AddUsers together with the form's ChatId value.
				sb.append(String.format(
					"type='Rect';id='rcAdd';layout='TO_RIGHT_TOP:rc0';width='UNIT,4';height='UNIT,4.5';" +
					"OnClicked='[!action!][!action!]Form.Popup[!action!]form_select_user[!action!]PostbackTarget[!attr!]MMU::Chat.AddUsers[!item!]PostbackParams[!attr!]{#Value:ChatId#}[!action!][!action!]'[!entity!]"));
				
				sb.append(String.format(
					"type='Rect';id='iconAddRc';layout='CENTER_TOP:rcAdd';width='UNIT,3.5';height='UNIT,3.5';colors='0x50F0F0F0,0x90101010';sizes='1,6';[!entity!]"));
				
				sb.append(String.format(
					"type='Picture';id='iconAdd';layout='CENTER_MIDDLE:iconAddRc';width='UNIT,2.0';height='UNIT,2.0';picture='res:icon_plus,BOX,0xE0,0,,,0,0,,AUTO';[!entity!]"));
				
				sb.append(String.format(
					"type='Text';layout='BELOW_CENTER:iconAdd';sizes='SMALL,0,0';colors='0xA0000000,0x60909090';text='邀请';offsetY='UNIT,-0.2';[!entity!]"));
				
				// The remove tile appears only with more than two members and only when the
				// current user is the first listed user. For example, three members whose first id
				// equals user_guid show it, while two members never do.
				if (len > 2 && selfGuid != 0L && selfGuid == ownerGuid)
				{
					// The click hands the view name and the raw, unparsed items string to
					// ChatSetting.SetRemovingUsers.
					sb.append(String.format(
						"type='Rect';id='rcRemove';layout='TO_RIGHT_TOP:rcAdd';width='UNIT,4';height='UNIT,4.5';" +
						"OnClicked='[!action!][!action!]ChatSetting.SetRemovingUsers[!action!]%s[!action!]%s[!action!][!action!]'[!entity!]",
						viewName, items));

					sb.append(String.format(
						"type='Rect';id='iconRemoveRc';layout='CENTER_TOP:rcRemove';width='UNIT,3.5';height='UNIT,3.5';colors='0x50F0F0F0,0x90101010';sizes='1,6';[!entity!]"));
					
					sb.append(String.format(
						"type='Picture';id='iconRemove';layout='CENTER_MIDDLE:iconRemoveRc';width='UNIT,2.0';height='UNIT,2.0';picture='res:icon_minus,BOX,0xE0,0,,,0,0,,AUTO';[!entity!]"));
					
					sb.append(String.format(
						"type='Text';layout='BELOW_CENTER:iconRemove';sizes='SMALL,0,0';colors='0xA0A00000,0x60909090';text='移出';offsetY='UNIT,-0.2';[!entity!]"));
				}
				
				// Icons and captions are emitted after all tiles, each anchored to the rc<i> of
				// the same index.
				for (int i = 0;i < len;i++)
				{
					common.apkinfo.NamedValue ni = userItems.get(i);

					sb.append(String.format(
						"type='Rect';id='iconRc%d';layout='CENTER_TOP:rc%d';width='UNIT,3.5';height='UNIT,3.5';colors='0x50808080,0';[!entity!]", 
						i, i));
					
					// Falls back to the bundled user icon when ChatHelper reports no thumbnail for
					// this id.
					String icon = ChatHelper.hasThumbnail(ni.value) ?
						String.format("%s.thumb", ni.value) : 
						"res:icon_user_icon";
					
					sb.append(String.format(
						"type='Picture';layout='CENTER_MIDDLE:iconRc%d';width='PERCENT:iconRc%d,95';height='PERCENT:iconRc%d,95';picture='%s,BOX,0xE0,0,,,0,0,,AUTO';[!entity!]", 
						i, i, i, icon));
					
					if (ni.key != null)
					{
						String title = ni.key.trim();
						// Names longer than four characters are cut, so "Alexander" becomes
						// "Alex...". Quotes become backticks because the text sits inside single
						// quotes in the entity.
						if (title.length() > 4)
							title = String.format("%s...", title.substring(0, 4));
						
						title = title.replace('\'', '`');
						
						sb.append(String.format(
							"type='Text';layout='BELOW_CENTER:iconRc%d';sizes='MEDIUM:90,0,0';colors='0x90101010,0';text='%s';[!entity!]", 
							i, title));
					}
				}

				// The whole script goes out in one call, keyed
				// "<viewName>::#action#view.initialize".
				sender.send("Form.SetViewValue", 0, 0L,
						new common.apkinfo.NamedValue(
								String.format("%s::#action#view.initialize", viewName),
								sb.toString()), 0L, param);

				sender.send("Form.SetViewValue", 0, 0L,
						new common.apkinfo.NamedValue(
								String.format("%s::#action#view.set.ClickSpaceAction", viewName),
								""), 0L, param);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached whether or not an exception was caught, so callers always see OK.
		jss.type = common.apkinfo.ErrorCode.OK;
		return jss;
	}
}

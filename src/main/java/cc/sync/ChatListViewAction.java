package cc.sync;

import android.util.Log;

import cc.view.FlowView;
import common.apkinfo.DateTime;
import common.apkinfo.FileCache;
import common.store.RecordStore;

/**
 * Renders the chat list for form_chat: first a cached copy, then a fresh list sorted newest first.
 */
class ChatListViewAction implements common.apkinfo.HandlerFactory {
	@Override
	public common.apkinfo.Status create(String arg, String viewName, String items, int itemsCount, char separator,
			common.apkinfo.DelayedHandler handler, common.apkinfo.RequestSender sender, Object param) {
		common.apkinfo.Status jss = new common.apkinfo.Status(common.apkinfo.ErrorCode.UNKNOWN);

		try {
			long userGuid = common.apkinfo.ValueParser
					.parseLong((String) AppClient.sessionStore.get("user_guid"), 0);
			boolean b = false;
			common.apkinfo.Result r = sender.send("Form.GetTopFormId", 0, 0, null, 0, param);
			if (r != null && r.response != null) {
				String topFormID = (String) r.response.get("TopFormId");
				if (topFormID != null) {
					// The list is built only while form_chat is the top form.
					if (topFormID.equalsIgnoreCase("form_chat"))
						b = true;
				}
			}

			boolean hasFile = false;
			int count = 0;

			if (sender != null && b) {
				// Holds the ChatHelper lock so that the enabled flag and the cache file are not
				// raced by concurrent refreshes.
				synchronized (ChatHelper.lock) {
					String cacheKey = String.format("efile://chat_charts.%d", userGuid);

					// show the cached list once before the fresh one is built
					if (ChatHelper.enabled) {
						// The flag is cleared, so the cached list is shown at most once until
						// something sets it again.
						ChatHelper.enabled = false;
						common.apkinfo.NamedValue nv = FileCache.readCached(cacheKey, null, false);
						if (nv != null && nv.value != null && nv.value.length() > 0) {
							sender.send("Form.SetViewValue", 0, 0, new common.apkinfo.NamedValue(
									String.format("%s::#action#view.initialize", viewName), nv.value), 0, param);
						}
					}

					r = sender.send("Form.GetFormValue", 0, 0L, "MessageMode", 0L, param);
					String messageMode = "list";

					// If the form returns no MessageMode, the value may be null and
					// equalsIgnoreCase below would throw; the exception is then printed.
					if (r != null && r.response != null)
						messageMode = (String) r.response.get("MessageMode");

					String packageName = AppClient.mainActivity.getPackageName();
					String tempDir = String.format("%s/%d", AppClient.tempDir, userGuid);

					r = sender.send("Chat.GetChatFilesList", 0, 0L, null, 0L, param);
					if (r != null) {
						hasFile = true;

						StringBuilder sb = new StringBuilder(8192);
						sb.append(String.format("type='KEYWORDS';PageType='Content';PageId='Results';[!entity!]"));

						if (r.response != null) {
							RecordStore[] chatFiles = (RecordStore[]) r.response.get("ChatFiles");

							if (chatFiles != null) {
								count = chatFiles.length;

								// sort chats by time, newest first
								for (int i = 0; i < count - 1; i++) {
									RecordStore rs1 = chatFiles[i];

									DateTime dt1 = DateTime.fromString(rs1.getValue("time"));
									if (dt1 != null) {
										for (int j = i + 1; j < count; j++) {
											RecordStore rs2 = chatFiles[j];

											DateTime dt2 = DateTime.fromString(rs2.getValue("time"));
											if (dt2 != null) {
												if (dt1.toMillis() < dt2.toMillis()) {
													chatFiles[i] = rs2;
													chatFiles[j] = rs1;
													// The running newest entry is tracked, so for times
													// 1, 3, 2 the order becomes 3, 2, 1.
													rs1 = rs2;
													dt1 = dt2;
												}
											}
										}
									}
								}

								for (int i = 0; i < chatFiles.length; i++) {
									RecordStore rs = chatFiles[i];

									long chatID = common.apkinfo.ValueParser.parseLong(rs.getValue("id"), 0L);
									// Icon is never set, so the group icon layout below is always
									// used.
									long icon = 0;
									long owner = common.apkinfo.ValueParser.parseLong(rs.getValue("owner"), 0L);

									DateTime dt = DateTime.fromString(rs.getValue("time"));

									String title = rs.getValue("title");
									if (title == null)
										title = "";

									title = title.replace('\'', '`');

									String shortTitle = title.trim();
									// Titles longer than 8 characters are cut to 8 plus "..",
									// which is what the popup receives as ChatTitle.
									if (shortTitle.length() > 8) {
										shortTitle = String.format("%s..", shortTitle.substring(0, 8));
									}

									String usersString = rs.getValue("Users");

									// Each row is anchored below the previous row's divider line.
									sb.append(
											String.format(
													"type='Rect';id='rc%d';layout='%s';width='PERCENT,100';height='UNIT,3.6';[!entity!]",
													i, i == 0 ? "LEFT_TOP" : String.format("BELOW_LEFT:line%d", i - 1)));

									sb.append(String.format(
											"type='Rect';id='IconRc%d';layout='LEFT_MIDDLE:rc%d';width='UNIT,3.2';height='UNIT,3.2';OnClicked='[!action!][!action!]Form.PopupTo[!action!]form_chat_setting[!action!]ChatId[!attr!]%d[!item!][!action!][!action!]'[!entity!]",
											i, i, chatID));

									sb.append(String.format(
											"type='Rect';layout='TO_RIGHT_MIDDLE:IconRc%d';width='REMAIN';height='UNIT,3.2';showPressed='true';OnClicked='[!action!][!action!]Form.PopupTo[!action!]%s[!action!]SuperId[!attr!]%d[!item!]ChatTitle[!attr!]%s[!action!][!action!]'[!entity!]",
											i, messageMode.equalsIgnoreCase("list") ? "form_message" : "form_map_chat",
											chatID, shortTitle));

									if (icon != 0) {
										sb.append(String.format(
												"type='Picture';id='icon%d';layout='CENTER_MIDDLE:iconRc%d';width='PERCENT:iconRc%d,95';height='PERCENT:iconRc%d,95';picture='%d.thumb,BOX,0xE0,0,,,0,0,,AUTO';[!entity!]",
												i, i, i, i, icon));
									} else {
										sb.append(ChatHelper.buildIconGroupLayout(i, userGuid, owner, usersString,
												String.format("IconRc%d", i), 3.2f));
									}

									sb.append(
											String.format(
													"type='Message';id='title%d';layout='TO_RIGHT_TOP:IconRc%d';width='PERCENT:rc%d,60';height='UNIT,1.5';Sizes='0,0,NORMAL:90';Lengths='0,0,0';Colors='0,0,0xE0101010,0x80909090';shadow='0,0,0';textmargin='Min:50,Normal:50,Min:50,Normal:50,0,Min:300';text='%s';[!entity!]",
													i, i, i, title));

									if (dt != null) {
										String timeText = FlowView.formatTime(dt, true);
										sb.append(String.format(
												"type='Text';layout='RIGHT_TOP:rc%d';sizes='SMALL,0,0';colors='0x90101010,0';text='%s';OffsetY='Unit,0.8';[!entity!]",
												i, timeText));
									}

									sb.append(String.format(
											"type='HLine';id='line%d';layout='BELOW_LEFT:rc%d';width='PERCENT,100';sizes='1';colors='0x40000000';[!entity!]", i, i));
								}

								// The cache is written before unread dots and previews are added,
								// so the cached copy never shows stale counts or texts.
								FileCache.writeDefault(cacheKey, sb.toString(), false);

								for (int i = 0; i < chatFiles.length; i++) {
									RecordStore rs = chatFiles[i];

									long msgID = common.apkinfo.ValueParser.parseLong(rs.getValue("msg"), 0L);
									int unread = common.apkinfo.ValueParser.parseInt(rs.getValue("NewMsgsCount"),
											0);

									if (unread > 0) {
										sb.append(String.format(
												"type='Points';id='Dot%d';layout='RIGHT_TOP:IconRc%d';sizes='1,0,0';colors='0xF0F00000,0xA0101010';Points='0,0';Lengths='Normal:60';[!entity!]",
												i, i));

										sb.append(String.format(
												"type='Text';layout='CENTER_MIDDLE:Dot%d';sizes='SMALL,0,0';colors='0xF0F0F0F0,0x50101010';text='%d';[!entity!]",
												i, unread));
									}

									if (msgID != 0) {
										// Previews are read from per-user message files named
										// msg_<id>.dat in the temp directory.
										String filePath = String.format("%s/msg_%d.dat", tempDir, msgID);
										RecordStore msg = new RecordStore(filePath, packageName);
										if (msg.load()) {
											String msgText = ChatHelper.buildMessageText(msg);
											if (msgText != null && msgText.length() > 0) {
												msgText = msgText.replace('\'', '`');

												sb.append(String.format(
														"type='Message';layout='BELOW_LEFT:title%d';width='PERCENT:rc%d,80';height='UNIT,1.5';Sizes='0,0,MEDIUM:80';Lengths='0,0,0';Colors='0,0,0xA0101010,00';shadow='0,0,0';textmargin='Min:50,Min:50,Min:50,Min:30,0,Min:300';text='%s';[!entity!]",
														i, i, msgText));
											}
										}
									}
								}
							}

							sender.send("Form.SetViewValue", 0, 0,
									new common.apkinfo.NamedValue(
											String.format("%s::#action#view.initialize", viewName),
											sb.toString()),
									0, param);

							// The header shows the chat count; for example, 3 chats gives
							// "我的聊天(3)".
							sender.send("Form.SetViewValue", 0, 0,
									new common.apkinfo.NamedValue(String.format("%s::TitleView::Title::TitleText",
											"form_chat"),
											String.format("我的聊天(%d)", count)),
									0, param);
						}
					}
				}

				Log.w(getClass().getSimpleName(), String.format("chatsCount = %d", count));

				// With no chats the list refreshes itself again: after 1 second if the file query
				// answered, or after 3 seconds if it did not.
				if (count == 0) {
					if (AppClient.mainActivity != null) {
						common.apkinfo.ActionItem aci = new common.apkinfo.ActionItem(null,
								"Msg.RefreshChatsList", "form_chat::ContentView", null);

						AppClient.mainActivity.postAction(30, aci, hasFile ? 1000 : 3000);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		jss.type = common.apkinfo.ErrorCode.OK;
		return jss;
	}
}

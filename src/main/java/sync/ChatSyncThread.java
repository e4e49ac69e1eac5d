/*
 * Each pass refreshes the contacts map, then loops over rounds. A round copies user, session,
 * folder and key under lock, asks for changed or all chat ids, and for each id chains GetChat,
 * GetNotifyInfo and GetMsgs, where each later step depends on the earlier reply. Data carried
 * between passes lives in SyncState and lastSyncTime. A null validChatIds or a 15-minute gap
 * forces the full list. Rounds repeat every 1.5 s for up to 60 s from the start of the pass while
 * replies keep listing changed chats.
 */
package sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import cc.jni.JNIMain;

import common.apkinfo.ApiResponse;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;
import common.ui.Emoji;
import common.util2.AndroidUtils;

import icar.app.ECM.HCXY.CCActivity;
import icar.app.ECM.HCXY.R;
import icar.app.ECM.HCXY.SyncService;

/**
 * Background poller that keeps chat files under baseDir in step with the server. Per pass it
 * fetches the user's contacts with their positions and the changed chat ids, then for each chat
 * pulls content, notify info and new message bodies, and stores them as chat_<id>.dat and
 * msg_<id>.dat.
 */
public class ChatSyncThread extends PollingThread {
	/**
	 * 会话状态
	 */	
	public SyncState state = new SyncState(this);
	/**
	 * Starts at zero and is not touched by resetState, so the first pass after construction is a
	 * full sync. Later passes force one whenever more than 900000 ms (15 minutes) have passed.
	 */
	protected long lastSyncTime = 0;	//上一次全量同步时间	
	public ChatSyncThread(Context context) {
		super(context);
	}
	/**
	 * 重置会话状态
	 */
	public void resetState() {
		// Clearing validChatIds makes the next doSync ask for the full chat list, since a null
		// list forces syncall.
		state.reset();
	}
	/**
	 * Compares canonical paths, so '..' parts are resolved first. The separator is appended so
	 * that /d/u/ab does not count as inside /d/u/a. An IOException counts as outside, and the
	 * caller then skips the file.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 获取联系人及位置: the reply's fields are the settings ContactsIds, UserLocation:<id> and
	 * CarLocation:<id> that the service's getSetting gives.
	 */
	protected void syncContacts(int net) throws Exception {
		long s;
		synchronized(lock) {
			s = sessionId;
		}
		// With no session the contacts map keeps its old content.
		if (s == 0) {
			return;
		}
		String cmd = String.format("Target=\"postback::MMU::User.GetUserContactsIds\";SessionId64=\"%d\";DataFormat=\"StringTable\";Version=\"%d\";%c",
				s, protocolVersion, '\1');
		byte[] ret_ = JNIMain.RequestAlone(net, cmd.getBytes("GB2312"), '\1');
		if (ret_ == null || ret_.length == 0) {
			return;
		}
		ApiResponse resp = new ApiResponse(ret_, "GB2312");
		// A failed request or malformed reply also leaves the previous contacts in place; only a
		// well-formed table replaces them.
		if (!resp.isParsed() || resp.status != ErrorCode.OK || resp.strings == null ||
			resp.fieldNames == null || resp.strings.size() != resp.fieldNames.length) {
			return;
		}
		// Clearing and refilling in one lock hold means a reader holding lock never sees a
		// half-built map; each field name becomes a key.
		synchronized(lock) {
			state.contacts.clear();
			for (int i = 0; i < resp.fieldNames.length; i++) {
				state.contacts.put(resp.fieldNames[i], resp.strings.get(i));
			}
		}
	}
	/**
	 * Any failed request for the id list ends the pass, and an exception anywhere ends it too,
	 * leaving the run loop to wait and call again. lastTime is not used here.
	 */
	@Override
	protected void doSync(int net, long lastTime) {
		try {
			syncContacts(net);
		    
			long waittime = 0;
			long exwaitms = 0;
			long tstart = System.currentTimeMillis();
			
			// net does not change inside the loop, so it only guards against a zero handle; the
			// real exits are the breaks below.
			while(net != 0) {
				String share = null;
				long u, s;
				String ad;
				String ck;

				// Snapshot the shared fields once per round so setters called meanwhile do not
				// change values mid-round.
				synchronized(lock) {
					share = state.validChatIds;
					u = userId;
					s = sessionId;
					ad = baseDir;
					ck = cryptKey;
				}

				// Without a user, a session or a folder there is nothing to sync, so the pass
				// ends.
				if (u == 0 || s == 0 || ad == null || ad.length() == 0) {
					break;
				}
				// The chat files go to the user's folder, which nothing may have made yet after a login.
				new File(ad).mkdirs();
                                
				long dt = System.currentTimeMillis() - lastSyncTime;
                // Example: lastSyncTime 0 gives a huge dt and a full sync. A pass 10 minutes after
                // the last full sync, with a known validChatIds, asks only for changes.
                boolean syncall = dt > 900000 || share == null;
                if (syncall) {
                	lastSyncTime = System.currentTimeMillis();
                    Log.w(this.getClass().getSimpleName(), String.format("sync all charts: dt=%ds, validChatsIds=%s",(dt/1000), share));
                }
				
                // 获取用户消息状态记录id表
				String cmd = String.format("Target=\"postback::MMU::Chat.GetChangedChatsIds\";DataFormat=\"StringTable\";FieldNames=\"AllChats\";SessionId64=\"%d\";Version=\"%d\";%c%d%c", 
						s, protocolVersion, '\1', syncall ? 1 : 0, '\1');
				
				// The one parameter, 1 for a full sync and 0 otherwise, fills the AllChats field.
				byte[] ret_ = JNIMain.RequestAlone(net, cmd.getBytes("GB2312"), '\1');
				if (ret_ == null || ret_.length == 0) {
					break;
				}

				ApiResponse resp = new ApiResponse(ret_, "GB2312");
				if (!resp.isParsed() || resp.status != ErrorCode.OK || resp.strings == null ||
					resp.fieldNames == null || resp.strings.size() != resp.fieldNames.length) {
					break;				
				}
				
				String[] ids = null;
				String oldids = null;
				synchronized(lock) {
					// oldids starts as the stored list and is replaced only by a non-empty chats
					// field, so an empty reply keeps the last known ids.
					oldids = state.lastChatsIds;
				}
				for (int i = 0; i < resp.fieldNames.length; i++) {
					String name = resp.fieldNames[i];
					String val = resp.strings.get(i);
					// 有新消息的会话id表
					if (name.equalsIgnoreCase("chats") && ids == null) {
						if (val != null && val.length() > 0) {
							oldids = val;
						}
						ids = TextUtils.splitByString(val, ",");
						if (ids != null && ids.length > 0) {
							// A non-empty change list keeps the loop polling for up to 60 s.
							// waittime is not reset, so once set it lasts for the whole pass.
							waittime = 60000;
						}
					}
					else if (name.equalsIgnoreCase("AllChats")) {
						// 用户消息状态记录id表
						synchronized(lock) {
							// Stored at once, and again at the end of the round together with any
							// ids appended below.
							state.validChatIds = val;
						}
						ids = TextUtils.splitByString(val, ",");
						Log.w(this.getClass().getSimpleName(), String.format("AllChats: count=%d", (ids != null ? ids.length : 0)));
						share = val;
					}
					else if (name.equalsIgnoreCase("ExWaitMS")) {
						long tmp = ValueParser.parseLong(val, 0);
						// Capped at 300000 ms (five minutes), so a large server value cannot stall
						// the thread longer.
						if (tmp > 300000) {
							tmp = 300000;
						}
						// 下一轮同步前的强制休眠时间, 单位为ms, 为0时不休眠
						exwaitms = tmp;
					}
				}
				if (ids != null && ids.length > 0) {
					for (String id : ids) {
						String ad_ = String.format("%s/chat_%s.dat", ad, id);				
						// Ids whose file would resolve outside the user's folder, such as one
						// holding '../', are skipped.
						if (!isInsideDir(ad, ad_)) {
							continue;
						}
						// Each handled id is added to the known list; the first id starts the list
						// when none is known.
						if (share != null) {
							if (!share.contains(id)) {
								share += String.format(",%s", id);
							}
						}
						else {
							share = id;							
						}

						RecordStore chat = new RecordStore(ad_, ck);

						NamedValue[] items = null;
						int flow = 0;
						int q = 0;
						
						// MsgFlow: 本地数据库中最新一条信息的流水号, 不存在记录时为0
						if (chat.load()) {
							flow = ValueParser.parseInt(chat.getValue("MsgFlow"), 0);
							q = ValueParser.parseInt(chat.getValue("NewMsgsCount"), 0);							
						}
						
						// 获取会话内容
						cmd = String.format("Target=\"postback::MMU::Chat.GetChat\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"ChatId,MsgFlowNum\";Version=\"%d\";%c%s%c%d%c", 
							s, protocolVersion, '\1', id, '\1', flow, '\1');
						
						// A null or empty reply breaks out of the id loop and skips the remaining
						// chats this round. A malformed reply just moves on to the next chat.
						ret_ = JNIMain.RequestAlone(net, cmd.getBytes("GB2312"), '\1');
						if (ret_ == null) {
							break;
						}
						if (ret_.length == 0) {
							break;
						}

						resp = new ApiResponse(ret_, "GB2312");
						if (!resp.isParsed() || resp.status != ErrorCode.OK || resp.strings == null ||
							resp.fieldNames == null || resp.strings.size() != resp.fieldNames.length) {
							continue;				
						}
						
						for (int i = 0; i < resp.fieldNames.length; i++) {
							String name = resp.fieldNames[i];
							String val = resp.strings.get(i);
							// 会话内容正文
							if (name.equalsIgnoreCase("Chat")) {
								// The last Chat field wins. If none came, items stays null and the
								// chat file is not saved this round.
								items = TextUtils.parseItems(val);
							}
						}

						if (items == null) {
							Log.w(this.getClass().getSimpleName(), String.format("get chat %s return null", id));	
						}
						else {
							// Server fields are merged over the stored ones before later steps set
							// NewMsgsCount, sending and MsgFlow.
							chat.putAll(items);
						
							// 获取通知消息
							// Notify: 新消息提示.
							cmd = String.format("Target=\"postback::MMU::Chat.GetNotifyInfo\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"ChatsIds,ClearNotify\";Version=\"%d\";%c%s%c%s%c", 
									s, protocolVersion, '\1', String.format("%s:%d", id, flow), '\1', "true", '\1');
	
							// The parameter pairs the chat id with the flow sent to GetChat; for
							// example, chat 42 with stored flow 17 gives "42:17".
							ret_ = JNIMain.RequestAlone(net, cmd.getBytes("GB2312"), '\1');
							if (ret_ == null) {
								break;
							}
							if (ret_.length == 0) {
								break;
							}
	
							resp = new ApiResponse(ret_, "GB2312");
							if (!resp.isParsed() || resp.status != ErrorCode.OK || resp.strings == null ||
								resp.fieldNames == null || resp.strings.size() != resp.fieldNames.length) {
								continue;				
							}
							
							int total = 0;
							String text = null;
							String msgids = null;
	
							for (int i = 0; i < resp.fieldNames.length; i++) {
								String name = resp.fieldNames[i];
								String val = resp.strings.get(i);
								// 获取到的新消息条数
								if (name.equalsIgnoreCase("NewMsgCount")) {
									total = ValueParser.parseInt(val, 0);
								}
								// 消息的摘要
								else if (name.equalsIgnoreCase("Notify")) {
									if (val != null) {					
										val = Emoji.replaceEmojiTags(val);
									}
									text = val;
								}
								// 需要获取的新消息体ID
								else if (name.equalsIgnoreCase("MsgsIds")) {
									if (val != null && val.length() > 0) {
										// A non-empty id list is kept in shared state; an empty
										// one leaves the previous value.
										state.msgsIds = val;
									}
									msgids = val;
								}
							}

							// 获取最新的消息体
							if (total != 0 && msgids != null) {
							  
								// Messages are fetched only when the server reports a count and
								// gives ids; otherwise NewMsgsCount stays as stored.
								cmd = String.format("Target=\"postback::MMU::Chat.GetMsgs\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"MsgsIds\";Version=\"%d\";%c%s%c", 
										s, protocolVersion, '\1', msgids, '\1');
								
								ret_ = JNIMain.RequestAlone(net, cmd.getBytes("GB2312"), '\1');

								// Any failure here leaves msgs null, which skips the message files
								// but still saves the chat below.
								String msgs = null;
								if (ret_ != null && ret_.length > 0) {
									resp = new ApiResponse(ret_, "GB2312");
									if (resp.isParsed() && resp.status == ErrorCode.OK && resp.strings != null &&
										resp.fieldNames != null && resp.strings.size() == resp.fieldNames.length) {
										for (int i = 0; i < resp.fieldNames.length; i++) {
											String name = resp.fieldNames[i];
											String val = resp.strings.get(i);
											if (name.equalsIgnoreCase("Msgs")) {
												msgs = val;
												break;
											}
										}
									}
								}
								// 消息体的具体内容, 同一个会话中的多个消息回复, 会在本字段中用分隔符进行分离
								if (msgs != null) {
									String[] msgok = TextUtils.splitByString(msgs, "[!record!]");
									if (msgok != null) {
										// 未读消息计数
										int qnew = 0;
										
										for (String msgval : msgok) {
											items = TextUtils.parseItems(msgval);
											if (items != null) {
												// Built on the current ad_ only to hold the parsed
												// fields; its own file path is set before saving.
												RecordStore msg = new RecordStore(ad_, ck);
												msg.putAll(items);
												
												int flow_ = ValueParser.parseInt(msg.getValue("flow"), 0);
												// flow ends as the highest flow among the received
												// messages and is saved as MsgFlow, so the next
												// GetChat passes it.
												if (flow_ > flow) {
													flow = flow_;
												}
												
												int flags = ValueParser.parseInt(msg.getValue("flags"), 0);
												
												final int MSG_READ = 0x02;
												// Example: flags 3 has bit 0x02 set, so the message
												// counts as read; flags 1 does not.
												boolean isread = (flags & MSG_READ) != 0;
												// Other members' unread messages raise both qnew,
												// the count for this batch shown in the title, and
												// q, the running NewMsgsCount stored on the chat.
												if (!isread && ValueParser.parseLong(msg.getValue("sender"), 0) != u) {
													qnew++;
													q++;
												}
												// The file name comes from the message's id field
												// and is checked against the folder like the chat
												// file. A message that fails the check is not saved.
												ad_ = String.format("%s/msg_%s.dat", ad, msg.getValue("id"));												
												if (isInsideDir(ad, ad_)) {
													msg.setFilePath(ad_);
													msg.save();
												}
											}
										}

										// 新消息的通知处理
										if (qnew > 0) {
											String title = String.format("%d条新消息", qnew);
											boolean canPrompt = true;
											// 如果当前处于前端页面, 则不显示状态栏消息
											ComponentName topact = AndroidUtils.getTopActivity(context);
											if (topact != null) {
												if (topact.getPackageName().equals(context.getPackageName())) {
													canPrompt = false;
												}
											}
											if (canPrompt) {
												// 显示系统状态栏图标
												Notification n = new Notification(R.raw.icon_logo, text, System.currentTimeMillis());
												n.defaults |= Notification.DEFAULT_VIBRATE;
												Intent intent = new Intent(context, CCActivity.class);
												intent.setAction(Intent.ACTION_MAIN);
												PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);			
												n.setLatestEventInfo(context, title, text, pi);
												NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
												mgr.notify(SyncService.packageHash, n);

												// 打开首页, 列出新消息的会话列表
												FileCache.writeCached("efile://enter_action", "[!action!][!action!]Form.Popup[!action!]form_chat[!action!][!action!][!action!]", true, null, true);													
											}											
										}
									}
								}							

								// q is the stored count plus this batch's unread messages from
								// others; for example, 2 stored and 3 new gives 5.
								chat.put("NewMsgsCount", String.valueOf(q));
							}

							// Ids in sending that now appear in msgs are dropped; for example,
							// sending "7,8" with 7 in msgs becomes "8". The field is rewritten
							// only when sending parses to non-null.
							String ns = chat.getValue("sending");
		                    String msgs = chat.getValue("msgs");
		                    String[] sending = TextUtils.splitByString(ns, ",");
		                    if (sending != null) {
		                    	for(int i = 0; i < sending.length; i++) {
			                    	String id_ = sending[i];
			                    	if (msgs != null && msgs.contains(id_)) {
			                    		sending[i] = null;
			                    	}		                    		
		                    	}
		                    	ns = "";
		                    	for(int i = 0; i < sending.length; i++) {
		                    		String id_ = sending[i];
		                    		if (id_ == null) {
		                    			continue;
		                    		}
		                    		if (ns.length() > 0) {
		                    			ns += ",";
		                    		}
			                    	ns += id_;
		                    	}
		                    	chat.put("sending", ns);
		                    }		                    


		                    // Saved even when no messages came, in which case MsgFlow keeps the
		                    // value passed to GetChat.
		                    chat.put("MsgFlow", String.valueOf(flow));
							chat.save();

	                    	// The chat list refresh is broadcast whenever the notify step reported
	                    	// new messages, whether or not a notification was shown.
	                    	if(total > 0) {	                    		
		                    	Intent intent = new Intent(); 
		                    	intent.putExtra("target", context.getPackageName());
		                    	intent.putExtra("action", "[!action!][!action!]Msg.RefreshChatsList[!action!]form_chat::ContentView[!action!][!action!][!action!]");
		                    	intent.setAction("broadcast.do.action"); 
		                    	context.sendBroadcast(intent);	                    		
	                    	}
						}
					}
				}

				// Writing back share and oldids lets later rounds and passes avoid a forced full
				// sync and keep the last change list.
				synchronized(lock) {
					state.validChatIds = share;
					state.lastChatsIds = oldids;
				}

				// The server-requested pause runs before the exit checks, so it applies even to
				// the last round of a pass.
				if(exwaitms > 0) {
					Thread.sleep(exwaitms);
					exwaitms = 0;
				}
				
				// With no changed chats this round or earlier in the pass, one round is enough.
				if (waittime <= 0) {
					break;
				}
				
				boolean stop = false;
				synchronized(lock) {
					stop = stopRequested;
				}
				if (stop) {
					break;
				}

				// tstart is taken at the start of the pass, so the 60 s limit includes time spent
				// on requests and pauses.
				if (System.currentTimeMillis() - tstart >= waittime) {
					break;
				}
				
				Thread.sleep(1500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}

/*
 * Builds layout strings and display text for chat screens, and holds the named handlers those
 * screens use. buildIconGroupLayout turns a comma-separated member key list into a group avatar,
 * with a frame plus a grid of up to nine cells, each filled with a cached thumbnail or a default
 * icon. hasThumbnail decides which one is used, and each key without a thumbnail is queued on
 * AppClient.messageWorker. buildMessageText turns a stored message record into display markup:
 * emoji text becomes icon styles, and media attachments become a type icon. The two factory
 * methods hand this instance to a ContactListLoader or an SmsSender.
 */
package cc.sync;

import common.apkinfo.NamedHandler;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;
import common.ui.Emoji;
import common.ui.TextSize;
import common.ui.UiStyle;

import java.io.File;

public class ChatHelper {
	/**
	 * Each handler pairs a dotted message name with an action object; all are built once, when the
	 * class loads.
	 */
	public static NamedHandler sendShareSM = new NamedHandler("App.SendShareSM", new CloseChatAction());
	public static NamedHandler selectContactsInit = new NamedHandler("App.SelectContactsInit", new StartChatLoadAction());
	
	public static NamedHandler setFormTitle = new NamedHandler("Chat.SetFormTitle", new UpdateChatTitleAction());
	
	public static NamedHandler removingUsers = new NamedHandler("ChatSetting.SetRemovingUsers", new ChatUsersViewAction());
	public static NamedHandler setUsers = new NamedHandler("ChatSetting.SetUsers", new ChatMembersViewAction());
	
	public static Object lock = new Object();
	protected static boolean enabled = true;
	
	public static NamedHandler refreshChatsList = new NamedHandler("Msg.RefreshChatsList", new ChatListViewAction());
	public static NamedHandler copyText = new NamedHandler("Msg.CopyText", new CopyMessageAction());
	public static NamedHandler reSent = new NamedHandler("Msg.ReSent", new FailedSendReporter());
	public static NamedHandler deleteUnSent = new NamedHandler("Msg.DeleteUnSent", new PendingSendResender());
	
	/**
	 * Every element is appended as a semicolon-separated property list ending in "[!entity!]", and
	 * ids carry the layer number so several avatars can share one screen. Null keys give "". If an
	 * exception is thrown, its stack trace is printed and the layout built so far is returned. For
	 * example, with size 100 the outer frame is 98.0 and the inner frame 92.0.
	 */
	public static String buildIconGroupLayout(int layer, long owner, long fakeKey, String keys, String parent, float size) {
		if( keys==null ) return ""; 
		
		StringBuilder layout = new StringBuilder(16 * 1024);
		try {
			// The outer rect "IconGroupRcS<layer>" is centred on the caller's parent element, and
			// the inner rect "IconGroupRc<layer>" is centred inside it. Every member cell and
			// picture below is positioned relative to these two.
			layout.append(String.format("type='Rect';id='IconGroupRcS%d';layout='CENTER_MIDDLE:%s';width='UNIT,%.1f';height='UNIT,%.1f';Colors='0xE0E0E0E0,0x90000000';sizes='1,4';[!entity!]", 
					layer, parent, size * 0.98, size * 0.98));
			layout.append(String.format("type='Rect';id='IconGroupRc%d';layout='CENTER_MIDDLE:IconGroupRcS%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
					layer, layer, size * 0.92, size * 0.92));
		
			// The fake key is prepended, so it always sits at index 0 and counts as a member. Keys
			// "7,8" with fakeKey 5 become "5,7,8", which gives count 3.
			keys = String.format("%d,", fakeKey) + keys;
		
			String[] groupKeys = TextUtils.splitByString(keys, ",");
			if( groupKeys==null || groupKeys.length==0 ) {
				layout.append(String.format("type='Picture';id='Icon';layout='CENTER_MIDDLE:IconGroupRc%d';width='PERCENT:IconGroupRc%d,60';height='PERCENT:IconGroupRc%d,60';picture='res:icon_user_icon,BOX,0xA0,0,,,0,0';[!entity!]", 
						layer, layer, layer));
			}
			else {
				// Only the first nine keys are drawn; any further members are dropped from the
				// avatar.
				int count = groupKeys.length>9?9:groupKeys.length;
				// With only the fake key, nothing beyond the two frame rects is emitted.
				if( count==1 ) {
					// a single key adds no member pictures
				}
				else if( count==2 ) {
					// For two keys, one full-size picture fills the inner frame, taken from the
					// first key that is not the owner. If the fake key equals the owner, the other
					// key is shown.
					for( int i=0; i<count; i++ ) {
						long key = ValueParser.parseLongValue(groupKeys[i]);
						if( owner==key ) continue;
						
						boolean exists = hasThumbnail(groupKeys[i]);
						layout.append(String.format("type='Picture';layout='CENTER_MIDDLE:IconGroupRc%d';width='PERCENT:IconGroupRc%d,95';height='PERCENT:IconGroupRc%d,95';picture='%s,BOX,0xF0,0,,,0,0,,';[!entity!]", 
								layer, layer, layer,
								exists ? String.format("%s.thumb", groupKeys[i]) : "res:icon_user_icon"));
						// The picture falls back to the default icon, and the key is queued so
						// that a thumbnail may appear on a later build.
						if( !exists ) AppClient.messageWorker.enqueue(ValueParser.parseLongValue(groupKeys[i]));
						// Only one picture is drawn in this case, even though the loop could visit
						// two keys.
						break;
					}
				}
				else if( count==3 ) {
					// Three cells form a triangle: one at the top centre and two side by side
					// below it. With size 100 each cell is 47.6 units.
					float iconSize = size/2.1f;
					
					layout.append(String.format("type='Rect';id='Icon%d_0';layout='CENTER_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_1';layout='LEFT_BOTTOM:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
				}
				else if( count==4 ) {
					// Four cells form a 2x2 grid; size 100 gives cells of 45.5 units.
					float iconSize = size/2.2f;
					
					layout.append(String.format("type='Rect';id='Icon%d_0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_2';layout='BELOW_LEFT:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
				}
				else if( count==5 ) {
					// The larger "L0" rect is an anchor only; the picture loop addresses
					// Icon<layer>_0 to Icon<layer>_4, so L0 never gets a picture. With size 100
					// the small cells are 29.9 and L0 is 47.6.
					float iconSize = size/3.34f;
					float iconSizeL = size/2.1f;
					
					layout.append(String.format("type='Rect';id='Icon%d_L0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSizeL, iconSizeL));
					layout.append(String.format("type='Rect';id='Icon%d_0';layout='RIGHT_BOTTOM:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_2';layout='BELOW_LEFT:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
				}
				else if( count==6 ) {
					// As with five cells, L0 only anchors the rows; cells 0 to 5 hang off its
					// lower-left corner and its bottom edge.
					float iconSize = size/3.34f;
					float iconSizeL = size/2.1f;
					
					layout.append(String.format("type='Rect';id='Icon%d_L0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSizeL, iconSizeL));
					layout.append(String.format("type='Rect';id='Icon%d_0';layout='LEFT_BOTTOM:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_3';layout='BELOW_LEFT:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_5';layout='TO_RIGHT_TOP:Icon%d_4';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
				}
				else if( count==7 ) {
					// Seven cells: one at the top centre, then two rows of three starting from the
					// left middle edge.
					float iconSize = size/3.34f;
					
					layout.append(String.format("type='Rect';id='Icon%d_0';layout='CENTER_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_1';layout='LEFT_MIDDLE:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_4';layout='BELOW_LEFT:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_5';layout='TO_RIGHT_TOP:Icon%d_4';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_6';layout='TO_RIGHT_TOP:Icon%d_5';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
				}
				else if( count==8 ) {
					// L0 here is 50.0 wide and 29.9 high for size 100; cells 0 and 1 sit against
					// its right side, and two rows of three follow from the left middle edge.
					float iconSize = size/3.34f;
					
					layout.append(String.format("type='Rect';id='Icon%d_L0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, size/2, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_0';layout='RIGHT_TOP:Icon%d_L0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_2';layout='LEFT_MIDDLE:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_3';layout='TO_RIGHT_TOP:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_5';layout='BELOW_LEFT:Icon%d_2';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_6';layout='TO_RIGHT_TOP:Icon%d_5';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_7';layout='TO_RIGHT_TOP:Icon%d_6';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
				}
				else if( count==9 ) {
					// Nine cells form a 3x3 grid. Each row starts BELOW_LEFT of the first cell in
					// the row above, and the other cells chain TO_RIGHT_TOP.
					float iconSize = size/3.34f;
					
					layout.append(String.format("type='Rect';id='Icon%d_0';layout='LEFT_TOP:IconGroupRc%d';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_1';layout='TO_RIGHT_TOP:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_2';layout='TO_RIGHT_TOP:Icon%d_1';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_3';layout='BELOW_LEFT:Icon%d_0';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_4';layout='TO_RIGHT_TOP:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_5';layout='TO_RIGHT_TOP:Icon%d_4';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_6';layout='BELOW_LEFT:Icon%d_3';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_7';layout='TO_RIGHT_TOP:Icon%d_6';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
					layout.append(String.format("type='Rect';id='Icon%d_8';layout='TO_RIGHT_TOP:Icon%d_7';width='UNIT,%.1f';height='UNIT,%.1f';[!entity!]", 
							layer, layer, iconSize, iconSize));
				}
			 
				// Every cell Icon<layer>_0 to Icon<layer>_<count-1> gets one picture, and the fake
				// key fills cell 0. Thumbnails are drawn with alpha 0xF0 and the default icon with
				// 0xA0. The two-key case above always uses 0xF0.
				if( count>2 ) {
					for( int i=0; i<count; i++ ) {
						boolean exists = hasThumbnail(groupKeys[i]);
						layout.append(String.format("type='Picture';layout='CENTER_MIDDLE:Icon%d_%d';width='PERCENT:Icon%d_%d,95';height='PERCENT:Icon%d_%d,95';picture='%s,BOX,%d,0,,,0,0,,,';[!entity!]", 
								layer, i, layer, i, layer, i,
								exists ? String.format("%s.thumb", groupKeys[i]) : "res:icon_user_icon", exists ? 0xF0 : 0xA0));
						if( !exists ) AppClient.messageWorker.enqueue(ValueParser.parseLongValue(groupKeys[i]));
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return layout.toString();
	}
	
	/**
	 * Returns null when flag value 2 is set. When flag value 1 is set it returns the raw text with
	 * no emoji processing. Otherwise, text with at least one character takes priority over any
	 * attachment. With no text, a nonzero content value plus non-null info gives an attachment
	 * summary. Anything else, or an exception, gives "".
	 */
	protected static String buildMessageText(RecordStore msg) {
		try {
			int msgFlags = ValueParser.parseInt(msg.getValue("flags"), 0);
			String sText = msg.getValue("text");
			if( (msgFlags & 2)!=0 ) {
				return null;
			}
			
			// The content value is read before the sent check, but it matters only in the
			// attachment branch; an unparsable value counts as 0.
			long tokenVoice = ValueParser.parseLong(msg.getValue("content"), 0);
			boolean sent = (msgFlags & 1)!=0;
			String info = msg.getValue("info");
			if( sent ) {
				return sText;
			}
			
			boolean hasText = sText!=null && sText.length()>0;
			boolean voice = tokenVoice!=0 && info!=null;
			
			if( hasText ) {
				String iText = "";
				// Pass one: for each emoji n, every occurrence of its tag, label and alias is
				// replaced by the placeholder "{!emoji n!}". Style markup is inserted only in the
				// second pass, so that later emojis' patterns are never searched inside markup
				// that has already been inserted.
				for( int n=0; n<Emoji.emojis.length; n++ ) {
					Emoji emoji = Emoji.emojis[n];
					int bMatched = 0;
					
					int matched;
					boolean bTag = false;
					matched = 0;
					// The length guards also keep the counting loops finite. indexOf with an empty
					// pattern returns its start index, so i would never move forward.
					if( emoji.tag.length()>0 ) {
						// Counts non-overlapping occurrences. Each match moves the search start
						// just past the match, and the loop ends when indexOf returns -1.
						for( int i=0; matched>=0; ) {
							matched = sText.indexOf(emoji.tag, i);
							if( matched>=0 ) {
								i = matched+emoji.tag.length();
								++bMatched;
								bTag = true;
							}
						}
					}
					boolean bLabel = false;
					matched = 0;
					if( emoji.label.length()>0 ) {
						for( int i=0; matched>=0; ) {
							matched = sText.indexOf(emoji.label, i);
							if( matched>=0 ) {
								i = matched+emoji.label.length();
								++bMatched;
								bLabel = true;
							}
						}
					}
					boolean bAlias = false;
					matched = 0;
					if( emoji.alias.length()>0 ) {
						for( int i=0; matched>=0; ) {
							matched = sText.indexOf(emoji.alias, i);
							if( matched>=0 ) {
								i = matched+emoji.alias.length();
								++bMatched;
								bAlias = true;
							}
						}
					}
					
					// Only the forms that were actually found are replaced, and String.replace
					// swaps every occurrence at once.
					if( bMatched>0 ) {
						String token = String.format("{!emoji %d!}", n);
						if( bTag && emoji.tag.length()>0 ) {
							sText = sText.replace(emoji.tag, token);
							iText = iText.replace(emoji.tag, "");
						}
						if( bLabel && emoji.label.length()>0 ) {
							sText = sText.replace(emoji.label, token);
							iText = iText.replace(emoji.label, "");
						}
						if( bAlias && emoji.alias.length()>0 ) {
							sText = sText.replace(emoji.alias, token);
							iText = iText.replace(emoji.alias, "");
						}
					}
				}
				
				// The icon width and height are the normal text size truncated to int, so 16.8
				// gives 16. Every emoji icon is therefore sized like normal text.
				float emojiSize = UiStyle.textSizeFor(TextSize.NORMAL);
				// Pass two turns each placeholder into an icon style built from that emoji's
				// resource name, with alpha 0xE0.
				for( int n=0; n<Emoji.emojis.length; n++ ) {
					Emoji emoji = Emoji.emojis[n];
					
					sText = sText.replace(String.format("{!emoji %d!}", n), 
							String.format("{!style icon:res:%s,0xE0,%d,%d; !}", emoji.resourceName, (int)emojiSize, (int)emojiSize));
				}
				
				return sText;
			}
			else if( voice ) {
				String type = null;
				int duration = 0;
				
				// Info is read as ";"-separated "key:value" pairs. Keys are matched
				// case-insensitively, and pairs with no colon or an empty key are skipped. A later
				// duplicate key overrides an earlier one.
				String[] params = TextUtils.splitByString(info, ";");
				if( params!=null ) {
					for( String parameter : params ) {
						int p = parameter.indexOf(':');
						String key = null;
						String value = null;
						if( p>0 ) {
							key = parameter.substring(0, p);
							value = parameter.substring(p+1);
							
							if( key.equalsIgnoreCase("type") ) {
								type = value;
							}
							else if( key.equalsIgnoreCase("time") ) {
								// The time value is parsed with a default of 0, so a missing or
								// bad value shows as 0.
								duration = ValueParser.parseInt(value, 0);
							}
						}
					}
				}
				
				// For example, "type:VOICE;time:12" gives the sound icon followed by 12". An
				// unknown or missing type gives "".
				if( type!=null ) {
					if( type.equalsIgnoreCase("VOICE") ) {
						return String.format("{!style icon:res:icon_sound; !} %d\"", duration);
					}
					else if( type.equalsIgnoreCase("PICTURE") ) {
						return String.format("{!style icon:res:icon_image; !}");
					}
					else if( type.equalsIgnoreCase("VIDEO") ) {
						return String.format("{!style icon:res:icon_video_128; !}");
					}
					else if( type.equalsIgnoreCase("TRACK") ) {
						return String.format("{!style icon:res:icon_track_map; !}");
					}
				}
				
				return "";
			}
			else {
				return "";
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Checks only that "<tempDir>/<id>.thumb" exists, not what it contains. The layout refers to
	 * the same file by the bare name "<id>.thumb".
	 */
	public static boolean hasThumbnail(String targetId) {
		String thumbFile = String.format("%s/%s.thumb", AppClient.tempDir, targetId);
		File thumb = new File(thumbFile);
		return thumb.exists();
	}
	
	/**
	 * The new loader receives this helper along with the JSON string passed in.
	 */
	public ContactListLoader createHandle(String inflaterJson) {
		return new ContactListLoader(this, inflaterJson);
	}

	/**
	 * The new sender receives this helper along with the chat JSON string passed in.
	 */
	public SmsSender createRecord(String chatJson) {
		return new SmsSender(this, chatJson);
	}

}

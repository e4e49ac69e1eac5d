/*
 * Holds the chat sync data that ChatSyncThread reads and updates between passes; reset clears
 * every field.
 */
package sync;

import java.util.HashMap;

public class SyncState {
	final ChatSyncThread owner;
	public int flowNum;			//消息流水号
	public String lastChatsIds;	//有新消息的会话id表
	public String msgsIds;		//最近消息内容记录id
	public String validChatIds;	//会话id表, 逗号分隔
	/**
	 * Filled from field names of the contacts reply.
	 */
	public final HashMap<String, String> contacts = new HashMap<String, String>();	//联系人及位置: ContactsIds, UserLocation:<id>, CarLocation:<id>
	
	public SyncState(ChatSyncThread owner) {
		this.owner = owner;
		flowNum = 0;
		lastChatsIds = null;
		msgsIds = null;
		validChatIds = null;
	}
	
	public void reset() {
		flowNum = 0;
		lastChatsIds = null;
		msgsIds = null;
		validChatIds = null;
		contacts.clear();
	}
}

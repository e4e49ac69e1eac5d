/*
 * Plain holder for one chat message as parsed by ChatMessageList.load. The constructor zeroes ids,
 * flow and content and nulls the text, type, sent time and view.
 */
package cc.sync;

import common.apkinfo.DateTime;
import common.ui.view.Page;

public class ChatMessage {
	final ChatMessageList owner;
	public long id;
	long content;
	public long sender;
	int flow;
	DateTime sent;
	public String type, text;
	public Page view;

	public ChatMessage(ChatMessageList owner) {
		this.owner = owner;
		this.id = 0L;
		this.sender = 0L;
		this.sent = null;
		this.flow = 0;
		this.content = 0L;
		this.type = null;
		this.text = null;
		this.view = null;
	}
}

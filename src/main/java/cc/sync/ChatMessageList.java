/*
 * A RecordStore whose extra data carries a list of chat messages, which each load parses into
 * ChatMessage objects.
 */
package cc.sync;

import common.apkinfo.DateTime;
import common.apkinfo.NamedValue;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.store.RecordStore;

import java.util.ArrayList;

public class ChatMessageList extends RecordStore {
	protected ArrayList messages = new ArrayList();
	
	@Override
	public boolean load() {
		try {
			// Cleared first so that reloading replaces the list instead of appending to it.
			messages.clear();
			super.load();
			if (loaded && extraData != null) {
				// The extra bytes are decoded as GBK and split on the "[!record!]" marker, one
				// record per message.
				String extra = new String(extraData, "GBK");
				String[] msgs = TextUtils.splitByString(extra, "[!record!]");
				if (msgs != null) {
					for (String item : msgs) {
						NamedValue[] params = TextUtils.parseItems(item);
						if (params != null) {
							ChatMessage msg = new ChatMessage(this);
							// Keys not listed are ignored, and missing ones keep the constructor
							// defaults. Numbers that fail to parse become 0.
							for (NamedValue param : params) {
								if (param.matchesKey("sender")) {
									msg.sender = ValueParser.parseLong(param.value, 0L);
								} else if (param.matchesKey("sent")) {
									msg.sent = DateTime.fromString(param.value);
								} else if (param.matchesKey("flow")) {
									msg.flow = ValueParser.parseInt(param.value, 0);
								} else if (param.matchesKey("id")) {
									msg.id = ValueParser.parseLong(param.value, 0L);
								} else if (param.matchesKey("content")) {
									msg.content = ValueParser.parseLong(param.value, 0L);
								} else if (param.matchesKey("type")) {
									msg.type = param.value.trim();
								} else if (param.matchesKey("text")) {
									msg.text = param.value;
								}
							}
							messages.add(msg);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception during decoding or parsing stops the loop. Messages read so far
			// remain, and loaded is still returned.
			ex.printStackTrace();
		}
		return loaded;
	}

	protected ChatMessageList() {
		super(null, null);
	}
}

/*
 * Shared static entries for the two chat actions, reused by every WebActionDispatcher table.
 */
package cc.sync;

public class ChatActions {
	public static ActionEntry chatFilesList = new ActionEntry("Chat.GetChatFilesList", new ChatFilesListAction());
	public static ActionEntry tempPath = new ActionEntry("Chat.GetTempPath", new ChatTempPathAction());
}

/*
 * A SyncWorker that re-reads one chat's record file on each pass. It builds a state string from
 * three values and posts a ChatChanged action to the message view when that string differs from
 * the one seen last. chatId, msgViewId and last are shared with the UI thread and are only touched
 * under the worker's lock.
 */
package cc.sync;

import common.store.RecordStore;

/**
 * Watches the open chat's chat_<id>.dat, which the sync service writes, and tells the message view
 * (notify.ChatChanged) when its MsgFlow, NewMsgsCount or sending list changes.
 */
public class ChatWatcher extends SyncWorker
{
    protected long chatId = 0L;
    protected String msgViewId = null;
    /**
     * The last state string seen, or "" after a switch of chat, which always differs from a real
     * state because a real state always holds two ';'.
     */
    protected String last = null;

    public ChatWatcher()
    {
        // Passes repeat at the interval set here.
        setInterval(1000);
    }

    /**
     * Another chat starts a new watch, whose first look tells the view too, so a change made before
     * it (a message sent at once) is not missed; the same chat again (a form shown again) keeps the
     * state last seen.
     */
    public void setChatId(long chatId)
    {
        synchronized (lock) {
            if (this.chatId != chatId)
                this.last = "";
            this.chatId = chatId;
        }
    }

    public void setMsgViewId(String msgViewId)
    {
        synchronized (lock) {
            this.msgViewId = msgViewId;
        }
    }

    protected boolean transfer(long uid, long sid, int ver)
    {
        long id;
        String view, chnl;
        synchronized (lock) {
            // The fields are copied under the lock, so the file read below runs without holding
            // it.
            id = chatId;
            view = msgViewId;
            chnl = channel;
        }
        // With no user, no chat, no view or no activity there is nothing to watch, and the pass
        // still counts as done.
        if (uid == 0L || id == 0L || view == null || AppClient.mainActivity == null) {
            return true;
        }
        RecordStore chat = new RecordStore(String.format("%s/chat_%d.dat", getDataDir(), id), chnl);
        if (!chat.load()) {
            return true;
        }
        // For example, MsgFlow "12", NewMsgsCount "3" and sending "5,6" give "12;3;5,6".
        String state = String.format("%s;%s;%s", chat.getValue("MsgFlow"), chat.getValue("NewMsgsCount"), chat.getValue("sending"));
        boolean changed;
        synchronized (lock) {
            // If setChatId switched chats during the read, this state belongs to the old chat, so
            // no notice is posted for it.
            changed = !state.equals(last) && id == chatId;
            last = state;
        }
        if (changed) {
            AppClient.mainActivity.postAction(8, String.format("%s::#action#notify.ChatChanged#%d", view, id), 0L);
        }
        return true;
    }
}

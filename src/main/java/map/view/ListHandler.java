/*
 * Clears a viewList's selection on message 1, and redraws the list. It clears unconditionally when
 * msg.obj is null, otherwise only when msg.obj equals the current selection. The change is made
 * under the list's lock.
 */
package map.view;

import android.os.Handler;
import android.os.Message;

import common.apkinfo.Record;

public class ListHandler extends Handler {
    final viewList list;
    
    public ListHandler(viewList list){
        this.list = list;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
        case 1:
            // Nothing is done when no item is selected, so the lock is taken only when there may
            // be something to clear.
            if (list.selected != null){
                synchronized(list.lock){
                    Record item = (Record)msg.obj;
                    if (item == null){
                        list.selected = null;
                        list.invalidate();
                    }
                    else if (list.selected.equals(item)){
                        list.selected = null;
                        list.invalidate();
                    }
                }
            }
            break;
        }
    }
}

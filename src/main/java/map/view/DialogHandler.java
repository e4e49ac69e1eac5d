/*
 * Delivers a list selection to an ActionDialog: message 100 stores msg.obj as the selected Record
 * and fires the dialog's callback, while other codes are ignored.
 */
package map.view;

import android.os.Handler;
import android.os.Message;

public class DialogHandler  extends Handler {
    final ActionDialog dialog;
    
    public DialogHandler(ActionDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
        case 100:
            this.dialog.selected = (common.apkinfo.Record)msg.obj;
            this.dialog.fireCallback();
            break;
        }
    }
}

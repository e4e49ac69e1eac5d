/*
 * Applies type-1 progress messages to the owning ProgressThread's dialog on this handler's thread
 * and ignores every other message type.
 */
package cc.sync;

import android.os.Handler;
import android.os.Message;

public class ProgressHandler extends Handler {

	final ProgressThread owner;
	
	protected ProgressHandler(ProgressThread owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
			case 1:
				{
					int dialogId = msg.arg1;
					int dlgprg = msg.arg2;
					String sname = (String)msg.obj;
					
					synchronized(this.owner.lock) {
						// A message whose arg1 differs from the attached dialog id is dropped;
						// arg2 of zero or less keeps the status text, and a null obj keeps the
						// detail.
						if (dialogId == this.owner.dialogId) {
							
							if (this.owner.dialog != null && this.owner.dialog.isShowing()) {
								if (dlgprg > 0) {
									String prg = String.format("\u5DF2\u5B8C\u6210 %d%%", dlgprg);
									this.owner.dialog.setStatus(prg);
								}
								if (sname != null) {
									this.owner.dialog.setDetail(sname);
								}
							}
						}
					}					
						
				}
			break;
			
			default:
			break;
		}
	}
}

/*
 * Drives the progress display for one task. attachDialog stores the dialog and its id and installs
 * ProgressHandler as the native notify handler. run posts code 19 with the dialog to the main
 * logic handler, and finishProgress ends that loop, posts code 20 and removes the native handler.
 * The dialog, its id and the cancelled flag are shared across threads and guarded by lock.
 */
package cc.sync;

class ProgressThread extends Thread {
	protected Object lock = new Object();
	protected cc.ui.ProgressMessageDialog dialog = null;
	protected int dialogId = 0;
	protected boolean cancelled = false;
	protected long intervalMs = 700;
	
	ProgressHandler handler = new ProgressHandler(this);
	
	final AppController owner;
	ProgressThread(AppController owner) { this.owner = owner; }
	
	public void finishProgress() {
		synchronized(this.lock) {
			this.cancelled = true;
			
			if (this.dialog != null) {
				AppClient.mainLogic.handler.enqueue(20, this.dialog, 0);
				cc.jni.NotifyCallback.SetHandler(null, 0);
			}			
		}		
	}
	
	public void attachDialog(cc.ui.ProgressMessageDialog dialog, int dialogId) {
		synchronized(this.lock) {
			this.dialog = dialog;
			this.dialogId = dialogId;
			
			if (this.dialog != null) {
				cc.jni.NotifyCallback.SetHandler(this.handler, 1);	
			}
				
		}
	}
	
	@Override
	public void run() {			
		boolean bstop = true;
		long t = System.currentTimeMillis();			
		while (true) {
			synchronized(this.lock) {
				bstop = this.cancelled;
			}
			
			if (bstop)
				break;
			
			long t1 = System.currentTimeMillis();
			// Posting begins only once intervalMs has passed since run started; the 100 ms sleep
			// lets cancellation be seen quickly.
			if (t1 - t > this.intervalMs) {
				synchronized(this.lock) {
					if (this.dialog!=null) {						
						AppClient.mainLogic.handler.enqueue(19, this.dialog, 0);	
					}						
				}	
				
			}
			
			try {
				Thread.sleep(100);
			}
			catch (Exception ex) {
			}
		}
	}

}

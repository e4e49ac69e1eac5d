/*
 * Keeps configuration files in sync on a background thread. It uses one native request handle,
 * which is created at start and released once the loop ends.
 */
package cc.sync;

import cc.jni.JNIMain;

public class RequestKeeper extends Thread {
	protected Object lock = new Object();
	protected boolean stopped = false;
	
	final AppController owner;
	
	protected RequestKeeper(AppController owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {		
		try {
			boolean bstop = false;
			int handle = Integer.valueOf(JNIMain.CreateRequestAlone(0));					
						
			while (!bstop) {
				synchronized (this.lock) {
					bstop = this.stopped;
				}
				
				if (bstop)
					break;			
				
				// A failed sync is retried after 5 seconds. A successful one waits 15 minutes in
				// 10-second slices, so setting stopped ends the thread within about 10 seconds.
				if (!SyncHelper.syncConfigFiles(handle)) {
					Thread.sleep(5000);
					continue;
				}
				
				long t1 = System.currentTimeMillis();
				while (System.currentTimeMillis() - t1 < 900000) { //15mins in msec
					synchronized (this.lock) {
						bstop = this.stopped;
					}
					
					if (bstop)
						break;
		
					Thread.sleep(10000);
				}				
			}
			
			if (handle != 0) {
				try {
					JNIMain.ReleaseRequestAlone(handle);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}				
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Runs online sync sessions back to back with an increasing sequence number until
 * SyncHelper.runOnlineSession returns false.
 */
package cc.sync;

public class PollingThread extends Thread {

	final AppController owner;
	protected PollingThread(AppController owner) {
		super();		
		this.owner = owner;
	}

	@Override
	public void run() {
		boolean more = true;
		int nseq = 0;
		
		while (more) {			
			more = SyncHelper.runOnlineSession(this.owner.context, this.owner.host, this.owner.downloader, nseq);
			nseq++;
		}		
	}		
}

package cc.sync;

class TaskThread extends Thread {
	protected Object lock = new Object();
	protected cc.ui.ProgressMessageDialog dialog = null;
	protected common.apkinfo.ActionItem task;
	protected ProgressThread progressThread;
	
	final AppController owner;
	public TaskThread(AppController owner, common.apkinfo.ActionItem action) {
		super();		
		this.owner = owner;
		this.progressThread = new ProgressThread(owner);
		this.setTask(action);
	}
	
	public void setDialog(cc.ui.ProgressMessageDialog dialog) {
		synchronized (this.lock) {
			this.dialog = dialog;
		}
	}
	

	public void setTask(common.apkinfo.ActionItem action) {
		this.task = action;
	}
	
	@Override
	public void run() {								
		synchronized(this.lock) {
			int did = -1;
			
			try {
				if (this.task != null) {
					String suf = this.task.parentId != null? this.task.parentId : "";
					String sentry = String.format("%s.%s", this.task.value, suf);
					did = common.util.CrcUtil.checksum(sentry.getBytes("GBK"));
				}
			}
			catch (Exception ex) {
			}
			this.progressThread.attachDialog(this.dialog, did );			
		}
		
		boolean bsilent = common.apkinfo.ValueParser.parseBoolean(this.task.getAttribute("silence"), false);
		
		long timer = common.apkinfo.ValueParser.parseLong(this.task.getAttribute("timer"), 0);
		if ( timer > 0 && timer < 20 )
			timer = 20;
				
		//过滤重复的任务项
		if (timer > 0) {
			synchronized (this.owner.mutex) {
				String val = String.format("%s.%s", this.task.tag, this.task.value);
				
				boolean bfound = false;
				for (int i=0; i<this.owner.pending.size(); i++) {
					if (this.owner.pending.get(i).matches(this.task.parentId, val)) {
						bfound = true;
						break;
					}					
				}				
				
				if (!bfound)
					this.owner.pending.add(new TaskKey(this.owner, this.task.parentId, val));
				else
					timer = 0;
			}
		}
		
		try {
			
			String will = this.task.parentId!=null? this.task.parentId : "";
			int pos = will.indexOf("::");
			boolean bbusy = true;
			if (pos>=0) {
				will = will.substring(0, pos);
				bbusy = true;
			}
			
			// keeps polling while the timer is set; runs the task only while the current page matches
			while (true) {
				if (bbusy) {
					if (!bsilent && this.progressThread.getState() == Thread.State.NEW)
						this.progressThread.start();
					
					common.apkinfo.Status done = this.owner.dispatcher.dispatch(task, 0, '\u0001', null, this.owner.listener, this.owner.host);
					// a request that the server refused shows the server's text (code 10: a message dialog)
					if (!bsilent && done != null && done.message != null && done.message.length() > 0)
						this.owner.host.enqueue(10, 0, 0, done.message, 0);
					
					if (!bsilent)
						this.progressThread.finishProgress();
				}
				
				if (timer <= 0 || will == null || will.length()==0)
					break;
				
				Thread.sleep(timer);
				
				String cur = AppClient.mainActivity.getCurrentFormName();				
				bbusy = (cur != null && cur.equalsIgnoreCase(will));
			}						
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

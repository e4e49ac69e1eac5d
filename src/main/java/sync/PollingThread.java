/*
 * Runs a loop that creates one native request handle, calls the subclass's doSync with it and the
 * time of the last successful pass, then waits waitMillis. The wait ends early on requestStop or
 * on a pending wake. Setters and the loop share fields through lock. After a stop the handle is
 * released and the thread ends.
 */
package sync;

import android.content.Context;
import android.util.Log;

import cc.jni.JNIMain;

/**
 * 轮询线程
 */
public abstract class PollingThread extends Thread {
	/**
	 * Static, so one value is shared by every polling thread and sent with each request.
	 */
	public static int protocolVersion = 0;
	
	public Object lock = new Object();
	protected Context context = null;
	protected long waitMillis = 5000;	// 等待时间, 单位为毫秒
	protected boolean stopRequested = false; // 是否需要退出
	/**
	 * Each wake cuts one wait short and is then counted down by one.
	 */
	protected int pendingWakes = 0;		// 待唤醒事件数量, 为大于0时唤醒等待线程处理
	
	protected long userId = 0;
	protected long sessionId = 0;
	protected String baseDir = "";
	protected String cryptKey = "";
	
	public PollingThread(Context context) {
		this.context = context;		
	}

	public void setPendingWakes(int value) {
		synchronized(lock) {
			pendingWakes = value;
		}		
	}
	
	/**
	 * 执行进一步数据同步
	 * 具体的情况由子类决定
	 */
	protected abstract void doSync(int net, long lastTime);
	
	public void setWaitMillis(long millis) {
		synchronized(lock) {
			waitMillis = millis;
		}
	}

	public void setBaseDir(String value) {
		synchronized(lock) {
			baseDir = value;
		}
	}
	
	public void requestStop() {
		synchronized(lock) {
			stopRequested = true;
		}
	}

	public void setUserId(long id) {
		synchronized(lock) {
			userId = id;
		}
	}

	public void setCryptKey(String key) {
		synchronized(lock) {
			cryptKey = key;
		}
	}

	public void setSessionId(long session) {
		synchronized(lock) {
			sessionId = session;
		}
	}

    @Override
    public void run() 
	{
    	Log.w(this.getClass().getSimpleName(), "entered");	    	
		int net = 0;
		long llt = System.currentTimeMillis();		
	    while(true) {
			try {
				if (net == 0) {
					// On failure, retries every 10 s without calling doSync.
					net = JNIMain.CreateRequestAlone(0);
					if (net == 0) {
						Log.w(this.getClass().getSimpleName(), "net created error");	
						Thread.sleep(10000);
						continue;
					}
				}

				try {
					doSync(net, llt);
					// Set only after doSync returns normally, so the next call gets the end of the
					// last successful pass.
					llt = System.currentTimeMillis();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// 开始等待
				long waitms = 5000;
				synchronized(lock) {
					waitms = waitMillis;
				}
				long tstart = System.currentTimeMillis();
				boolean stop = false;
				// Checks the control fields in steps of 1 + waitms/10; for example, 5000 ms gives
				// 501 ms steps, about ten checks.
				while (System.currentTimeMillis() - tstart < waitms) {
					int count = 0;
					synchronized(lock) {
						stop = stopRequested;
						count = pendingWakes;
						if (pendingWakes > 0) {
							pendingWakes--;
							// 强制休眠
							Thread.sleep(200);
						}
					}
					if (stop || count > 0) {
						break;
					}

					// 为检查控制变量而休眠一小段
					Thread.sleep(1 + waitms / 10);
				}

				// Stop is noticed only during the wait, so a running doSync is allowed to finish
				// first.
				if (stop) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

		// 根据需求对资源进行释放操作
		try {
			// Released only here, after the loop has stopped; each handle is created once and
			// reused for every pass.
			if (net != 0) {
				JNIMain.ReleaseRequestAlone(net);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.w(this.getClass().getSimpleName(), "exited");	
    }    
}

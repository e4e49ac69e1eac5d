/*
 * Abstract base for worker threads. run() clears the stop flag, reads the session id from
 * CarPlayModule.session, runs the subclass's doWork(), and then sets the stop flag again. Because
 * of that last step, isStopRequested() also reports a thread that has finished. stopRequested,
 * intervalMs and the sessionId update are guarded by the per-instance stateLock. The pause flag is
 * static and guarded by pauseLock, so one flag is shared by every instance. sendRequest is a
 * static helper that sends a named request and turns the reply into a DataResult.
 */
package app.car;

import android.util.Log;

import common.apkinfo.ApiResponse;
import common.apkinfo.DataResult;
import common.apkinfo.ErrorCode;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.ValueParser;

public abstract class PollingThread extends Thread {
	/**
	 * Static, so setPaused on any instance's class affects all threads; read and written only
	 * inside pauseLock.
	 */
	private static boolean paused = false;
	private static Object pauseLock = new Object();

    public Object stateLock = new Object();
	public boolean stopRequested = false;
	/**
	 * Default 5000 ms; only written here via setIntervalMs, so the code that reads it lives in
	 * subclasses.
	 */
	public long intervalMs = 5000;
	public RequestSender connection = null;
	// 参数
	protected Object target = null;
	protected String requestName = "";
	protected String requestGroup = "";
	protected String requestKey = "";
    /**
     * Stays 0 until run() finds a session; 0 is also passed as the fallback when the session value
     * does not parse.
     */
    public long sessionId = 0;
    public int flags = 0;
 
    /**
     * requestKey is left as the empty string and sessionId as 0; run() fills sessionId later.
     */
    public PollingThread(RequestSender req, Object obj, 
    	String name, String group, int options) {
    	requestName = name;
        connection = req;
        target = obj;
        requestGroup = group;
        flags = options;
    }

    /**
     * Returns null when req is null or anything throws, including an unsupported gb2312 charset.
     * If send returns no result or no response, the result is a fresh DataResult with nothing set.
     * Otherwise exactly one outcome is recorded: a null buffer gives a network error message, an
     * empty buffer sets loaded, an unparsed reply gives an invalid data message, a non-OK status
     * gives the server's error text, and an OK reply sets valid.
     */
    public static DataResult sendRequest(RequestSender req, 
    	int flags, String name, char sessionId) {
    	DataResult res = null;
    	try {
	    	if (req != null) {
		    	res = new DataResult();
				Result xResult = req.send("RequestS", flags, sessionId, 
					name.getBytes("gb2312"), 0, null);

		        if (xResult != null && xResult.response != null) {
		        	// Only the first element of the response is inspected.
		        	byte[] buffer = (byte[]) xResult.response.getAt(0);
					// 失败
			        if (buffer == null) {
			      	  res.message = "网络错误";
			        } else if (buffer.length == 0) {
			        	res.message = "";
			        	res.loaded = true;
			        } 
			        else {
			        	res.response = new ApiResponse(buffer, "gb2312");
			        	if (!res.response.isParsed()) {
				      	  res.message = "无效的数据";
			        	}
		        		else if (res.response.status != ErrorCode.OK) {
		        			// The server's errorString wins when it is non-empty; otherwise the
		        			// status is formatted, e.g. status X gives "Error = X".
		        			res.message = (res.response.errorString != null && res.response.errorString.length() > 0)
		        				? res.response.errorString : String.format("Error = %s", res.response.status);
		        		} 
		        		// 成功
		        		else {
				        	res.valid = true;
		        		}
			        }
		        }
	    	}
    	} catch (Exception e) {
            e.printStackTrace();
        }
        
		return res;
    }
    
	public static void setPaused(boolean flag) {
		synchronized (pauseLock) {
			paused = flag;
		}
	}
    
	public static boolean isPaused() {
		synchronized (pauseLock) {
			return paused;
		}
	}

    public void setIntervalMs(long ms) {
    	synchronized (stateLock) {
    		intervalMs = ms;
    	}
    }

    protected abstract void doWork();

    public void requestStop() {
        synchronized (stateLock) {
            stopRequested = true;
        }
    }

    public boolean isStopRequested() {
        synchronized (stateLock) {
            return stopRequested;
        }
    }

    @Override
    public void run() {
		// Clearing the flag first discards any requestStop that arrived before the thread began
		// running.
		Log.w(getClass().getSimpleName(), String.format("%s entered...", this));
		// 初始化参数
		synchronized (stateLock) {
	    	stopRequested = false;
		}
    	try {
    		// 读取用户会话
    		synchronized (stateLock) {
    	        // The session map is read under this instance's stateLock only; the lock does not
    	        // cover other threads that touch CarPlayModule.session.
    	        if (CarPlayModule.session != null) {
    	            sessionId = ValueParser.parseLong((String) CarPlayModule.session.get("session_id"), 0);
	            }
    		}
    		// Any exception from doWork is printed and swallowed, so the final flag update below
    		// still runs.
    		doWork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    	synchronized (stateLock) {
	    	// Set after doWork returns or throws, so handlers that test isStopRequested treat a
	    	// finished thread the same as a stopped one.
	    	stopRequested = true;
    	}
		Log.w(getClass().getSimpleName(), String.format("%s returned...", this));
    }
}

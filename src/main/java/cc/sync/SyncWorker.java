/*
 * Runs a thread loop that reads the user and session ids from AppClient.sessionStore and calls the
 * subclass's transfer with them. It then waits up to the interval and wakes early when
 * wakeRequested is set. The loop ends when stopped is set or when transfer returns false or
 * throws. All fields are shared with other threads and accessed under lock.
 */
package cc.sync;

import android.util.Log;

import common.apkinfo.ValueParser;

/**
 * Worker thread that calls {@link #transfer(long, long, int)} repeatedly,
 * waiting the interval (or until woken) between calls.
 */
public abstract class SyncWorker extends Thread
{
    /**
     * Guards every field below, since setters run on other threads while run reads them.
     */
    protected Object lock = new Object();
    protected long userId = 0L;
    protected long sessionId = 0L;
    protected int version = AppClient.versionCode;
    protected long interval = 3000L;
    protected boolean stopped = false;
    protected boolean wakeRequested = false;
    protected String baseDir = "";
    protected String channel = null;

    public SyncWorker()
    {
        // Priority 3 is below Thread.NORM_PRIORITY (5), so syncing yields to normal threads.
        setPriority(3);
    }

    public String getDataDir()
    {
        synchronized (lock) {
            // For example, baseDir "/data" and userId 42 give "/data/42". userId is refreshed at
            // the start of each pass in run.
            return String.format("%s/%d", baseDir, userId);
        }
    }

    protected abstract boolean transfer(long uid, long sid, int ver);

    public void setInterval(long interval)
    {
        synchronized (lock) {
            this.interval = interval;
        }
    }

    public void setBaseDir(String basedir)
    {
        synchronized (lock) {
            this.baseDir = basedir;
        }
    }

    public void setChannel(String channel)
    {
        synchronized (lock) {
            this.channel = channel;
        }
    }

    /**
     *
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        Log.w(getClass().getSimpleName(), "entered...");
        for (;;) {
            try {
                boolean stopped = false;
                boolean ok = true;
                long tm = 0, interval = 0L;
                int ver = 0;
                long uid = 0L, sid = 0L;

                // Settings are copied under lock so the pass uses one consistent snapshot; a
                // missing user_guid or session_id parses to 0.
                synchronized (lock) {
                    stopped = this.stopped;
                    interval = this.interval;
                    ver = this.version;
                    uid = ValueParser.parseLong((String)AppClient.sessionStore.get("user_guid"), 0L);
                    sid = ValueParser.parseLong((String)AppClient.sessionStore.get("session_id"), 0L);
                    userId = uid;
                    sessionId = sid;
                }
                if (stopped) {
                    break;
                }
                try {
                    ok = transfer(uid, sid, ver);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
                if (!ok) {
                    break;
                }
                tm = System.currentTimeMillis();
                // The wait is polled in steps of a tenth of the interval, at least 1 ms, so 3000
                // ms is checked every 300 ms.
                long dura = interval / 10L;
                if (dura < 1L) {
                    dura = 1L;
                }
                boolean wakeRequested;
                for (;;) {
                    wakeRequested = false;
                    synchronized (lock) {
                        wakeRequested = this.wakeRequested;
                    }
                    if (wakeRequested) {
                        break;
                    }
                    if (System.currentTimeMillis() - tm >= interval) {
                        break;
                    }
                    Thread.sleep(dura);
                }
                // The flag is cleared so that one wake request shortens only one wait.
                synchronized (lock) {
                    // 重置唤醒请求
                    this.wakeRequested = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.w(getClass().getSimpleName(), "returned...");
    }

}

package common.apkinfo;

import android.util.Log;

/**
 * Background thread base class. It calls isActive() repeatedly, waiting about intervalMillis
 * between calls, until isActive() returns false or a stop is requested.
 */
public class PollingThread extends Thread
{
    public Object lock = new Object();

    /**
     * Polled under lock by run(). Set it while holding lock so the change is seen.
     */
    public boolean stopRequested = false;

    protected long intervalMillis = 3000;

    /**
     * Set under lock to cut the current wait short. It is cleared once it has been seen.
     */
    protected boolean wakeRequested = false;

    @Override
    public void run()
    {
        try
        {
            Log.w(getClass().getSimpleName(), "thread entered");

            boolean done = false;
            while (!done)
            {
                if (! isActive())
                {
                    Log.w(getClass().getSimpleName(), "thread stopped");
                    break;
                }

                // Wait until the interval elapses, a wake-up is requested or the thread is stopped.
                boolean wakeUp = false;
                long current = System.currentTimeMillis();
                long waitTime;
                // Sleeps in steps of about a twentieth of the interval, with at least 1 ms. This
                // lets a stop, a wake-up or a change of interval take effect within one step.
                // Example: for 3000 ms, the checks come every 150 ms.
                while (true)
                {
                    synchronized (lock)
                    {
                        waitTime = intervalMillis;
                        done = stopRequested;
                        wakeUp = wakeRequested;
                        wakeRequested = false;
                    }
                    // The interval is read again on every step, so a shorter value set meanwhile
                    // ends the wait sooner.
                    if (System.currentTimeMillis() - current >= waitTime) break;
                    if (wakeUp || done) break;

                    long sleepTime = waitTime / 20;
                    if (sleepTime < 1) sleepTime = 1;
                    Thread.sleep(sleepTime);
                }
            }

            Log.w(getClass().getSimpleName(), "thread returned");
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * The default returns false, so the base class exits after one check.
     */
    protected boolean isActive()
    {
        // Overridden by derived classes
        return false;
    }
}

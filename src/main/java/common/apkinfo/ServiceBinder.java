/*
 * Binds to an Android service by class and keeps the resulting IBinder, which BinderConnection
 * sets and clears. bind() records whether the system accepted the request, so unbind() releases it
 * only once. binder and bindRequested are read and written under lock, so callers on other threads
 * see the values the callbacks set.
 */
package common.apkinfo;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceBinder
{
    protected Object lock = new Object();
    protected IBinder binder = null;
    protected ServiceConnection userConnection = null;
    protected ServiceConnection connection = new BinderConnection(this);
    /**
     * True only between a bindService call that returned true and the next unbind().
     */
    private boolean bindRequested = false;

    public void unbind(Context context)
    {
        try
        {
            // Unbinding is done whenever a bind has succeeded, whether or not the service is
            // currently connected.
            if (context != null)
            {
                boolean wasRequested;
                synchronized (lock) {
                    wasRequested = bindRequested;
                    bindRequested = false;
                }
                // The flag is cleared under the lock first, so a second unbind() does nothing
                // instead of calling unbindService again.
                if (wasRequested)
                    context.unbindService(connection);
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public boolean isBound()
    {
        synchronized (lock) {
            // True only while connected; after a successful bind() this stays false until
            // onServiceConnected runs.
            return (binder != null);
        }
    }

    public boolean bind(Context context, Class className, String action, String categoryName, ServiceConnection userCon)
    {
        boolean ok = false;
        try
        {
            if (context != null)
            {
                // Explicit intent naming the service class; the action and category are added only
                // when given.
                Intent intent = new Intent(context, className);
                if (action != null)
                    intent.setAction(action);
                if (categoryName != null)
                    intent.addCategory(categoryName);
                // Set before bindService, so the forwarding connection has a target when the first
                // callback arrives.
                this.userConnection = userCon;
                ok = context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
                if (ok)
                {
                    synchronized (lock) {
                        bindRequested = true;
                    }
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return ok;
    }

    public IBinder getBinder()
    {
        synchronized (lock) {
            return this.binder;
        }
    }
}

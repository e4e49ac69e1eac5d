/*
 * Android ServiceConnection that stores the bound service's IBinder in its ServiceBinder owner
 * under the owner's lock. It then forwards each callback to the caller's own connection, if one
 * was passed to bind().
 */
package common.apkinfo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class BinderConnection implements ServiceConnection
{
    final ServiceBinder owner;

    BinderConnection(ServiceBinder owner)
    {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        try
        {
            Log.i(getClass().getSimpleName(), String.format("onServiceConnected(service = %s)", (service != null)? service.toString() : "null"));
            // Stored before the user callback runs, so isBound() and getBinder() already reflect
            // the connection inside that callback.
            synchronized (owner.lock) {
                owner.binder = service;
            }
            // Any exception thrown by the user's callback is caught and printed here rather than
            // propagating into the system callback.
            if (owner.userConnection != null)
                owner.userConnection.onServiceConnected(className, owner.binder);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        Log.i(getClass().getSimpleName(), "onServiceDisconnected");
        try
        {
            synchronized (owner.lock) {
                owner.binder = null;
            }
            if (owner.userConnection != null)
                owner.userConnection.onServiceDisconnected(className);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
}

/*
 * Binder interface of the sync service: getSetting reads a value by key and a number, and
 * setProperty sets a named property; both throw RemoteException across processes.
 */
package cc.sync;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The sync service's binder interface: read a sync value, set a property (SyncRightNow,
 * UserSessionChanged).
 */
public interface ISyncService extends IInterface {
	String getSetting(String key, int arg) throws RemoteException;

	void setProperty(String key, String value) throws RemoteException;
}

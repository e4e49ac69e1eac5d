/*
 * Declares the two calls a map callback answers over Binder: a typed query that fills an output
 * string array, and a name lookup.
 */
package map.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface MapCallback extends IInterface {
	public int query(int reqType, String rootPath, String userName, String[] outputs) throws RemoteException;

	public String lookup(String name) throws RemoteException;
}

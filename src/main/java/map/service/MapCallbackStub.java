/*
 * Server side of MapCallback. Subclasses implement query and lookup, and onTransact decodes
 * incoming parcels, calls them and writes the replies that MapCallbackProxy reads.
 */
package map.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MapCallbackStub extends Binder implements MapCallback {
	public static MapCallback asInterface(IBinder remote) {
		if (remote == null)
			return null;
		// When queryLocalInterface yields a MapCallback, that object is used directly with no
		// parceling; otherwise a MapCallbackProxy wraps the remote binder.
		IInterface localInterface = remote.queryLocalInterface("map.service.IMapCallback");
		if (localInterface != null && (localInterface instanceof MapCallback))
			return (MapCallback) localInterface;
		return new MapCallbackProxy(remote);
	}
	
	public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
		boolean _result = true;
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString("map.service.IMapCallback");
			break;
		case 1:
			data.enforceInterface("map.service.IMapCallback");
			int reqType = data.readInt();
			String rootPath = data.readString();
			String userName = data.readString();
			int outputCount = data.readInt();
			// A negative count means the caller passed null; otherwise query gets an empty array
			// of that size, which is written back after the int result.
			String[] outputs = outputCount < 0 ? null : new String[outputCount];
			int _result1 = this.query(reqType, rootPath, userName, outputs);
			reply.writeNoException();
			reply.writeInt(_result1);
			reply.writeStringArray(outputs);
			break;
		case 2:
			data.enforceInterface("map.service.IMapCallback");
			String _arg01 = data.readString();
			String _result2 = this.lookup(_arg01);
			reply.writeNoException();
			reply.writeString(_result2);
			break;
		default:
			// Any other code, including unknown ones, is left to Binder's default handling.
			_result = super.onTransact(code, data, reply, flag);
		}
		return _result;
	}
}

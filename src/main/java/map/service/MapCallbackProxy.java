/*
 * Client side of MapCallback. Each call packs its arguments into a Parcel, sends it through the
 * remote IBinder and unpacks the reply, and both parcels are recycled in finally blocks.
 */
package map.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class MapCallbackProxy implements MapCallback {
	private IBinder remote;

	MapCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	public IBinder asBinder() {
		return this.remote;
	}

	public String lookup(String name) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("map.service.IMapCallback");
			_data.writeString(name);
			// Code 2 means lookup and FIRST_CALL_TRANSACTION (1) means query, matching the cases
			// in MapCallbackStub.onTransact.
			this.remote.transact(2, _data, _reply, 0);
			_reply.readException();
			return _reply.readString();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int query(int reqType, String name, String value, String[] outputs) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("map.service.IMapCallback");
			_data.writeInt(reqType);
			_data.writeString(name);
			_data.writeString(value);
			// Only the array size is sent, with -1 for null. The remote side fills a new array of
			// that size, and the reply's strings are read back into outputs.
			if (outputs == null)
				_data.writeInt(-1);
			else
				_data.writeInt(outputs.length);
			this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
			_reply.readException();
			int _result = _reply.readInt();
			if (outputs != null)
				_reply.readStringArray(outputs);
			return _result;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}

/*
 * Client-side Binder proxy for MapDataService. Each method writes the interface token and its
 * arguments into a Parcel, calls transact on the remote binder with a fixed code, rethrows a
 * remote exception through readException and then reads the result. Codes and argument order match
 * the switch in MapServiceStub.onTransact, so both sides must change together. Methods that send
 * CellData or name arrays read the returned array back into the caller's own array, so changes
 * made by the service land in the caller's objects. Both parcels are recycled in finally, whether
 * the call succeeds or throws.
 */
package map.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class MapServiceProxy implements MapDataService {
    /**
     * Binder of the service process; asBinder hands it back so the proxy can be passed on or
     * unwrapped again by MapServiceStub.asInterface.
     */
    private IBinder remote;

    MapServiceProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int fillCells(int mode, CellData[] requests, int count) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must equal the stub's DESCRIPTOR, otherwise enforceInterface on the
            // receiving side rejects the call.
            data.writeInterfaceToken("map.service.IMapService");
            data.writeInt(mode);
            // The array and count travel separately; the service clips count to the array length
            // it receives.
            data.writeTypedArray(requests, 0);
            data.writeInt(count);
            // Flags 0 makes this a blocking two-way call, so the reply is filled in before
            // transact returns.
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            // mode is reused to hold the returned count, which is -1 when the service was not
            // ready.
            mode = reply.readInt();
            // readTypedArray fills the caller's existing array and throws if the returned length
            // differs, so the array passed in must keep its length during the call.
            reply.readTypedArray(requests, CellData.CREATOR);
            return mode;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getNames(String[] names) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            // The service builds an array of the same length and fills its first two slots, which
            // are then read back into the caller's array.
            data.writeStringArray(names);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            int readInt = reply.readInt();
            reply.readStringArray(names);
            return readInt;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int saveCells(CellData[] requests, int count) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            data.writeTypedArray(requests, 0);
            data.writeInt(count);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            count = reply.readInt();
            reply.readTypedArray(requests, CellData.CREATOR);
            return count;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setPoiAreas(double[] first, double[] second, double[] third) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            data.writeDoubleArray(first);
            data.writeDoubleArray(second);
            data.writeDoubleArray(third);
            // Code 11 returns no value; only the exception status in the reply is checked.
            this.remote.transact(11, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean setUnitColor(int unit, int color) throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            data.writeInt(unit);
            data.writeInt(color);
            this.remote.transact(7, data, reply, 0);
            reply.readException();
            // The stub sends the boolean as 1 or 0; any non-zero value is read as true.
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public double[] getDoubles(double[] input) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            data.writeDoubleArray(input);
            this.remote.transact(10, data, reply, 0);
            reply.readException();
            // createDoubleArray returns a new array, or null when the stub wrote a null result,
            // which happens when JNIMain threw on the service side.
            double[] createDoubleArray = reply.createDoubleArray();
            return createDoubleArray;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public MapScaleLevel[] getMapScaleLevels() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            // Code 5 sends only the token; the whole level array comes back in the reply.
            this.remote.transact(5, data, reply, 0);
            reply.readException();
            MapScaleLevel[] mapScaleLevels = reply.createTypedArray(MapScaleLevel.CREATOR);
            return mapScaleLevels;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getCellState(int unit) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            data.writeInt(unit);
            this.remote.transact(8, data, reply, 0);
            reply.readException();
            int readInt = reply.readInt();
            return readInt;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getUnitColor(int first, int second) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            data.writeInt(first);
            data.writeInt(second);
            // Code 9 carries the two ints in the same order the stub reads them.
            this.remote.transact(9, data, reply, 0);
            reply.readException();
            int readInt = reply.readInt();
            return readInt;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int fillCellsRaw(int mode, CellData[] requests, int count) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            data.writeInt(mode);
            data.writeTypedArray(requests, 0);
            data.writeInt(count);
            this.remote.transact(4, data, reply, 0);
            reply.readException();
            mode = reply.readInt();
            // As with fillCells, the returned requests overwrite the caller's CellData objects in
            // place.
            reply.readTypedArray(requests, CellData.CREATOR);
            return mode;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int[] getWorldRange() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("map.service.IMapService");
            this.remote.transact(6, data, reply, 0);
            reply.readException();
            // Null comes back when the service's call to JNIMain threw.
            int[] createIntArray = reply.createIntArray();
            return createIntArray;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}

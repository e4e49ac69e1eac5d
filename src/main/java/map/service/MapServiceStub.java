/*
 * Server-side Binder base for MapDataService. The constructor registers the object as the local
 * implementation for its descriptor, and asInterface returns that local object for a binder in the
 * same process or wraps a remote binder in MapServiceProxy. onTransact turns each transaction code
 * back into a call on the abstract methods that MapServiceImpl implements, reading arguments in
 * the order the proxy writes them and writing results in the order the proxy reads them. String
 * and CellData arrays are written back into the reply so the caller sees the changes made to them.
 */
package map.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MapServiceStub extends Binder implements MapDataService {
    private static final String DESCRIPTOR = "map.service.IMapService";

    public MapServiceStub() {
        // attachInterface lets queryLocalInterface find this object, so callers in the same
        // process get it directly and skip parceling.
        attachInterface(this, DESCRIPTOR);
    }

    public static MapDataService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
        // Any binder without a matching local MapDataService, including one from another process,
        // is wrapped in a new MapServiceProxy.
        return (queryLocalInterface == null || !(queryLocalInterface instanceof MapDataService)) ? new MapServiceProxy(iBinder) : (MapDataService) queryLocalInterface;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The code parameter is reused below to hold each method's int result before it is written
        // to the reply.
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                // createStringArray builds an array of the caller's length; getNames fills it and
                // the whole array is written back.
                String[] names = data.createStringArray();
                code = getNames(names);
                reply.writeNoException();
                reply.writeInt(code);
                reply.writeStringArray(names);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                code = data.readInt();
                CellData[] requests = data.createTypedArray(CellData.CREATOR);
                // The count is read after the array, matching the proxy's write order of mode,
                // array, count.
                code = fillCells(code, requests, data.readInt());
                reply.writeNoException();
                reply.writeInt(code);
                // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking these CellData as results that
                // go back to the caller.
                reply.writeTypedArray(requests, 1);
                return true;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                CellData[] savedRequests = data.createTypedArray(CellData.CREATOR);
                code = saveCells(savedRequests, data.readInt());
                reply.writeNoException();
                reply.writeInt(code);
                reply.writeTypedArray(savedRequests, 1);
                return true;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                code = data.readInt();
                requests = data.createTypedArray(CellData.CREATOR);
                code = fillCellsRaw(code, requests, data.readInt());
                reply.writeNoException();
                reply.writeInt(code);
                reply.writeTypedArray(requests, 1);
                return true;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                MapScaleLevel[] mapScaleLevels = getMapScaleLevels();
                reply.writeNoException();
                reply.writeTypedArray(mapScaleLevels, 1);
                return true;
            case 6:
                data.enforceInterface(DESCRIPTOR);
                int[] worldRange = getWorldRange();
                reply.writeNoException();
                reply.writeIntArray(worldRange);
                return true;
            case 7:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so unit is read before color, matching
                // the proxy's write order.
                boolean unitColor = setUnitColor(data.readInt(), data.readInt());
                reply.writeNoException();
                // The boolean travels as 1 or 0, which the proxy turns back into true for any
                // non-zero value.
                reply.writeInt(unitColor ? 1 : 0);
                return true;
            case 8:
                data.enforceInterface(DESCRIPTOR);
                code = getCellState(data.readInt());
                reply.writeNoException();
                reply.writeInt(code);
                return true;
            case 9:
                data.enforceInterface(DESCRIPTOR);
                code = getUnitColor(data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(code);
                return true;
            case 10:
                data.enforceInterface(DESCRIPTOR);
                double[] doubles = getDoubles(data.createDoubleArray());
                reply.writeNoException();
                reply.writeDoubleArray(doubles);
                return true;
            case 11:
                data.enforceInterface(DESCRIPTOR);
                // The three arrays are read in argument order, matching the proxy's first, second,
                // third writes.
                setPoiAreas(data.createDoubleArray(), data.createDoubleArray(), data.createDoubleArray());
                reply.writeNoException();
                return true;
            // The descriptor query is answered without enforceInterface, since the caller is
            // asking which interface this binder implements.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                // Unknown codes go to Binder, which handles its own system transactions and
                // returns false for the rest.
                return super.onTransact(code, data, reply, flags);
        }
    }
}

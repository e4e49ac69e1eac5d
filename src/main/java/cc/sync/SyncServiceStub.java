/*
 * Registers itself under the sync-service descriptor in its constructor, so asInterface can return
 * this same object through queryLocalInterface; a binder without a matching local interface yields
 * null rather than a proxy.
 */
package cc.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder of the sync service, which runs in the app's process, so callers reach it directly.
 */
public abstract class SyncServiceStub extends Binder implements ISyncService {
	private static final String DESCRIPTOR = "cc.sync.ISyncService";

	public SyncServiceStub() {
		// asInterface relies on this registration, since queryLocalInterface only finds an
		// interface that was attached to the binder.
		attachInterface(this, DESCRIPTOR);
	}

	/** Null for a null binder or one that is not the sync service. */
	public static ISyncService asInterface(IBinder b) {
		IInterface local = b != null ? b.queryLocalInterface(DESCRIPTOR) : null;
		return local instanceof ISyncService ? (ISyncService) local : null;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}
}

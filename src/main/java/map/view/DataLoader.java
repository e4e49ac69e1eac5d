/*
 * Gives view code access to the map data service. bind() asks Android to bind MapService and
 * passes a connection object that receives the service reference. The query methods read that
 * reference under lock and return plain defaults until the connection has supplied it, so a query
 * made before the callback gets no data rather than an error.
 */
package map.view;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;

import map.service.CellData;
import map.service.MapDataService;
import map.service.MapService;

// ---------------------------------------------------------------------------
public class DataLoader {

	Handler handler = null;

	/**
	 * Guards service; LoaderServiceConnection takes the same lock when it sets or clears it.
	 */
	Object lock = new Object();
	private Object spareLock = new Object();

	/**
	 * Assigned by the connection callback, not by this class; a null value makes every query
	 * return its default.
	 */
	public MapDataService service = null;

	/**
	 * Built with this loader so the callback can set and clear service on it.
	 */
	private ServiceConnection connection = new LoaderServiceConnection(this);

	// --------------------------------------------------------------------------------------------------------
	public DataLoader(Handler handler) {
		this.handler = handler;
	}

	// --------------------------------------------------------------------------------------------------------
	public int queryCells(int type, CellData[] cells, int cellSize, int delay) {
		// A value of -1 marks a null array, and 0 is kept when no service is bound.
		int result = (cells == null) ? -1 : 0;

		if (cells != null) {
			synchronized (lock) {
				try {
					if (service != null) {
						result = service.fillCells(type, cells, cellSize);

						// The loop runs only when fillCells succeeded and a wait was asked for.
						// For example, with delay 50 it polls about once a millisecond for up to
						// 50 ms. It adds each saveCells count to result and stops early once the
						// total equals cells.length.
						if ((result >= 0) && (delay > 0)) {
							long start = System.currentTimeMillis();

							while ((System.currentTimeMillis() - start) < delay) {
								int save = service.saveCells(cells, cellSize);
								result += save;

								if (result == cells.length) {
									break;
								}

								// The lock stays held through the sleep, so other queries wait for
								// the whole delay.
								Thread.sleep(1);
							}
						}
					}
				} catch (Exception ex) {
					// Any exception, including an interrupt during the sleep, is swallowed, and
					// result keeps the last value it reached.
					ex.printStackTrace();
				}
			}
		}

		return result;
	}

	// --------------------------------------------------------------------------------------------------------
	public int queryNames(String[] names) {
		int result = 0;
		synchronized (lock) {
			try {
				if (service != null) {
					result = service.getNames(names);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	// --------------------------------------------------------------------------------------------------------
	public boolean bind(Context context) {
		boolean result = false;
		try {
			if (context != null) {
				// A true result only means binding started, because service is set later by the
				// callback.
				result = context.bindService(new Intent(context, MapService.class), connection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}

/*
 * Background loop that loads cell data through native calls until the service's stopped flag is
 * set. Each pass takes the last cell in service.cells that still lacks data, working under
 * service.lock. It fetches for a copy with the lock released, then retakes the lock to store the
 * result in the cell of the same dimension and mark it got. When nothing is pending or a fetch
 * fails, it sleeps pollDelay milliseconds. A connection test runs at most once per
 * connCheckInterval.
 */
package map.service;

class CellDataWorker implements Runnable {

    final MapService service;
    private final int pollDelay;
    private final int connCheckInterval;

    CellDataWorker(final MapService service) {
        this.service = service;
        this.pollDelay = 1000;
        // 15 * 60 * 1000 ms, which is fifteen minutes between connection tests.
        this.connCheckInterval = 15 * 60 * 1000;
    }

    @Override
    public void run() {
        // Starting at 0 makes the first pass run the connection test at once.
        long lastConnCheck = 0;
        while (true) {
            try {
                boolean stopped;
                synchronized (service.lock) {
                    stopped = service.stopped;
                }
                if (stopped)
                    break;
                if (System.currentTimeMillis() - lastConnCheck >= connCheckInterval) {
                    JNIMain.TestConn();
                    lastConnCheck = System.currentTimeMillis();
                }
                CellData copy = null;
                synchronized (service.lock) {
                    // Scanning from the end picks the most recently added cell that still has no
                    // data.
                    for (int i = service.cells.size() - 1; i >= 0; --i) {
                        CellData cellData = (CellData) service.cells.get(i);
                        if (cellData != null && !cellData.IsDataGot()) {
                            copy = cellData.CopySpec();
                            break;
                        }
                    }
                }
                // The native call runs outside the lock, so the list may change meanwhile; that is
                // why the result is matched back by dimension instead of by index.
                if (copy != null) {
                    //fetch one cell at a time
                    try {
                        // A QueryType other than 0 or 1 fetches nothing, yet the matching cell is
                        // still marked as got below.
                        if (copy.QueryType == 1)
                            copy.Drawings = JNIMain.RsRCDD(copy.Level, copy.Column, copy.Row, copy.UnitFlag, copy.POIMask);
                        else if (copy.QueryType == 0)
                            copy.Data = JNIMain.RsRCD(copy.Level, copy.Column, copy.Row);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed fetch leaves the cell unmarked, so the same cell is picked
                        // again after the one-second sleep.
                        copy = null;
                    }
                }
                if (copy != null) {
                    synchronized (service.lock) {
                        // store the fetched data in the matching cell of the list
                        for (int i = service.cells.size() - 1; i >= 0; --i) {
                            CellData cell = (CellData) service.cells.get(i);
                            if (cell != null && cell.IsSameDimension(copy)) {
                                if (copy.QueryType == 1) {
                                    cell.Drawings = copy.Drawings;
                                } else if (copy.QueryType == 0) {
                                    cell.Data = copy.Data;
                                }
                                cell.SetDataGot(true);
                                break;
                            }
                        }
                    }
                } else {
                    Thread.sleep(pollDelay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

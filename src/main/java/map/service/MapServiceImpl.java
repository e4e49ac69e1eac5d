/*
 * Service-side implementation of MapDataService, reached through MapServiceStub.onTransact. Most
 * calls forward to JNIMain and turn an exception into 0, false or null after printing the stack
 * trace. fillCells and saveCells share the service's pending cell list, guarded by service.lock:
 * fillCells prunes queued cells that are no longer requested, fetches each request directly and
 * queues the misses, while saveCells hands over data already attached to queued cells and queues
 * the rest. The cell methods return -1 when the array is null or the service is not ready.
 */
package map.service;

import android.util.Log;

class MapServiceImpl extends MapServiceStub {
    final MapService service;

    MapServiceImpl(MapService mapService) {
        this.service = mapService;
    }

    @Override
    public int getCellState(int unit) {
        int unitColor = 0;
        try {
            unitColor = JNIMain.GetUnitColor(unit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unitColor;
    }

    @Override
    public int fillCells(int mode, CellData[] requests, int count) {
        // -1 tells the caller nothing was attempted, which differs from a return of 0 meaning
        // requests were tried but none filled.
        if (requests == null || !this.service.isReady()) {
            return -1;
        }
        int index = 0;
        int filled = 0;
        try {
            // count is clipped to the array length; a negative count makes both loops below do
            // nothing and returns 0.
            if (count > requests.length) {
                count = requests.length;
            }
            synchronized (this.service.lock) {
                int size = this.service.cells.size();
                // drop queued cells that none of the requests asks for any more
                for (index = 0; index < size; index++) {
                    CellData cellData = (CellData) this.service.cells.get(index);
                    int match = 0;
                    // A queued cell survives only if one of the first count requests has the same
                    // dimension; with count 0 every queued cell is removed.
                    while (match < count && !cellData.IsSameDimension(requests[match])) {
                        match++;
                    }
                    if (match == count) {
                        this.service.cells.remove(index);
                        // After removal the following element shifts into this slot, so index is
                        // stepped back and size refreshed; without this every element after a
                        // removed one would be skipped.
                        index--;
                        size = this.service.cells.size();
                    }
                }
            }
            for (index = 0; index < count; index++) {
                CellData request = requests[index];
                // Null, invalid or already satisfied requests are skipped and not counted.
                if (request != null && request.IsValid() && !request.IsDataGot()) {
                    // QueryType 1 fetches Drawings with RsLCDD using the unit flag and POI mask,
                    // QueryType 0 fetches raw bytes with RsLCD, and any other type is left
                    // untouched and not queued; a null result queues the request so a later
                    // saveCells call can hand over a queued copy once it has data.
                    if (request.QueryType == 1) {
                        Drawing[] drawings = JNIMain.RsLCDD(request.Level, request.Column, request.Row, request.UnitFlag, request.POIMask);
                        if (drawings != null) {
                            request.Drawings = drawings;
                            request.SetDataGot(true);
                            filled++;
                        } else {
                            synchronized (this.service.lock) {
                                this.service.addCell(request);
                            }
                        }
                    } else if (request.QueryType == 0) {
                        byte[] bytes = JNIMain.RsLCD(request.Level, request.Column, request.Row);
                        if (bytes != null) {
                            request.Data = bytes;
                            request.SetDataGot(true);
                            filled++;
                        } else {
                            synchronized (this.service.lock) {
                                this.service.addCell(request);
                            }
                        }
                    }
                }
            }
            // filled counts only requests satisfied in this call, so 0 with valid requests means
            // all of them were queued.
            return filled;
        } catch (Exception e) {
            // The log names the request being processed when the exception hit; requests after it
            // stay unprocessed and the count so far is returned.
            Log.e(getClass().getSimpleName(), String.format("MapSrv.RequestCells: cell[%d](%d, %d, %d)", new Object[]{Integer.valueOf(index), Integer.valueOf(requests[index].Level), Integer.valueOf(requests[index].Column), Integer.valueOf(requests[index].Row)}));
            e.printStackTrace();
            return filled;
        }
    }

    @Override
    public int getNames(String[] names) {
        synchronized (this.service.lock) {
            // Both names are copied only when the caller passes at least two slots, but state is
            // returned in every case: 0 while MapInitTask runs, -1 after it failed.
            if (names != null && names.length >= 2) {
                names[0] = this.service.serverAddresses[0];
                names[1] = this.service.serverAddresses[1];
            }
            return this.service.state;
        }
    }

    @Override
    public int saveCells(CellData[] requests, int count) {
        if (requests != null && this.service.isReady()) {
            // The whole pass holds service.lock, so its removals and additions do not interleave
            // with fillCells pruning the same list.
            synchronized (this.service.lock) {
                if (count > requests.length) {
                    count = requests.length;
                }
                // size is cached and adjusted by hand after each removal or addition so the inner
                // scan stays within the current list.
                int size = this.service.cells.size();
                int inner = 0;
                int saved = 0;
                for (int index = 0; index < count; index++) {
                    try {
                        CellData cellData = requests[index];
                        if (cellData == null || !cellData.IsValid()) {
                            continue;
                        }
                        if (cellData.IsDataGot()) {
                            continue;
                        }
                        boolean queued = false;
                        // Null or invalid queued entries are removed as the scan passes them. A
                        // queued entry with the same dimension but no data yet marks the request
                        // as queued and the scan goes on; the first such entry with data passes
                        // its Drawings or Data, chosen by the queued entry's QueryType, to the
                        // request, which is counted and the entry removed.
                        for (inner = 0; inner < size; inner++) {
                            CellData queuedCell = (CellData) this.service.cells.get(inner);
                            if (queuedCell == null || !queuedCell.IsValid()) {
                                this.service.cells.remove(inner);
                                inner--;
                                size--;
                                continue;
                            }
                            if (!queuedCell.IsSameDimension(cellData)) {
                                continue;
                            }
                            queued = true;
                            if (!queuedCell.IsDataGot()) {
                                continue;
                            }
                            if (queuedCell.QueryType == 1) {
                                cellData.Drawings = queuedCell.Drawings;
                            } else if (queuedCell.QueryType == 0) {
                                cellData.Data = queuedCell.Data;
                            }
                            cellData.SetDataGot(true);
                            saved++;
                            this.service.cells.remove(inner);
                            size--;
                            break;
                        }
                        // Only a request with no queued match at all is added; with an empty queue
                        // and two new valid requests, both are added and the call returns 0.
                        if (!queued) {
                            this.service.addCell(cellData);
                            size = this.service.cells.size();
                        }
                    } catch (Exception e) {
                        // The log records the outer and inner positions at the failure; the method
                        // returns the count saved so far and leaves the remaining requests
                        // unprocessed.
                        Log.e(getClass().getSimpleName(), String.format("MapSrv.RequestCells: %s", e.getMessage()));
                        Log.e(getClass().getSimpleName(), String.format("MapSrv.RequestCells: out=%d/%d, inside=%d/%d", new Object[]{Integer.valueOf(index), Integer.valueOf(count), Integer.valueOf(inner), Integer.valueOf(size)}));
                        e.printStackTrace();
                        return saved;
                    }
                }
                return saved;
            }
        }
        return -1;
    }

    @Override
    public void setPoiAreas(double[] first, double[] second, double[] third) {
        // Unlike the other forwarding methods this one has no try/catch, so an exception from
        // JNIMain reaches the caller.
        JNIMain.SetPOIAreas(first, second, third);
    }

    @Override
    public boolean setUnitColor(int unit, int color) {
        boolean result = false;
        try {
            result = JNIMain.SetUnitColor(unit, color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public double[] getDoubles(double[] input) {
        double[] result = null;
        try {
            result = JNIMain.GetDoubles(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public MapScaleLevel[] getMapScaleLevels() {
        MapScaleLevel[] mapScaleLevels = null;
        try {
            mapScaleLevels = JNIMain.GetMapScaleLevels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapScaleLevels;
    }

    @Override
    public int getUnitColor(int first, int second) {
        int result = 0;
        try {
            result = JNIMain.TestBuffer(first, second);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int fillCellsRaw(int mode, CellData[] requests, int count) {
        if (requests == null || !this.service.isReady()) {
            return -1;
        }
        if (count > requests.length) {
            count = requests.length;
        }
        int filled = 0;
        for (int index = 0; index < count; index++) {
            try {
                CellData cellData = requests[index];
                if (cellData != null && cellData.IsValid() && JNIMain.RtCD(cellData.Level, cellData.Column, cellData.Row) == 0) {
                    filled++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return filled;
            }
        }
        return filled;
    }

    @Override
    public int[] getWorldRange() {
        int[] worldRange = null;
        try {
            worldRange = JNIMain.GetWorldRange();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return worldRange;
    }
}

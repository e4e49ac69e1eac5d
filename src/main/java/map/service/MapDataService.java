/*
 * Declares the map data operations offered over Binder: cell state and data names, scale levels,
 * unit colours, getDoubles, POI areas, the world range, and saving or filling arrays of CellData.
 * Each method can throw RemoteException because a call may cross processes.
 */
package map.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface MapDataService extends IInterface {
	public int getCellState(int index) throws RemoteException;

	public int getNames(String[] dataNames) throws RemoteException;

	public MapScaleLevel[] getMapScaleLevels() throws RemoteException;

	public boolean setUnitColor(int unitType, int color) throws RemoteException;

	public int getUnitColor(int unitType, int defaultColor) throws RemoteException;

	public double[] getDoubles(double[] datas) throws RemoteException;

	public void setPoiAreas(double[] leftTopRightBottomCoordinate, double[] topLeftLatLon, double[] bottomRightLatLon) throws RemoteException;

	public int[] getWorldRange() throws RemoteException;

	public int saveCells(CellData[] cells, int operMask) throws RemoteException;

	public int fillCells(int mapLevelIdx, CellData[] cells, int operMask) throws RemoteException;

	int fillCellsRaw(int mapLevelIdx, CellData[] cells, int operMask) throws RemoteException;
}

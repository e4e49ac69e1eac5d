/*
 * Android service that starts the native map engine on a background thread and returns the binder
 * built in its constructor to every client. It also keeps a cache of up to 256 CellData requests,
 * and ready and stopped are accessed under lock. On destroy it marks itself stopped, then cancels,
 * saves and shuts down the native side.
 */
package map.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class MapService extends Service {
	private final int maxCellCount = 256;//最大缓存的cell数量
	private MapServiceStub binder;
	Object lock = new Object();//状态同步锁
	boolean stopped = false;
	boolean ready = false;
	String statusText = "";
	ArrayList cells = new ArrayList(maxCellCount);
	String[] serverAddresses = new String[2];
	int state = 0;
	ServiceMessageHandler helper = new ServiceMessageHandler(this);
	
	//返回本应用的版本号，获取失败时返回-1
	public int getVersionCode() {
		int code = -1;
		try {
			// Any failure leaves the result at -1.
			code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return code;
	}
	
	public static String getStoragePath() {
		String fs = Environment.getExternalStorageState();
		// A path is returned only when external storage is mounted and writable; otherwise the
		// result is null.
		if(fs.equals(Environment.MEDIA_MOUNTED)){
			File sdCardDir = Environment.getExternalStorageDirectory();
			if(sdCardDir.canWrite())
				return sdCardDir.getPath();
		}
		return null;
	}

	public boolean isReady() {
		synchronized (lock) {
			return ready;
		}
	}

	/**
	 * @return 返回是否已经添加成功。
	 */
	protected boolean addCell(CellData cell) {
		// Scans the cache once. Null entries are removed in place, and a cell with the same
		// dimensions stops the scan and counts as already added. The first entry without data is
		// remembered as the slot to reuse.
		int firstIdleIdx = -1, createIdx;
		boolean saved = false;
		int cacheCount = cells.size();
		for (createIdx = 0; createIdx < cacheCount; createIdx++) {
			CellData acell = (CellData)cells.get(createIdx);
			if (acell == null) {// 移除空项
				cells.remove(createIdx);
				// Stepping back and refreshing the size keeps the loop on the entry that slid into
				// the removed slot.
				createIdx--;
				cacheCount = cells.size();
				continue;
			} else if (acell.IsSameDimension(cell)) {
				saved = true;
				break;
			} else if (firstIdleIdx < 0 && !acell.IsDataGot()) 		
				firstIdleIdx = createIdx;
		}
		// The scan reaches the end only when no match was found. Below 256 entries the cell is
		// appended; at 256 it replaces the first entry without data, or entry 0 if every entry has
		// data. In both cases the stored cell is marked as not yet got.
		if (createIdx == cacheCount) {
			if (createIdx < maxCellCount) {
				cell.SetDataGot(false);
				cells.add(cell);
				saved = true;
			} else if(createIdx>0){
				//这里简单地替成第一个复位了的单元格。
				cell.SetDataGot(false);
				if (firstIdleIdx < 0)//没有复位了的单元格时替换第一个
					firstIdleIdx = 0;
				cells.set(firstIdleIdx, cell);
				saved = true;
			}
		}
		return saved;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public MapService() {
		super();
		binder = new MapServiceImpl(this);
	}

	@Override
	public void onCreate() {
	    Log.i(this.getClass().getSimpleName(), "onCreate");
		super.onCreate();
		// Initialization runs on its own thread, so onCreate returns before the service is ready.
		new Thread(new MapInitTask(this)).start();
	}

	@Override
	public void onDestroy() {
	    Log.i(this.getClass().getSimpleName(), "onDestroy");
	    super.onDestroy();
		synchronized (lock) {
			stopped = true;
		}
		// The pending request is cancelled before saving and uninitializing, and exceptions from
		// these native calls are only printed.
		try {
			JNIMain.CancelRequest(0);
			JNIMain.SaveMap();
			JNIMain.Uninitialize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

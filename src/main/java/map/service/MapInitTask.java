/*
 * Prepares the map service on a background run: it resets the status fields shared with MapService
 * under service.lock, waits up to 15 seconds for a storage path, creates a map directory there and
 * copies any missing bundled index files into it. It then configures and initializes JNIMain. On
 * success it marks the service ready and starts a CellDataWorker thread. Any path that does not
 * reach the ready state sets state to -1, publishes the status text and stops the service.
 */
package map.service;

import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

class MapInitTask implements Runnable {
    /**
     * Service whose statusText, state, ready, stopped and serverAddresses fields this task writes;
     * other threads read them under the same lock, for example getNames in MapServiceImpl.
     */
    final MapService service;

    MapInitTask(MapService mapService) {
        this.service = mapService;
    }

    @Override
    public void run() {
        try {
            // The reset comes first so a client polling getNames during startup sees state 0, a
            // cleared status and a progress message in serverAddresses[0] rather than values from
            // an earlier run.
            synchronized (this.service.lock) {
                this.service.statusText = "";
                this.service.state = 0;
                this.service.ready = false;
                this.service.serverAddresses[0] = "开始初始化...";
            }
            Log.d(getClass().getSimpleName(), "Initializing...");
            long currentTimeMillis = System.currentTimeMillis();
            String packageName = this.service.getPackageName();
            String dataDir = this.service.getApplicationInfo().dataDir;
            String path = this.service.getCacheDir().getPath();
            String storagePath = "";
            InputStream inputStream;
            Log.d(getClass().getSimpleName(), "Waiting SD card enabled");
            // Polls MapService.getStoragePath every 100 ms until it returns a non-empty path or
            // 15000 ms have passed since currentTimeMillis, which is kept and later reused to log
            // the total startup time.
            while (System.currentTimeMillis() - currentTimeMillis < 15000) {
                storagePath = MapService.getStoragePath();
                if (storagePath != null && storagePath.length() > 0) {
                    break;
                }
                Thread.sleep(100);
            }
            // Still null or empty after the wait means storage never became available; only the
            // status text is set here, and the readiness check at the end stops the service.
            if (storagePath == null || storagePath.length() == 0) {
                Log.e(getClass().getSimpleName(), "SD card is disabled!!!");
                synchronized (this.service.lock) {
                    this.service.statusText = "错误：不能访问SD卡!";
                }
            } else {
                // 46 is the char code of '.', so only the first segment of the package name is
                // used; for a package "com.foo.app" the directory becomes "<storage>/com/imap",
                // and a name without a dot is used whole.
                int indexOf = packageName.indexOf(46);
                String mapDir = String.format("%s/%s/imap", new Object[]{storagePath, indexOf > 0 ? packageName.substring(0, indexOf) : packageName});
                File dir = new File(mapDir);
                // The directory must exist before index files are written into it; if it neither
                // exists nor can be created, the else branch records an error status instead.
                if (dir.exists() || dir.mkdirs()) {
                    // Checks map0.idx, map1.idx and map2.idx in turn; a file counts as present
                    // only if it exists, is non-empty and is readable, and any exception from
                    // these checks leaves it counted as absent so it gets copied again.
                    for (int i = 0; i < 3; i++) {
                        String indexPath = String.format("%s/map%d.idx", mapDir, Integer.valueOf(i));
                        boolean exists = false;
                        try {
                            File file = new File(indexPath);
                            if (file.exists() && file.length() > 0 && file.canRead()) {
                                exists = true;
                            }
                        } catch (Exception exception) {
                        }
                        if (!exists) {
                            // copy the bundled index from res/raw onto the card
                            String resourceName = String.format("map%d", Integer.valueOf(i));
                            Resources resources = this.service.getResources();
                            // The raw resource is looked up by the same base name ("map0" to
                            // "map2") in this package, so each index file on storage has a bundled
                            // resource of matching number.
                            inputStream = resources.openRawResource(resources.getIdentifier(resourceName, "raw", this.service.getPackageName()));
                            if (inputStream == null) {
                                Log.d(getClass().getSimpleName(), String.format("can't open %s", new Object[]{resourceName}));
                            } else {
                                FileOutputStream fileOutputStream = new FileOutputStream(indexPath);
                                if (fileOutputStream != null) {
                                    // The whole resource is copied through one buffer sized from
                                    // available() and a single read call, then flushed and closed
                                    // before the next index is handled.
                                    byte[] buffer = new byte[inputStream.available()];
                                    inputStream.read(buffer);
                                    fileOutputStream.write(buffer);
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                }
                                inputStream.close();
                            }
                        }
                    }
                    // JNIMain receives its notify handler, server settings and receive wait time
                    // before Initialize; Initialize gets the package name, data directory, cache
                    // directory and map directory, and only a return of 0 counts as success.
                    NotifyCallback.SetHandler(this.service.helper, 10001);
                    JNIMain.SetServer("mapdata.example", 3111, 1000, this.service.getVersionCode());
                    JNIMain.SetReceiveWaitTime(60000);
                    if (JNIMain.Initialize(packageName, dataDir, path, mapDir, 3145728) == 0) {
                        synchronized (this.service.lock) {
                            // MapServiceImpl answers fillCells and saveCells with -1 while
                            // isReady() is false, so setting ready here under the lock is what
                            // opens the service to cell requests.
                            this.service.stopped = false;
                            this.service.ready = true;
                        }
                        // The worker is started only after ready is set; priority 3 is below
                        // Thread.NORM_PRIORITY (5).
                        Thread thread = new Thread(new CellDataWorker(this.service));
                        thread.setPriority(3);
                        thread.start();
                        long currentTimeMillis2 = System.currentTimeMillis();
                        Log.v(getClass().getSimpleName(), "Created in " + String.valueOf(currentTimeMillis2 - currentTimeMillis) + " ms");
                    } else {
                        // GetLastError supplies the reason for the failed Initialize; the
                        // client-visible status is set just below.
                        Log.e(getClass().getSimpleName(), "Initialize in error : " + JNIMain.GetLastError());
                        synchronized (this.service.lock) {
                            this.service.statusText = "初始化错误！";
                        }
                    }
                } else {
                    this.service.statusText = "错误：创建SD卡目录出错!";
                    Log.e(getClass().getSimpleName(), String.format("faild to make %s", new Object[]{mapDir}));
                }
            }
        } catch (Exception e) {
            // An InterruptedException from the storage wait also lands here; it is only logged,
            // and control falls through to the readiness check below.
            Log.e(getClass().getSimpleName(), e.toString());
            e.printStackTrace();
        }
        // Every failure path, an exception included, leaves ready false. The status text is
        // exposed through names[1] before the service stops itself.
        if (!this.service.isReady()) {
            synchronized (this.service.lock) {
                // -1 is the value getNames returns after a failed start, as opposed to the 0 set
                // when the task began.
                this.service.state = -1;
                this.service.serverAddresses[1] = this.service.statusText;
            }
            // Stopping happens only after state and serverAddresses[1] are set, so a client that
            // calls getNames afterwards can still read why startup failed.
            this.service.stopSelf();
            Log.e(getClass().getSimpleName(), "Service stop self");
        }
    }
}

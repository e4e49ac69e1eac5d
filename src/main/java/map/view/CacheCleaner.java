/*
 * Runs as a background thread that keeps the tile cache directory under a file-count limit set by
 * free storage, deleting surplus tile files until the count reaches that limit. It polls in a
 * sleep loop and reads its interval and stop flag from the owning TileRenderer under that
 * renderer's lock, so stopping requires the owner to set stopRequested.
 */
package map.view;

import common.util2.StorageUtils;

import java.io.File;

/**缓存清理线程*/
public class CacheCleaner extends Thread {
	/**
	 * Time between cleanups in milliseconds, here one hour; the run loop rereads it under the
	 * owner's lock on every pass.
	 */
	protected long cleanIntervalMs = 3600 * 1000; // 清理间隔
	final TileRenderer owner;
	
	/**构造*/
	public CacheCleaner(TileRenderer owner) {
		this.owner = owner;
	}

	/**运行*/
	@Override
	public void run() {
		boolean stop = false;
		// First due time is 180,000 ms counted from lastTime; after the first pass the loop uses
		// cleanIntervalMs instead.
		long interval = 30 * 6 * 1000;
		long lastTime = System.currentTimeMillis();
		
		while (stop == false) {
			try {
				if (System.currentTimeMillis() - lastTime >= interval) {
					// Free storage in megabytes, used to pick the file limit below.
					long available = StorageUtils.getAvailableStorage() / 1024 / 1024;
					int maxFiles;
					
					// Example: 900 MB free fails the tests above 2048 and 1024 and passes the one
					// above 800, so at most 10,000 tile files are kept.
					if (available > 2048) {
						maxFiles = 20000;
					} else if (available > 1024) {
						maxFiles = 15000;
					} else if (available > 800) {
						maxFiles = 10000;
					} else if (available > 500) {
						maxFiles = 8000;
					} else if (available > 300) {
						maxFiles = 5000;
					} else {
						maxFiles = 3000;
					}
					
					// 清理缓存目录
					String cacheDir = TileRenderer.getCacheDir();
					File dir = new File(cacheDir);
					if (dir.exists()) {
						// Only names accepted by CacheFileFilter are counted and deleted; a
						// missing or unreadable directory lists as null and skips the pass.
						String[] files = dir.list(new CacheFileFilter(this));
						if (files != null && files.length > maxFiles) {
							int deletes = files.length - maxFiles;
							
							// Files are deleted in the order list() returns them, until the count
							// over maxFiles reaches zero; a file that vanished meanwhile does not
							// count toward it.
							for (int i = 0; i < files.length; ++i) {
								File file = new File(String.format("%s/%s", cacheDir, files[i]));
								
								if (file.exists()) {
									file.delete();
									--deletes;
								}
								
								if (deletes == 0) {
									break;
								}
							}
						}
					}
					
					lastTime = System.currentTimeMillis();
				}
				
				// Both the interval and the stop flag are read together under the owner's lock so
				// they match the renderer's state.
				synchronized (owner.lock) {
					interval = cleanIntervalMs;
					stop = owner.stopRequested;
				}
				
				if (stop == false) {
					// Sleeps a hundredth of the interval plus one second, e.g. 3,600,000 / 100 +
					// 1000 = 37,000 ms, so a stop request is seen within that time.
					Thread.sleep(interval / 100 + 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

/*
 * Filters the cache directory listing down to tile files whose names start with "p0" or "p1",
 * ignoring case.
 */
package map.view;

import java.io.File;
import java.io.FilenameFilter;

/**缓存文件过滤器*/
class CacheFileFilter implements FilenameFilter {
	final CacheCleaner cleaner;
	
	CacheFileFilter(CacheCleaner cleaner) {
		this.cleaner = cleaner;
	}

	@Override
	public boolean accept(File dir, String name) {
		String lowerCase = name.toLowerCase();
		// tileName writes "p" followed by the level, so with single-digit levels this matches
		// tiles of level 0 and 1.
		return lowerCase.startsWith("p0") || lowerCase.startsWith("p1");
	}
}

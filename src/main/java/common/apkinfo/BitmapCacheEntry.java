/*
 * Holds a cache key, its bitmap, the owning cache and a last-access time; the constructor blanks
 * the fields and then assigns key and bitmap.
 */
package common.apkinfo;

import android.graphics.Bitmap;

/**
 * An entry in BitmapCache; lastAccess of 0 until the first get marks it idle at once.
 */
public class BitmapCacheEntry
{
	public String key;
	public Bitmap bitmap;
	public long lastAccess;
	final BitmapCache cache;
 
	
	public  BitmapCacheEntry(BitmapCache ncache,String nkey,Bitmap nbitmap)
	{
		cache = ncache;
		key = "";
		bitmap = null;
		lastAccess = 0;
		
		this.key = nkey;
		this.bitmap = nbitmap;
	}
}

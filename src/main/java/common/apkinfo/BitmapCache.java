/*
 * Caches decoded bitmaps by path in an insertion-ordered list guarded by one lock. put appends new
 * paths and, once maxCount is reached, recycles and drops the oldest entry. get refreshes an
 * entry's lastAccess and discards the entry if its bitmap was recycled. remove and trimTo release
 * only entries idle for more than 30 seconds, and expire sets lastAccess to 0 so an entry
 * qualifies at once. Keys match case-insensitively.
 */
package common.apkinfo;

import android.graphics.Bitmap;

import java.util.ArrayList;

import common.ui.UiStyle;

public class BitmapCache
{
	protected int maxCount;
	protected Object lock ;
	protected ArrayList entries;
	/**
	 * This is a pixel budget, and it is static: each constructor overwrites it with screen area /
	 * 9, e.g. 1080 x 1920 / 9 = 230400.
	 */
	public static int maxBytes = 90000; //(显示器大小/3)^2
	
	public BitmapCache()
	{
		maxCount = 80;
		lock = new Object();
		entries = new ArrayList(); 
		maxBytes = UiStyle.screenWidth * UiStyle.screenHeight / 9;
	}
	
	// 集合项目数目
	public int size()
	{
		synchronized(lock)
		{
		  return entries.size();
		}
	}
	
	public void setMaxCount(int count)
	{
		synchronized(lock)
		{
		  maxCount = count;
		}
	}
	
	public int getMaxCount()
	{
		synchronized(lock)
		{
		  return maxCount;
		}
	}
	
	// 移除指定的项目(仅当已超时)
	public void remove(String pathName)
	{
		synchronized(lock)
		{
			if (pathName != null)
			{
				for (int i = 0;i < entries.size();i ++)
				{
					BitmapCacheEntry entry = (BitmapCacheEntry) entries.get(i);
					if (entry.key.equalsIgnoreCase(pathName))
					{
						// An entry used within the last 30 seconds is kept; the loop still stops
						// at the first matching key.
						if (System.currentTimeMillis() - entry.lastAccess > 30 * 1000)
						{
							if (entry.bitmap != null)
							{
								if (!entry.bitmap.isRecycled()) entry.bitmap.recycle();
								entry.bitmap = null;
							}
							entries.set(i, null);
							entries.remove(i);
						}
						break;
					}
				}
			}
		}
		System.gc();
	}
	
	// 清理缓存
	public void clear()
	{
		synchronized(lock)
		{
			for (int i = 0;i < entries.size();i ++)
			{
				BitmapCacheEntry entry = (BitmapCacheEntry) entries.get(i);
				if (entry.bitmap != null)
				 {
					if (!entry.bitmap.isRecycled()) entry.bitmap.recycle();
					entry.bitmap = null;
				 }
				entries.set(0, null);
			}
			
			entries.clear();
		}
		System.gc();

	}
	
	// 释放超时的项目,直到释放的像素数达到指定值
	public void trimTo(int maxBytes)
	{
		synchronized(lock)
		{
			int bytes = 0;
			
			for (int i = 0;i < entries.size();i ++)
			{
				BitmapCacheEntry entry = (BitmapCacheEntry) entries.get(i);
	
				
				// Bitmap sizes are summed as width x height pixels. With a limit of 100000 and
				// stale bitmaps of 200x300 and 300x300, the first frees 60000 and the loop goes
				// on; the second brings the total to 150000 and the loop stops.
				if (System.currentTimeMillis()-  entry.lastAccess > 30 * 1000)
				{
					if (entry.bitmap != null)
					{
						bytes += entry.bitmap.getWidth() * entry.bitmap.getHeight();

						if (!entry.bitmap.isRecycled()) entry.bitmap.recycle();
						entry.bitmap = null;
					}
					
					entries.set(i, null);
					entries.remove(i);
					// Steps back so the entry shifted into slot i by the removal is not skipped.
					i --;
					
					if (bytes >= maxBytes) break;
				}
			}
			
			

		}
		
		System.gc();
	}
	
	public Bitmap get(String pathName )
	{
		synchronized(lock)
		{
			for (int i = 0;i < entries.size();i ++)
			{
				BitmapCacheEntry entry = (BitmapCacheEntry) entries.get(i);
				
				if (entry.key == null) continue;
				if (!entry.key.equalsIgnoreCase(pathName)) continue;
				 
				entry.lastAccess = System.currentTimeMillis();
				
				Bitmap b = entry.bitmap;
				
				// A bitmap recycled outside the cache counts as a miss and its entry is removed,
				// so get never returns a recycled bitmap.
				if (b == null || b.isRecycled())
				{
					entry.bitmap = null;
					
					entries.set(i, null);
					entries.remove(i);
					b = null;
				}
				return b;
			}
		}
		
		return null;
	}
	
	// 使指定项目超时
	public boolean expire(String pathName)
	{
		synchronized(lock)
		{
			for (int i = 0;i < entries.size();i ++)
			{
				BitmapCacheEntry entry = (BitmapCacheEntry) entries.get(i);
				if (entry.key == null) continue;
				 
				if (entry.key.equalsIgnoreCase(pathName)) 
					
				{
					entry.lastAccess = 0;
					return true;
				}
			
			}
		}
		return false;
	}
	
	
	public void put(String pathName,Bitmap bitmap)
	{
		synchronized(lock)
		{
			if (pathName == null || bitmap == null) return ;
			
			boolean foundHas = false;
			
			for (int i = 0;i < entries.size();i ++)
			{
				BitmapCacheEntry entry = (BitmapCacheEntry) entries.get(i);
				if (entry.key.equalsIgnoreCase(pathName)) 
				{
					foundHas = true; break;
				}
			
			}
			
			// 不重复添加
			if (!foundHas) 
			{
				if (entries.size() >= maxCount)
				{
					BitmapCacheEntry oldEntry = (BitmapCacheEntry) entries.get(0);
					 
					if (oldEntry.bitmap != null) 
					{
						if (!oldEntry.bitmap.isRecycled()) oldEntry.bitmap.recycle();
						oldEntry.bitmap = null;
					}
 
					entries.set(0, null);
					entries.remove(0); 
				}
				entries.add(new BitmapCacheEntry(this,pathName,bitmap));
			}
		}
		
	}
	
	
}

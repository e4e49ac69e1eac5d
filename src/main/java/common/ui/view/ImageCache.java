/*
 * Keeps a list of CacheItem entries under one lock and stores their bitmaps, by entry name, in a
 * static memoryCache shared by every ImageCache. Entries are registered through load or add, using
 * the BitmapLoader set by setLoader. fetch then returns a CachedBitmap: it reads memoryCache
 * first, and otherwise loads the bitmap and, depending on the entry's policy, stores it. release,
 * demote and remove let go of a bitmap or an entry again. Without a memoryCache, fetch always
 * returns null.
 */
package common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import common.apkinfo.BitmapCache;
import common.ui.UiStyle;
import common.util2.AndroidUtils;

public class ImageCache
{
  /**
   * Not assigned in this class; while it is null, fetch returns null and no bitmap is kept.
   */
  public static BitmapCache memoryCache = null;
  protected Object lock = new Object();
  /**
   * Holds CacheItem objects; load and add each check for an existing name, compared
   * case-insensitively, before adding.
   */
  protected ArrayList entries = new ArrayList(100);
  protected Context context = null;
  protected BitmapLoader loader = null;

  public ImageCache(Context context)
  {
      this.context = context;
      try {
	  // Only logs the available memory in megabytes; failures are printed and ignored.
	  long freem = AndroidUtils.getAvailableMemory(this.context);
	  freem /= 1024L;
	  freem /= 1024L;
	  Log.w(getClass().getSimpleName(), 
		String.format("freeMem = %d M", new Object[] { freem }));
      }	catch (Exception err) {
	  err.printStackTrace();
      }
  }

  /**
   * Returns the stored object itself, not a copy, so fetch can update its level; it is only called
   * with lock held.
   */
  protected CacheItem findEntry(String name)
  {
    if (name != null) {
	int i = this.entries.size();
	for (int j = 0; ; j++) {
	    if (j >= i)
		return null;
	    CacheItem item = (CacheItem)this.entries.get(j);
	    if (item.name.equalsIgnoreCase(name))
		return item;
	}
    }
    return null;
  }

  public CacheItem load(String name, boolean create, int[] sizes)
  {
    return load(name, create, sizes, CachePolicy.AUTO);
  }

  public CacheItem load(String name, boolean create, int[] sizes, CachePolicy policy)
  {
      CacheItem result = null;
    if (name != null) {
	synchronized (this.lock) {
	    Iterator iterator = this.entries.iterator();
	    CacheItem found;
	    do {
		if (!iterator.hasNext()) {
		    found = null;
		    break;
		}
		found = (CacheItem)iterator.next();
	    } while (!found.matchesName(name));
	    // Callers get a copy, so changes they make never alter the stored entry.
	    if (found != null)
		found = new CacheItem(found);
	    result = found; 
	    if ((result == null) && (create) && (this.loader != null)) {
		result = new CacheItem();
		result.name = name;
		result.setSizes(sizes);
		result.policy = policy;
		// EVER bitmaps are loaded right away and put into memoryCache. Other policies call the
		// loader with needBitmap false, ignore its result and mark the entry NULL.
		if (result.policy == CachePolicy.EVER) {
		    Bitmap bitmap = this.loader.loadBitmap(result, this.context, true);
		    if ((bitmap != null) && (!bitmap.isRecycled()) && (memoryCache != null)) {
			memoryCache.put(result.name, bitmap);
			result.level = CacheLevel.TEMPORARY;
		    }
		} else  {
		    this.loader.loadBitmap(result, this.context, false);
		    result.level = CacheLevel.NULL;
		}
		this.entries.add(result);
		// The list keeps result and the caller receives a separate copy; with no loader set, an
		// unknown name returns null.
		CacheItem copy = new CacheItem(result);
		result = copy; 
	    }
	}
    }
    return result;
  }

  public void setLoader(BitmapLoader loader)
  {
      synchronized (this.lock) {
	  this.loader = loader;
      }
  }

  public boolean add(CacheItem item)
  {
    if (item == null) {
	return false;
    }
    // Null, nameless and duplicate items are refused with false.
    if (!item.hasName()) {
	return false;
    }
    synchronized (this.lock) {
      Iterator iterator = this.entries.iterator();
      boolean found = false;
      while (iterator.hasNext()) {
	  if (((CacheItem)iterator.next()).matchesName(item.name)) {
	      found = true;
	      break;
	  }
      }
      if (found)
	  return false;
      if (this.loader != null) {
	  if (item.policy == CachePolicy.EVER) {
	      Bitmap bitmap = this.loader.loadBitmap(item, this.context, true);
	      if ((bitmap != null) && (!bitmap.isRecycled()) && (memoryCache != null)) {
		  memoryCache.put(item.name, bitmap);
		  item.level = CacheLevel.TEMPORARY;
	      }
	  } else  {
	      this.loader.loadBitmap(item, this.context, false);
	      item.level = CacheLevel.NULL;
	  }
      }
      // Unlike load, this stores the caller's own object, so later level changes made by fetch are
      // visible through it. Without a loader the item is still added, with its level untouched.
      this.entries.add(item);
      return true;
    }

  }

  public boolean release(CachedBitmap cached)
  {
      boolean bool = false;
      try {
	  synchronized (this.lock) {
	      if ((cached != null) && (cached.entry != null)) {
		  // This level was copied into the CachedBitmap when fetch built it. NULL means
		  // memoryCache was not given the bitmap, so it is recycled here. Otherwise fetch may have
		  // handed the same Bitmap to other callers, so it is only expired in memoryCache.
		  if (cached.entry.level == CacheLevel.NULL) {
		      if ((cached.bitmap != null) && (!cached.bitmap.isRecycled())) {
			  cached.bitmap.recycle();
			  cached.bitmap = null;
			  System.gc();
		      }
		  } else if (memoryCache != null) {
		      memoryCache.expire(cached.entry.name);
		  }
		  // True whenever an entry is present, even if nothing was recycled or expired.
		  bool = true;
	      }
	  }
      } catch (Exception err) {
	  err.printStackTrace();
      }
      return bool;
  }

  /**
   * Asks memoryCache to remove the name and marks the entry NULL but keeps it listed; returns true
   * only if an entry matched.
   */
  public boolean demote(String name)
  {
    if (name != null) {
	synchronized (this.lock) {
	    if (memoryCache != null)
		memoryCache.remove(name);
	    int i = this.entries.size();
	    for (int j = 0;; j++) {
		if (j >= i)
		    break;
		CacheItem item = (CacheItem)this.entries.get(j);
		if (item.name.equalsIgnoreCase(name)) {
		    item.level = CacheLevel.NULL;
		    return true;
		}
	    }
	}
    }
    return false;
  }

  /**
   * Like demote, but also takes the entry out of the list, so load or add can register the name
   * again.
   */
  public boolean remove(String name)
  {
    if (name != null) {
	synchronized (this.lock) {
	    if (memoryCache != null)
		memoryCache.remove(name);
	    int i = this.entries.size();
	    for (int j = 0;; j++) {
		if (j >= i)
		    break;
		CacheItem item = (CacheItem)this.entries.get(j);
		if (item.name.equalsIgnoreCase(name)) {
		    this.entries.remove(j);
		    return true;
		}
	    }
	}
    }
    return false;
  }

  public CachedBitmap fetch(String name)
  {
    if ((name == null) || (name.length() == 0))
	return null;
    
    synchronized (this.lock) {
	CacheItem entry = findEntry(name);
	  // An unknown name, or a missing memoryCache, returns null without calling the loader.
	  if ((entry != null) && (memoryCache != null)) {
	      Bitmap cached = memoryCache.get(name);
	      if (cached != null) {
		  return new CachedBitmap(this, entry, cached);
	      }
	      if (this.loader != null)
		  try {
		      Bitmap bitmap = this.loader.loadBitmap(entry, this.context, true);
		      if (bitmap != null) {
			  // The level is set on the stored entry before the CachedBitmap copies it, and
			  // release later reads that copy.
			  entry.level = CacheLevel.NULL;
			  switch (entry.policy) {
			  case AUTO: 
			      // keep only bitmaps smaller than one and a half screens in memory
			      double limit = (float) UiStyle.screenWidth * UiStyle.screenHeight * 1.5D;
			      // Example: a 1080x1920 screen gives a limit of 3,110,400 pixels, so a 2000x2000
			      // bitmap (4,000,000) stays level NULL and release will recycle it.
			      if (bitmap.getWidth() * bitmap.getHeight() < limit) {
				  memoryCache.put(entry.name, bitmap);
				  entry.level = CacheLevel.TEMPORARY;
			      }
			      break;
			  case EVER:
			  case CACHE:
			      memoryCache.put(entry.name, bitmap);
			      entry.level = CacheLevel.TEMPORARY;
			      break;
			  case NO_CACHE:
			      break;
			  }
			  return new CachedBitmap(this, entry, bitmap);
		      }
		  } catch (Exception err) {
			  err.printStackTrace();
		  }
	  }
	  return null;
    }
  }
}

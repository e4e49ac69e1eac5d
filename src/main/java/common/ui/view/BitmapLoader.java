/*
 * Loads bitmaps for cache entries; ImageCache ignores the result when needBitmap is false.
 */
package common.ui.view;

import android.content.Context;
import android.graphics.Bitmap;

public abstract interface BitmapLoader
{
  public abstract Bitmap loadBitmap(CacheItem item, Context context, boolean needBitmap);
}

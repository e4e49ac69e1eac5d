/*
 * Pairs a bitmap handed out by ImageCache with a copy of its entry, and computes the source and
 * destination rectangles for centre-cropped drawing.
 */
package common.ui.view;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CachedBitmap
{
  final ImageCache cache;
  public CacheItem entry;
  public Bitmap bitmap;
  public Rect srcRect;
  public Rect dstRect;

  public CachedBitmap(ImageCache cache, CacheItem item, Bitmap bitmap)
  {
      this.cache = cache;
      this.entry = new CacheItem();
      this.bitmap = null;
      this.srcRect = null;
      this.dstRect = null;
      // A null item or a null or recycled bitmap leaves bitmap null and entry blank, so fitToSize
      // returns false.
      if ((item != null) && (bitmap != null) && (!bitmap.isRecycled())) {
	  this.entry.copyFrom(item);
	  this.bitmap = bitmap;
      }
  }

  // Crops the source rectangle so it has the aspect ratio of the destination.
  public boolean fitToSize(int dstWidth, int dstHeight)
  {
    if ((this.bitmap == null) || (dstWidth <= 0) || (dstHeight <= 0))
	return false;
    // The crop uses the entry's recorded size, not the bitmap's own width and height.
    int srcWidth = this.entry.getWidth();
    int srcHeight = this.entry.getHeight();
    if ((srcWidth <= 0) || (srcHeight <= 0))
	return false;
    
    this.dstRect = new Rect(0, 0, dstWidth, dstHeight);
    this.srcRect = new Rect(0, 0, srcWidth, srcHeight);
    float srcRatio = (float) srcWidth / srcHeight;
    float dstRatio = (float) dstWidth / dstHeight;
    
    // Worked case: a 400x300 source drawn into 200x200 gives k = (400 - 300) / 2 = 50, so srcRect
    // spans x 50 to 350, a 300x300 square. A 300x400 source drawn into 200x100 trims 125 from the
    // top and bottom instead.
    if (dstRatio > srcRatio) {
	int k = (int)((srcHeight - srcWidth / dstRatio) / 2.0F);
	this.srcRect.top += k;
	this.srcRect.bottom -= k;
    } else if (dstRatio < srcRatio) {
	int k = (int)((srcWidth - srcHeight * dstRatio) / 2.0F);
	this.srcRect.left = k;
	this.srcRect.right -= k;
    }
    return true;
  }
}

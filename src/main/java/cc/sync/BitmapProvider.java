/*
 * Adapts the bitmap-loading interface to SyncHelper.loadBitmap, passing the owning controller's
 * downloader so cached items load through it.
 */
package cc.sync;

import android.content.Context;
import android.graphics.Bitmap;

import common.ui.view.BitmapLoader;
import common.ui.view.CacheItem;

class BitmapProvider implements BitmapLoader {
	
	final AppController owner;
	BitmapProvider(AppController owner) { this.owner = owner; }

	public Bitmap loadBitmap(CacheItem obj, Context ctx,
			boolean bLarge) {
		return SyncHelper.loadBitmap(obj, ctx, bLarge, this.owner.downloader);
	}

}

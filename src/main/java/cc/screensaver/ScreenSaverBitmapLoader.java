/*
 * Supplies bitmaps to the view's image cache by passing every request straight to
 * SyncHelper.loadBitmap, with null as the last argument.
 */
package cc.screensaver;

import android.content.Context;
import android.graphics.Bitmap;

import cc.sync.SyncHelper;

import common.ui.view.BitmapLoader;
import common.ui.view.CacheItem;

class ScreenSaverBitmapLoader implements BitmapLoader {
	final ScreenSaverView view;

	ScreenSaverBitmapLoader(ScreenSaverView view) {
		this.view = view;
	}

	@Override
	public Bitmap loadBitmap(CacheItem item, Context context, boolean isURI) {
		return SyncHelper.loadBitmap(item, context, isURI, null);
	}
}

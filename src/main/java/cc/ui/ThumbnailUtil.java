/*
 * Makes and caches JPEG thumbnails in the app's temp directory. createThumbnail scales a source
 * image so its longer side is ten times the normal text size, without enlarging it, and writes the
 * result out. ensureThumbnail looks for name.thumb and, when asked, builds it from name.res.
 */
package cc.ui;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import cc.sync.AppClient;

import common.ui.UiStyle;
import common.ui.TextSize;
import common.ui.view.ImageSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ThumbnailUtil {

	public static boolean createThumbnail(String srcImagePath, String dstImagePath) {
		Bitmap bmp = null;
		Bitmap thumbnail = null;
		try {
			bmp = ImageSpec.loadFile(srcImagePath, null);
			if(bmp == null) return false;
			
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			if(bmpWidth <= 0 || bmpHeight <= 0) return false;
			
			int thumbWidth = 0;
			int thumbHeight = 0;
			// Example: a normal text size of 24 gives 240, so a 1200 by 800 image becomes 240 by
			// 160.
			if(bmpWidth > bmpHeight) {
				thumbWidth = (int) (UiStyle.textSizeFor(TextSize.NORMAL) * 10);
				thumbHeight = thumbWidth * bmpHeight / bmpWidth;
			}
			else {
				thumbHeight = (int) (UiStyle.textSizeFor(TextSize.NORMAL) * 10);
				thumbWidth = thumbHeight * bmpWidth / bmpHeight;
			}
			
			// A thumbnail larger than the source on either side falls back to the source size, so
			// a 200 by 100 image stays 200 by 100.
			if(thumbWidth > bmpWidth || thumbHeight > bmpHeight) {
				thumbWidth = bmpWidth;
				thumbHeight = bmpHeight;
			}
			
			if(thumbWidth <= 0) return false;
			
			thumbnail = ThumbnailUtils.extractThumbnail(bmp, thumbWidth, thumbHeight);
			if(thumbnail == null) return false;
		    FileOutputStream fstrm = new FileOutputStream(dstImagePath);
		    if(thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fstrm)) {
		    	fstrm.flush(); fstrm.close();
		    }
		    
		    // Read the written file back to make sure it is readable
		    File temp = new File(dstImagePath);
		    if(temp != null && temp.exists()) {
		    	FileInputStream fis = new FileInputStream(dstImagePath);
		    	byte[] buf = new byte[fis.available()];
		    	fis.read(buf);
		    	fis.close();
		    	// True only once the file exists and reads back without an exception.
		    	return true;
		    }
		    
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Both bitmaps are recycled on every exit, including the early returns.
			if(bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
				bmp = null;
			}
			if(thumbnail != null && !thumbnail.isRecycled()) {
				thumbnail.recycle();
				thumbnail = null;
			}
			System.gc();
		}
		return false;
	}
	
	public static boolean ensureThumbnail(String tempname, boolean required) {
		String thumbPath = String.format("%s/%s.thumb", AppClient.tempDir, tempname);
		File temp = new File(thumbPath);
		// An existing thumbnail counts as success without checking the source.
		boolean result = temp != null && temp.exists();
		if(!result && required) {
			String resPath = String.format("%s/%s.res", AppClient.tempDir, tempname);
			temp = new File(resPath);
			if(temp != null && temp.exists()) {
				result = createThumbnail(resPath, thumbPath);
			}
		}
		return result;
	}
	
}

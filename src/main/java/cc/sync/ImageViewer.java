/*
 * Opens a stored image in an external viewer: keyName is resolved to a file path, and if that file
 * exists an ACTION_VIEW activity with an image MIME type is started on the main activity.
 */
package cc.sync;

import android.content.Intent;
import android.net.Uri;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

import java.io.File;

class ImageViewer implements HandlerFactory
{
	final ActionRouter host;
	
	ImageViewer(ActionRouter host)
	{
		this.host = host;
	}
	
	@Override
	public Status create(String entryId, String keyName, String actionParam,
			int repeatTimes, char selectedChar, DelayedHandler handler,
			RequestSender sender, Object tag)
	{
		Status status = new Status(ErrorCode.UNKNOWN);
		if (AppClient.mainActivity != null && keyName != null)
		{
			String imgPath = null;
			// Same naming rule as the picture popup: names with no dot get ".res" appended; the
			// popup's own path (CurrentPicture.FilePath) is taken as it is.
			if (new File(keyName).isAbsolute())
			{
				imgPath = keyName;
			}
			else if (keyName.lastIndexOf('.') < 0)
			{
				// Example: keyName "photo1" becomes tempDir/photo1.res, while "photo1.jpg" becomes
				// tempDir/photo1.jpg.
				imgPath = String.format(
						"%s/%s.res"
						, AppClient.tempDir, keyName);
			}
			else
			{
				imgPath = String.format(
						"%s/%s"
						, AppClient.tempDir, keyName);
			}
			File file = new File(imgPath);
			// A missing file, main activity or keyName still returns OK, so the caller is not told
			// that nothing opened.
			if (file.exists())
			{
				Intent scvIntent = new Intent();
				scvIntent.setAction(android.content.Intent.ACTION_VIEW); 
				scvIntent.setDataAndType(Uri.fromFile(file), "image/*"); 
				AppClient.mainActivity.startActivity(scvIntent);
			}
		}
		status.type = ErrorCode.OK;
		return status;
	}
}

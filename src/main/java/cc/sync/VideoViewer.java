/*
 * Plays a stored video in an external player: the file tempDir/keyName.res, when it exists, is
 * opened with ACTION_VIEW and a video MIME type on the main activity.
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

class VideoViewer implements HandlerFactory
{
	final ActionRouter host;
	
	VideoViewer(ActionRouter host)
	{
		this.host = host;
	}
	
	@Override
	public Status create(String entryId, String keyName, String actionParam,
			int repeatTimes, char selectedChar, DelayedHandler handler,
			RequestSender sender, Object tag)
	{
		Status status = new Status(ErrorCode.UNKNOWN);
		if (AppClient.mainActivity != null)
		{
			String videoPath = String.format(
					"%s/%s.res"
					, AppClient.tempDir
					, keyName);
			File file = new File(videoPath);
			// As in the other viewers, a missing file or main activity still returns OK with
			// nothing started.
			if (file.exists())
			{
				Intent scvIntent = new Intent();  
				scvIntent.setAction(android.content.Intent.ACTION_VIEW); 
				scvIntent.setDataAndType(Uri.fromFile(file), "video/*"); 
				AppClient.mainActivity.startActivity(scvIntent);
			}
		}
		status.type = ErrorCode.OK;
		return status;
	}

}

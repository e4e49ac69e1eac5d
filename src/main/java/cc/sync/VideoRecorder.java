/*
 * Starts the system video capture for the upload step in VideoThumbnailer. The target path and
 * actionParam are stored in the session store under CurrentVideo.FilePath and VideoCapture.Params,
 * which VideoThumbnailer reads back and then removes.
 */
package cc.sync;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

import java.io.File;

class VideoRecorder implements HandlerFactory
{
	final ActionRouter host;
	
	VideoRecorder(ActionRouter host)
	{
		this.host = host;
	}
	
	@Override
	public Status create(String entryId, String ref, String actionParam,
			int repeatTimes, char selectedChar, DelayedHandler handler,
			RequestSender sender, Object tag)
	{
		Status status = new Status(ErrorCode.UNKNOWN);
		if (AppClient.mainActivity != null)
		{
			String recId = ref;
			// A null or empty ref records to tmp.vr inside tempDir.
			if (recId == null || recId.length() == 0)
			{
				recId = "tmp.vr";
			}
			String filePath = String.format("%s/%s", AppClient.tempDir, recId);
			AppClient.sessionStore.put("CurrentVideo.FilePath", filePath);
			AppClient.sessionStore.put("VideoCapture.Params", actionParam);
			Intent scvIntent = new Intent("android.media.action.VIDEO_CAPTURE");
			File file = new File(filePath);
			// Removing an older file first means a file found at this path afterwards can only
			// come from the new capture.
			if (file.exists())
			{
				file.delete();
			}
			scvIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			// set the video length
			scvIntent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT,  
					   10);// 10秒  
		    // set the video file size limit
		    scvIntent.putExtra(android.provider.MediaStore.EXTRA_SIZE_LIMIT,  
		                       1024 * 1024); // 1M  
		    // set the video image quality
		    scvIntent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY,  
		                       0);
		    // Request code 101 marks this capture when its result returns to the main activity.
		    scvIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
		    scvIntent.putExtra("CurrentVideo.FilePath", filePath);
			AppClient.mainActivity.startActivityForResult(scvIntent
					, 101);
		}
		status.type = ErrorCode.OK;
		return status;
	}

}

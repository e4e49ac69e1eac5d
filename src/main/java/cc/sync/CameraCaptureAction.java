/*
 * Launches the system camera to capture a picture into a file in AppClient.tempDir, recording the
 * file path and postback in the session store before the activity starts. It reports OK even when
 * there is no main activity and nothing is launched.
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

class CameraCaptureAction implements HandlerFactory {
	final ActionRouter owner;

	CameraCaptureAction(ActionRouter owner) {
		this.owner = owner;
	}

	@Override
	public Status create(String action, String fileName, String postback,
			int dbKey, char cumulative, DelayedHandler handler,
			RequestSender sender, Object data) {
		Status status = new Status(ErrorCode.UNKNOWN);
		if (AppClient.mainActivity != null) {
			// A null or empty file name falls back to tmp.pic, so the path becomes
			// <tempDir>/tmp.pic.
			if (fileName == null || fileName.length() == 0) {
				fileName = "tmp.pic";
			}
			String picFile = String.format("%s/%s", AppClient.tempDir, fileName);
			AppClient.sessionStore.put("CurrentPicture.FilePath", picFile);
			AppClient.sessionStore.put("CameraCapture.Params", postback);
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picFile)));
			intent.putExtra("android.intent.extra.sizeLimit", 102400);
			intent.putExtra("CameraCapture.FilePath", picFile);
			// The capture result comes back to mainActivity's onActivityResult with request code
			// 103.
			AppClient.mainActivity.startActivityForResult(intent, 103);
		}
		status.type = ErrorCode.OK;
		return status;
	}
}

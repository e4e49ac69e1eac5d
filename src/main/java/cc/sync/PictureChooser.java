/*
 * Starts the system image picker for a "choose picture" request. It first stores in
 * AppClient.sessionStore the path where the chosen picture should go and the request's
 * targetParam, under keys that outlive this call. The picker is started with
 * startActivityForResult and request code 102.
 */
package cc.sync;

import android.content.Intent;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class PictureChooser implements HandlerFactory
{
	final ActionRouter owner;
	
	PictureChooser(ActionRouter owner)
	{
		this.owner = owner;
	}
	
	@Override
	public Status create(String name, String target, String targetParam, int timeoutPower, char separator, DelayedHandler result, RequestSender sender, Object user)
	{
		Status status = new Status(ErrorCode.UNKNOWN);
		if (AppClient.mainActivity != null)
		{
			// A null or empty target falls back to "tmp_choose.pic" in AppClient.tempDir, so
			// repeated unnamed requests reuse one path.
			String fileName = target == null || target.length() == 0 ? "tmp_choose.pic" : target;
			String filePath = String.format("%s/%s", AppClient.tempDir, fileName);
			AppClient.sessionStore.put("CurrentPicture.FilePath", filePath);
			AppClient.sessionStore.put("CameraCapture.Params", targetParam);
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			AppClient.mainActivity.startActivityForResult(intent, 102);
		}
		status.type = ErrorCode.OK;
		return status;
	}
}

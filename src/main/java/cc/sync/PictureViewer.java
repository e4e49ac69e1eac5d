/*
 * Shows a stored picture in the app's own popup: the resolved path is saved under
 * CurrentPicture.FilePath in the session store, and a Form.Popup action for form_picture_view is
 * posted to the main activity.
 */
package cc.sync;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

import java.io.File;

class PictureViewer implements HandlerFactory
{
	final ActionRouter host;
	
	PictureViewer(ActionRouter host)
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
			// A keyName without a dot is stored as tempDir/name.res, while a name with a dot is
			// taken as a file name inside tempDir.
			if (keyName.lastIndexOf('.') < 0)
			{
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
			if (file.exists())
			{
				AppClient.sessionStore.put("CurrentPicture.FilePath", imgPath);
				ActionItem action = new ActionItem(
						"", "Form.Popup", "form_picture_view", "");
				AppClient.mainActivity.postAction(30, action, 0);
			}
		}
		status.type = ErrorCode.OK;
		return status;
	}

}

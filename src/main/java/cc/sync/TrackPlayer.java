/*
 * Opens the track playback popup for a stored track: the file tempDir/keyName.res must exist, and
 * its path is passed to the form_track_play popup as the TrackFilePath attribute.
 */
package cc.sync;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

import java.io.File;

class TrackPlayer implements HandlerFactory
{
	final ActionRouter host;
	
	TrackPlayer(ActionRouter host)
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
			// Unlike the picture handlers, .res is always appended, even when keyName contains a
			// dot.
			String url = String.format(
					"%s/%s.res"
					, AppClient.tempDir, keyName);
			File file = new File(url);
			if (file.exists())
			{
				ActionItem action = new ActionItem(
						"", "Form.Popup", "form_track_play"
						, String.format(
								"TrackFilePath[!attr!]%s", url));
				AppClient.mainActivity.postAction(30, action, 0);
			}
		}
		status.type = ErrorCode.OK;
		return status;
	}

}

/*
 * Handles a camera-capture action by starting the system image-capture activity with an output
 * file under AppClient.tempDir. It records that path and the action text in the session store so
 * the result handling can find them.
 */
package cc.sync;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.RequestSender;
import common.apkinfo.Status;

class CameraCaptureHandler implements HandlerFactory {

	final ActionRouter owner;
	CameraCaptureHandler(ActionRouter owner) { this.owner = owner; }
	
	public Status create(String ns, String nm, String action, int arg,
			char type, DelayedHandler timer, RequestSender sender, Object rparam) {
		Status s = new Status(ErrorCode.UNKNOWN);
		
		if (AppClient.mainActivity!=null) {
			// A null or empty name falls back to one fixed file name, so unnamed captures reuse
			// the same path.
			if (nm == null || nm.length() == 0) nm = "tmp.pic";
			String fpath = String.format("%s/%s", AppClient.tempDir, nm);					
			AppClient.sessionStore.put("CurrentPicture.FilePath", fpath);
			AppClient.sessionStore.put("CameraCapture.Params", action);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fpath)));
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100*1024);//100k				
			intent.putExtra("CameraCapture.FilePath", fpath);
			AppClient.mainActivity.startActivityForResult(intent, 100); 
		}				
		
		// OK is returned even when no main activity exists and nothing was launched.
		s.type = ErrorCode.OK;
		return s;
	}
}

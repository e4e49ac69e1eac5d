/*
 * Static helpers used across the sync layer. sendRequest runs one native request and sorts the
 * reply into a DataResult. dispatchNativeCall forwards to the WebActionDispatcher that
 * AppController installs. loadBitmap reads pictures from raw resources or tempDir, and queues
 * missing ones for download. runOnlineSession checks the server for a newer app version, waiting
 * an hour before every session after the first.
 */
package cc.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cc.jni.JNIMain;

import common.apkinfo.ApiResponse;
import common.apkinfo.ApkInfo;
import common.apkinfo.DataResult;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.view.CacheItem;
import common.ui.view.ImageSpec;

import java.io.File;

/**
 * Static helpers of the sync layer: native requests, bitmaps, config files and the web dispatcher.
 */
public class SyncHelper {
	/**
	 * Set by the AppController constructor; nothing is routed before that.
	 */
	protected static WebActionDispatcher dispatcher = null;

	/**
	 * Sends one request on a standalone handle; valid is set only for a parsed reply with status OK.
	 */
	public static DataResult sendRequest(int handle, String req, char sep, String enc) {
		DataResult result = new DataResult();
		try {
			// The request text is encoded with enc, and the reply is decoded with the same
			// charset.
			byte[] buf = JNIMain.RequestAlone(handle, req.getBytes(enc), sep);
			// A null reply means the request itself failed; an empty one is marked loaded but not
			// valid.
			if (buf == null) {
				result.message = "网络错误";
			} else if (buf.length == 0) {
				result.loaded = true;
			} else {
				result.response = new ApiResponse(buf, enc);
				if (!result.response.isParsed()) {
					result.message = "无效的数据";
				} else if (result.response.status != ErrorCode.OK) {
					// The server's error text is used when present; otherwise the message is
					// "Error = " plus the status.
					result.message = result.response.errorString != null && result.response.errorString.length() > 0
							? result.response.errorString : String.format("Error = %s", result.response.status);
				} else {
					result.valid = true;
				}
			}
		} catch (Exception e) {
			// An exception returns the result as far as it was filled, with valid still false.
			e.printStackTrace();
		}
		return result;
	}

	/** Hands a named call to the web dispatcher that the app's controller made. */
	public static Result dispatchNativeCall(String name, int flow, long content, Object data, long seq, Object extra, DelayedHandler host) {
		return dispatcher.dispatch(name, flow, content, data, seq, extra);
	}

	/** One pass of the config file sync (FileSyncThread); false when the file list could not be had. */
	public static boolean syncConfigFiles(int handle) {
		try {
			return FileSyncThread.syncFiles(handle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * res:name is a raw resource; any other name is a file in tempDir. A missing guid resource
	 * (id.res, id.thumb) is queued for download when a downloader is given.
	 */
	public static Bitmap loadBitmap(CacheItem item, Context ctx, boolean needBitmap, ResourceClient downloader) {
		String name = item != null ? item.getName() : null;
		if (name == null)
			return null;
		// Without needBitmap only the size is read (ImageCache.add/load measure this way); either
		// way the item gets the picture's size, which the views draw by.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoding only the bounds gives a null bitmap but fills outWidth and outHeight.
		opts.inJustDecodeBounds = !needBitmap;
		boolean res = name.startsWith("res:");
		// Built for "res:" names too, but only used for the file case.
		String fn = String.format("%s/%s", AppClient.tempDir, name);
		if (!res && !new File(fn).exists()) {
			int k = name.lastIndexOf('.');
			// The id is the part before the last dot. For example, "12345.res" queues 12345,
			// "x.png" gives 0, and a name with no dot gives 0, so neither is queued.
			long id = k > 0 ? ValueParser.parseLong(name.substring(0, k), 0) : 0;
			// The downloader argument only decides whether to queue; the id always goes to
			// AppClient.resourceDownloader.
			if (downloader != null && id != 0 && AppClient.resourceDownloader != null)
				AppClient.resourceDownloader.enqueue(id);
			return null;
		}
		Bitmap bitmap = res ? ImageSpec.loadResource(name.substring(4), "raw", ctx, opts) : ImageSpec.loadFile(fn, opts);
		// The size is copied only when decoding found one, so a failed decode leaves the item's
		// size alone.
		if (opts.outWidth > 0) {
			item.setWidth(opts.outWidth);
			item.setHeight(opts.outHeight);
		}
		return bitmap;
	}

	/**
	 * One online session: asks the server for the app's latest version and keeps a newer one in
	 * appStore as NewAPK.Info:package. Sessions repeat hourly.
	 */
	public static boolean runOnlineSession(Context ctx, DelayedHandler host, ResourceClient downloader, int nseq) {
		try {
			// Every session except the first waits an hour first, so calling this in a loop
			// repeats the check hourly.
			if (nseq > 0)
				Thread.sleep(3600000);
			int net = JNIMain.CreateRequestAlone(0);
			// A handle of 0 skips this session, and true is still returned so the next one runs.
			if (net == 0)
				return true;
			String pkg = ctx.getPackageName();
			// The fields, Type "AppInfo" and the package name, are separated by '\1'.
			String req = String.format("Target=\"Sync.QueryInfo\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"Type,Target\";Version=\"%d\";%c%s%c%s%c",
					0, AppClient.versionCode, '\1', "AppInfo", '\1', pkg, '\1');
			DataResult r = sendRequest(net, req, '\1', "GBK");
			// The handle is released right after the one request, before the reply is parsed.
			JNIMain.ReleaseRequestAlone(net);
			if (r.isStringTable()) {
				// Only the first InfoStr field is used; its text holds quoted attributes such as
				// VersionCode, VersionName, Introduce, FileSize and FileCRC32.
				for (int i = 0; i < r.response.fieldNames.length; i++) {
					if (!r.response.fieldNames[i].equalsIgnoreCase("InfoStr"))
						continue;
					ApkInfo apk = new ApkInfo();
					apk.packageName = pkg;
					NamedValue[] nvs = TextUtils.parseQuotedAttributes(r.response.strings.get(i));
					for (int j = 0; nvs != null && j < nvs.length; j++) {
						if (nvs[j].matchesKey("VersionCode"))
							apk.versionCode = ValueParser.parseInt(nvs[j].value, 0);
						else if (nvs[j].matchesKey("VersionName"))
							apk.versionName = nvs[j].value;
						else if (nvs[j].matchesKey("Introduce"))
							apk.description = nvs[j].value;
						else if (nvs[j].matchesKey("FileSize"))
							apk.size = ValueParser.parseLong(nvs[j].value, 0);
						else if (nvs[j].matchesKey("FileCRC32"))
							apk.checksum = ValueParser.parseInt(nvs[j].value, 0);
					}
					// Only a version code above the installed one is stored, so an equal or older
					// reply leaves appStore unchanged.
					if (apk.versionCode > AppClient.versionCode)
						AppClient.appStore.put(String.format("NewAPK.Info:%s", pkg), apk);
					break;
				}
			}
		} catch (InterruptedException e) {
			// Only an interrupt during the wait gives false.
			return false;
		}
		return true;
	}
}

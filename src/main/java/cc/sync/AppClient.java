/*
 * Holds the app's process-wide state in static fields: the main activity and controller, two keyed
 * stores, the folders, the bitmap cache and the background workers. initialize fills them in a
 * fixed order. It sets the screen metrics and caches, then the folders, the view defaults, the
 * native client, the controller, the image loader and the page-token resolver, and finally starts
 * the workers. shutdown stops the controller, flags each worker to stop under its lock, and
 * uninitializes the native client. getValue is the lookup that page tokens and views use to read
 * stored values by name.
 */
package cc.sync;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;

import cc.jni.JNIMain;

import common.apkinfo.BitmapCache;
import common.apkinfo.DelayedHandler;
import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.ui.UiStyle;
import common.ui.view.ViewElement;
import common.ui.view.ImageCache;
import common.ui.view.StringResolver;
import common.ui.view.TouchDetector;
import common.util.KeyedList;
import common.util2.AndroidUtils;
import common.util2.StorageUtils;

import icar.app.ECM.HCXY.CCActivity;
import icar.app.ECM.HCXY.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's global state: the activity, the stores, the folders, the caches and the workers.
 */
public class AppClient {
	public static CCActivity mainActivity = null;
	public static AppController mainLogic = null;
	/**
	 * Session values, read by "Session:" tokens and getValue; cleared on every initialize.
	 */
	public static KeyedList sessionStore = new KeyedList(16, KeyedList.defaultMatcher);
	/**
	 * App-wide values such as NewAPK.Info entries, read by "Application:" names or bare keys.
	 */
	public static KeyedList appStore = new KeyedList(64, KeyedList.defaultMatcher);
	public static BitmapCache memoryCache = null;
	public static MessageSender syncWorker = null;
	public static ResourceDownloader messageWorker = null;
	public static ResourceDownloader resourceDownloader = null;
	public static ChatWatcher chatWatcher = null;
	public static String tempDir = null;
	public static String dataDir = null;
	public static String sdcardDir = null;
	public static int versionCode = 0;

	/**
	 * Sets up the device values, the native client and the workers; false stops the app.
	 */
	public static boolean initialize(Activity activity, DelayedHandler handler) {
		Context ctx = activity.getApplicationContext();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		UiStyle.screenWidth = dm.widthPixels;
		UiStyle.screenHeight = dm.heightPixels;
		TouchDetector.initSlop();

		// ImageCache and AppClient share one BitmapCache instance.
		ImageCache.memoryCache = new BitmapCache();
		memoryCache = ImageCache.memoryCache;
		
		PackageInfo pi = AndroidUtils.getPackageInfo2(ctx);
		// Without package info the app stops before any folder, native or worker setup runs.
		if (pi == null)
			return false;
		versionCode = pi.versionCode;
		dataDir = StorageUtils.getDirectory("data", ctx);
		sdcardDir = StorageUtils.getDirectory("sdcard", ctx);
		tempDir = StorageUtils.getDirectory("temp", ctx);
		// The temp folder is created up front because the native log, the file cache and the
		// workers all write into it.
		new File(tempDir).mkdirs();
		// The cache keys (file://, efile://) live in tempDir, where the config sync puts its files.
		FileCache.setDirs(tempDir, StorageUtils.getDirectory("cache", ctx));

		ViewElement.themeCache = handler;
		ViewElement.viewCount = 30;
		ViewElement.defaultText = tempDir;

		// Static fields outlive the activity while the process lives, so stale values from an
		// earlier run are dropped here.
		sessionStore.clear();
		appStore.clear();

		// The native client must be set up before AppController is built, since the controller and
		// its router send requests through JNIMain.
		JNIMain.Initialize(ctx.getPackageName(), String.format("%s/client.log", tempDir), ctx.getPackageName(), dataDir);
		JNIMain.SetServer(ctx.getString(R.string.server_host), ctx.getResources().getInteger(R.integer.server_port), 10000, 30000);

		// Built after tempDir, sessionStore and versionCode are set, because the ActionRouter it
		// creates reads them to construct the map modules.
		mainLogic = new AppController(activity, handler);
		UiStyle.defaultTheme = new ImageCache(ctx);
		UiStyle.defaultTheme.setLoader(new BitmapProvider(mainLogic));
		// Page tokens {#Name#}: AppName and VersionName from the package, String:name from the app's
		// strings (empty when it has none), Session:key and the rest through getValue. An unknown
		// token stays for the form ({#Value:key#}); an unset session value is empty.
		final String appName = String.valueOf(pi.applicationInfo.loadLabel(ctx.getPackageManager())), versionName = pi.versionName;
		// Replaces each {#Name#} token in turn. For example, "{#AppName#} {#Session:user#}"
		// becomes the label, then a space, then sessionStore's "user" value, or "" if that value
		// is unset.
		UiStyle.currentTheme = new StringResolver() {
			public String resolveString(String text, Context context) {
				if (text == null)
					return null;
				Matcher m = Pattern.compile("\\{#(.+?)#\\}").matcher(text);
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					String name = m.group(1), lname = name.toLowerCase(), v;
					if (lname.startsWith("string:")) {
						// substring(7) drops the "string:" prefix while keeping the name's case; a
						// name with no matching resource gives id 0 and an empty value.
						int id = ctx.getResources().getIdentifier(name.substring(7), "string", ctx.getPackageName());
						v = id != 0 ? ctx.getString(id) : "";
					} else {
						v = lname.equals("appname") ? appName : lname.equals("versionname") ? versionName : getValue(name);
					}
					// quoteReplacement stops '$' or '\' in a value from being read as group
					// references. A null non-session value puts the original token back, so
					// "{#Value:k#}" survives for the form.
					m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : lname.startsWith("session:") ? "" : m.group()));
				}
				return m.appendTail(sb).toString();
			}
		};
		// Started only after the theme loader and resolver are in place, since the controller's
		// threads may draw or resolve text.
		mainLogic.start();

		// One downloader object fills both fields.
		resourceDownloader = messageWorker = new ResourceDownloader();
		resourceDownloader.start();
		syncWorker = new MessageSender();
		syncWorker.setBaseDir(tempDir);
		syncWorker.setChannel(ctx.getPackageName());
		syncWorker.start();
		chatWatcher = new ChatWatcher();
		chatWatcher.setBaseDir(tempDir);
		chatWatcher.setChannel(ctx.getPackageName());
		chatWatcher.start();
		return true;
	}

	public static void shutdown(Activity activity) {
		if (mainLogic != null)
			mainLogic.shutdown();
		// messageWorker isn't listed separately because it is the same object as
		// resourceDownloader.
		SyncWorker[] workers = { resourceDownloader, syncWorker, chatWatcher };
		for (SyncWorker w : workers) {
			if (w != null) {
				// The flag is set under each worker's own lock, the same lock the workers use for
				// their state.
				synchronized (w.lock) {
					w.stopped = true;
				}
			}
		}
		// The native client is shut down last, after the threads have been told to stop.
		JNIMain.Uninitialize();
	}

	public static void onPause() {
		app.car.PollingThread.setPaused(true);
	}

	public static void onResume() {
		app.car.PollingThread.setPaused(false);
	}

	/**
	 * Page text named by a view: file:// or efile:// cache, session:key, application:key or an
	 * appStore key.
	 */
	public static String getValue(String name) {
		if (name == null)
			return null;
		// File cache keys come before the prefix checks, so a cache key is never looked up in
		// either store.
		if (FileCache.isCacheKey(name)) {
			NamedValue nv = FileCache.readCached(name, null, false);
			return nv != null ? nv.value : null;
		}
		String lname = name.toLowerCase();
		// The prefix is matched without case, but the key keeps its case: "SESSION:User" reads
		// sessionStore's "User".
		if (lname.startsWith("session:"))
			return (String) sessionStore.get(name.substring(8));
		if (lname.startsWith("application:"))
			return (String) appStore.get(name.substring(12));
		return (String) appStore.get(name);
	}
}

/*
 * Drives the app's work. It owns the ActionRouter, the RequestFactory sender, the resource
 * downloader, a polling thread and a request keeper, and it installs the web dispatcher into
 * SyncHelper. start launches the downloader and the two threads; shutdown stops the keeper by
 * flag, interrupts polling and shuts the downloader down. execute runs each action on its own
 * TaskThread, and loadIcons sends Resource.Download items to the downloader while keeping the
 * popup that cancelDownload later closes.
 */
package cc.sync;

import android.content.Context;

import cc.ui.ProgressMessageDialog;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.RequestSender;

import java.util.ArrayList;

/**
 * The app's logic (AppClient.mainLogic): runs actions as tasks through the ActionRouter, answers
 * requests through RequestFactory and owns the downloader and the background threads.
 */
public class AppController {
	public Context context;
	/** The UI handler (the activity's event sink); host and handler are the same. */
	public DelayedHandler host;
	public DelayedHandler handler;
	public RequestSender listener;
	public ActionRouter dispatcher;
	ResourceClient downloader;
	/**
	 * The popup given to loadIcons; it is cleared by cancelDownload.
	 */
	ProgressMessageDialog dialog = null;
	Object mutex = new Object();
	ArrayList<TaskKey> pending = new ArrayList<TaskKey>();
	protected PollingThread polling;
	protected RequestKeeper keeper;

	public AppController(Context context, DelayedHandler host) {
		this.context = context;
		this.host = this.handler = host;
		this.dispatcher = new ActionRouter(context, host);
		this.listener = new RequestFactory(this);
		// SyncHelper.dispatchNativeCall depends on this static being set, so native calls can only
		// be routed once a controller has been built.
		SyncHelper.dispatcher = new WebActionDispatcher("web", context, host);
		this.downloader = new ResourceClient();
		// The sender has to be set before the callback, so the download listener sees a downloader
		// that can already send.
		this.downloader.setSender(listener, host);
		this.downloader.addCallback(new DownloadListener(this), host);
		this.polling = new PollingThread(this);
		this.keeper = new RequestKeeper(this);
	}

	public void start() {
		downloader.start2();
		polling.start();
		keeper.start();
	}

	public void shutdown() {
		// The keeper is stopped through its flag under its lock, while polling is interrupted
		// instead.
		synchronized (keeper.lock) {
			keeper.stopped = true;
		}
		polling.interrupt();
		downloader.shutdown();
	}

	/** Cancels the running resource download and closes its progress popup (ProgressMessageDialog's message 100). */
	public void cancelDownload() {
		downloader.cancelPending("Resource.Download");
		if (dialog != null)
			dialog.getHandler().enqueue(100, null, 0);
		// Cleared even when no popup was open, so a later cancel sends nothing to an old dialog.
		dialog = null;
	}

	public RequestSender getController() {
		return listener;
	}

	public RequestSender getSender() {
		return listener;
	}

	public RequestSender getRequestSender() {
		return listener;
	}

	/** Runs one action on its own task thread; a task that is not silent gets a progress dialog. */
	public void execute(ActionItem a) {
		TaskThread t = new TaskThread(this, a);
		// An action shows a progress dialog unless its "silence" attribute parses true; no dialog
		// is made while there is no main activity.
		if (!common.apkinfo.ValueParser.parseBoolean(a.getAttribute("silence"), false) && AppClient.mainActivity != null)
			t.setDialog(new ProgressMessageDialog(AppClient.mainActivity, a.label, false));
		t.start();
	}

	/** Starts the actions of a popup: a Resource.Download goes to the downloader, with the popup showing its progress. */
	public void loadIcons(ActionItem a1, ActionItem a2, ActionItem a3, ProgressMessageDialog popup) {
		// Null slots are skipped; only an item tagged Resource.Download goes to the downloader,
		// with its value as the name and its target as the FileSize/FileCRC32 attributes.
		this.dialog = popup;
		for (ActionItem a : new ActionItem[] { a1, a2, a3 }) {
			if (a == null)
				continue;
			if (a.matchesTag("Resource.Download"))
				downloader.download(a.value, a.target);
			else
				execute(a);
		}
	}
}

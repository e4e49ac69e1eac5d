/*
 * Maps an action's tag to the handler that runs it. The constructor builds one array of
 * NamedHandler entries. It holds the fixed actions, the chat and input helpers, request entries
 * wrapped by entry(), and then the map modules' actions appended at the end. dispatch scans that
 * array for the first name match and hands the item's fields to the handler's create. The context,
 * the listener and the SoundPlayer are shared by every handler built with this router.
 */
package cc.sync;

import android.content.Context;

import cc.ui.SoundPlayer;

import common.apkinfo.ActionItem;
import common.apkinfo.DataResult;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ErrorCode;
import common.apkinfo.HandlerFactory;
import common.apkinfo.NamedHandler;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.Status;
import common.ui.view.FileViewElement;
import common.ui.view.ViewElement;

import java.io.File;

/**
 * Routes an action item to the handler named by its tag (first match, case ignored).
 */
public class ActionRouter {
	public Context context = null;
	public DelayedHandler listener = null;
	/**
	 * Filled once in the constructor and replaced by the concatenated array at its end; dispatch
	 * only reads it.
	 */
	protected NamedHandler[] handlers = null;
	/** Plays Voice.Play's sound: a voice FILE element's file, a voice message on the users' map. */
	protected SoundPlayer voice = null;

	public ActionRouter(Context context, DelayedHandler listener) {
		this.context = context;
		this.listener = listener;
		// First match wins, case ignored. Names without a sender in the tree follow their class.
		PostbackRequestHandler postback = new PostbackRequestHandler(this);
		voice = new SoundPlayer(context);
		// Order matters, because dispatch stops at the first match: an earlier name hides any
		// later entry that has the same name.
		handlers = new NamedHandler[] {
			new NamedHandler("Form.Postback", postback),
			new NamedHandler("FormPostback", postback),
			new NamedHandler("App.ChooseActions", new ChooseMenuAction(this)),
			new NamedHandler("Edit.DropList.Select", new DropListAction(this)),
			new NamedHandler("Edit.Date.Select", new PageOpenAction(this)),
			new NamedHandler("Picture.View", new PictureViewer(this)),
			new NamedHandler("Picture.ExView", new ImageViewer(this)),
			new NamedHandler("Video.ExView", new VideoViewer(this)),
			new NamedHandler("Track.View", new TrackPlayer(this)),
			new NamedHandler("Track.GetFile", new TrackGetFileHandler(this)),
			new NamedHandler("Voice.Play", new HandlerFactory() {
				// the file under the temp folder, named as Picture.View names its picture (no dot: <id>.res)
				public Status create(String parentId, String value, String target, int handle, char sep, DelayedHandler progress, RequestSender sender, Object userData) {
					// A value with no dot gets ".res" added, and one with a dot is used as is. For
					// example, "4711" plays tempDir/4711.res and "a.amr" plays tempDir/a.amr.
					voice.play(String.format(value.lastIndexOf('.') < 0 ? "%s/%s.res" : "%s/%s", AppClient.tempDir, value));
					return new Status(ErrorCode.OK);
				}
			}),
			new NamedHandler("File.Delete", new HandlerFactory() {
				// a FILE element's file (its Delete mode, once its prompt is answered; its Clear), inside the files' folder only; the form on top is laid out and drawn again without it
				public Status create(String parentId, String value, String target, int handle, char sep, DelayedHandler progress, RequestSender sender, Object userData) {
					// A null value, or one that FileViewElement rejects, is refused with
					// INVALID_INPUT before anything is deleted.
					if (value == null || !FileViewElement.isInsideBase(value))
						return new Status(ErrorCode.INVALID_INPUT);
					// The name is resolved against ViewElement.defaultText, which
					// AppClient.initialize sets to tempDir. The delete's result is not checked, so
					// the form is refreshed and OK is returned even if nothing was removed.
					new File(ViewElement.defaultText, value).delete();
					listener.enqueue(11, null, 0);
					return new Status(ErrorCode.OK);
				}
			}),
			new NamedHandler("ExInput.EntityCameraCapture", new CameraCaptureAction(this)),
			new NamedHandler("ExInput.CameraCapture", new CameraCaptureHandler(this)),
			new NamedHandler("ExInput.ChoosePicture", new PictureChooser(this)),
			new NamedHandler("ExInput.VideoCapture", new VideoRecorder(this)),
			new NamedHandler("ExInput.UploadVideo", new VideoThumbnailer(this)),
			new NamedHandler("ExApp.Run", new LaunchOrInstallAppAction(this)),
			new NamedHandler("ExApp.Open", new OpenOrDownloadAppAction(this)),
			new NamedHandler("ExApp.Menu", new AppListViewAction(this)),
			new NamedHandler("App.OpenURL", new ViewUrlAction(this)),
			new NamedHandler("App.CopyText", new CopyTextAction(this)),
			new NamedHandler("App.Share", new ShareAction(this)),
			new NamedHandler("App.SendSM", new SmsAction(this)),
			new NamedHandler("App.Toast", new ToastAction(this)),
			new NamedHandler("App.ShowMessage", new ShowMessageHandler(this)),
			new NamedHandler("App.OpenSettings", new OpenSettingsPopupAction(this)),
			new NamedHandler("App.AboutInit", new MainFormInitAction(this)),
			new NamedHandler("App.Exit", new ExitAppAction(this)),
			new NamedHandler("Info.SysNotify", new NotifyAction(this)),
			new NamedHandler("Dialog.Upgrade", new UpgradeDialogAction(this)),
			new NamedHandler("Chat.Initialize", new ChatInitAction(this)),
			ChatHelper.sendShareSM, ChatHelper.selectContactsInit, ChatHelper.setFormTitle,
			ChatHelper.removingUsers, ChatHelper.setUsers, ChatHelper.refreshChatsList,
			ChatHelper.copyText, ChatHelper.reSent, ChatHelper.deleteUnSent,
			InputConfig.numberSelect, InputConfig.numberInit, InputConfig.plateWordInit,
			InputConfig.plateWordSelect, InputConfig.plateNoSelect, InputConfig.plateBackspace,
			entry(FormActions.invalidate), entry(FormActions.topFormId), entry(FormActions.postbackValues),
			entry(FormActions.getFormValue), entry(FormActions.setFormValue), entry(FormActions.getViewValue),
			entry(FormActions.setViewValue), entry(FormActions.setViewValues), entry(FormActions.translateString),
			entry(FormActions.relayout),
			entry(ChatActions.chatFilesList), entry(ChatActions.tempPath),
			entry(UserActions.contactsIds), entry(UserActions.userLocation), entry(UserActions.carLocation)
		};
		// The map modules (app.*): users on the map, car tracking and playback, car status, car part selection.
		NamedHandler[] modules = new app.car.CarPlayModule(null, AppClient.sessionStore, AppClient.versionCode, "", AppClient.tempDir, context.getPackageName()).getActions();
		// The module actions go after the fixed table, so a module name that repeats a fixed one
		// is never reached.
		handlers = java.util.stream.Stream.concat(java.util.Arrays.stream(handlers), java.util.Arrays.stream(modules)).toArray(NamedHandler[]::new);
	}

	/** A request entry run as an action: the item's target is the request's data. */
	static NamedHandler entry(final ActionEntry ae) {
		// Wraps a request-style ActionEntry so that it can be run as an action under the entry's
		// own name.
		return new NamedHandler(ae.name, new HandlerFactory() {
			public Status create(String parentId, String value, String target, int handle, char sep, DelayedHandler progress, RequestSender sender, Object userData) {
				// Only the item's target is passed on, as the request data; the sequence is always
				// 0, and parentId, value and the progress handler are dropped.
				Result r = ae.handler.dispatch(handle, sep, target, 0, userData);
				// A null result or one that is not complete both become UNKNOWN, so a caller can't
				// tell those two cases apart.
				return new Status(r != null && r.complete ? ErrorCode.OK : ErrorCode.UNKNOWN);
			}
		});
	}

	public DataResult sendRequest(int handle, String req, char sep) {
		// Requests from this router are always encoded as GBK.
		return SyncHelper.sendRequest(handle, req, sep, "GBK");
	}

	/** An unknown tag is not run and gives an UNKNOWN status. */
	public Status dispatch(ActionItem a, int handle, char sep, DelayedHandler progress, RequestSender sender, Object userData) {
		if (a != null) {
			// A linear scan; entries whose handler is null are skipped instead of matched.
			for (NamedHandler h : handlers) {
				if (h.handler != null && h.matchesName(a.tag))
					return h.handler.create(a.parentId, a.value, a.target, handle, sep, progress, sender, userData);
			}
		}
		return new Status(ErrorCode.UNKNOWN);
	}
}

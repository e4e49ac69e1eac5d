/*
 * An ActionDispatcher whose table holds every web action this package serves. The constructor
 * builds the table after the base fields are set.
 */
package cc.sync;

import android.content.Context;

import common.apkinfo.DelayedHandler;

public class WebActionDispatcher extends ActionDispatcher {

	public WebActionDispatcher(String name, Context context, DelayedHandler handler) {
		super(name, context, handler);
		// Order would matter only if names collided, since ActionDispatcher takes the first
		// case-insensitive match; none here collide. The user, chat and form entries are static
		// and shared by every dispatcher. The rest are made per instance with this as owner, and
		// some of them use it to reach its context. The four RequestS entries map to the native
		// stand-alone calls for send, create, release and cancel.
		actions = new ActionEntry[] { 
			// User Actions
			UserActions.contactsIds, UserActions.userLocation, UserActions.carLocation, 
			// Chat Actions
			ChatActions.chatFilesList, ChatActions.tempPath, 
			// Form Actions
			FormActions.invalidate, 
			FormActions.topFormId, FormActions.postbackValues, FormActions.getFormValue, FormActions.setFormValue, 
			FormActions.getViewValue, FormActions.setViewValue, FormActions.setViewValues, 
			FormActions.translateString, FormActions.relayout, 

			new ActionEntry("Map.GetBetterScale", new MapScaleAction(this)), 
			new ActionEntry("Sync.GetNewMsgsIds", new SyncNewMsgsAction(this)), 
			new ActionEntry("Session.GetData", new SessionDataAction(this)), 
			new ActionEntry("GetContext", new GetContextAction(this)), 
			new ActionEntry("Resource.Download", new ResourceDownloadAction(this)), 
			new ActionEntry("Action.Do", new ActionDoAction(this)), 
			new ActionEntry("Action.Cancel", new ActionCancelAction(this)), 
			new ActionEntry("System.Exit", new SystemExitAction(this)), 
			new ActionEntry("Dialog.Close", new DialogCloseAction(this)), 
			new ActionEntry("Dialog.Confirm", new DialogConfirmAction(this)), 
			new ActionEntry("APK.Update.Dialog", new ApkUpdateDialogAction(this)), 
			new ActionEntry("APK.Install", new ApkInstallAction(this)), 
			new ActionEntry("APK.Download", new ApkDownloadAction(this)), 

			// Alone CMD Actions
			new ActionEntry("RequestS", new RequestAloneAction(this)), 
			new ActionEntry("RequestS0", new CreateRequestAloneAction(this)), 
			new ActionEntry("RequestS1", new ReleaseRequestAloneAction(this)), 
			new ActionEntry("RequestS2", new CancelRequestAloneAction(this))
		};
	}
}

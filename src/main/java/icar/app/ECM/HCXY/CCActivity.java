/*
 * Hosts the app's form UI: it starts with a first-page view and swaps content views as FormManager
 * pushes and pops forms or popups. Most form calls hold lock, because other threads call them
 * while the UI uses formManager. Work is posted to eventSink, with message 30 carrying an
 * ActionItem. Actions can arrive in the launch intent, in a cached enter action or by broadcast,
 * and they wait in pendingAction or actionAfterLogin until a form is shown. The activity also
 * places the voice recorder's prompt over the top form and handles the camera, gallery and video
 * results.
 */
package icar.app.ECM.HCXY;

import app.car.PollingThread;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import cc.sync.AppClient;
import cc.ui.FormManager;
import cc.ui.Control;
import cc.ui.FormContainer;
import cc.ui.UpdateDialog;
import cc.ui.ActionConfig;
import cc.ui.ItemConfig;
import cc.ui.PopupDialog;
import cc.ui.ProgressMessageDialog;
import cc.view.FirstPageView;
import cc.view.PictureView;
import cc.view.WelcomeView;

import common.apkinfo.ActionItem;
import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.apkinfo.ServiceBinder;
import common.apkinfo.DelayedHandler;
import common.apkinfo.ValueParser;
import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.DrawView;
import common.ui.view.ElementStyle;
import common.ui.view.ImageSpec;
import common.ui.view.VoiceRecorderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Welcome/First Page Related functions.
 * Form related functions.
 *
 */
public class CCActivity extends Activity {

	/**
	 * Static, so it outlives activity instances; showForm, showDialogForm and onResume post it
	 * with a 500 ms delay and then clear it.
	 */
	public static ActionItem pendingAction = null;
	/** A broadcast command that waits for the next login (ActionAfterLogin, taken while signed out). */
	protected static ActionItem actionAfterLogin = null;
	public static ServiceBinder syncClient = new ServiceBinder();
	protected static ServiceBinder syncClientShared = new ServiceBinder();
	protected static Activity activeActivity = null;

	/**
	 * Guards formManager; getCurrentForm reads it without taking this lock.
	 */
	protected Object lock = new Object();
	protected FormManager formManager = new FormManager();
	protected PageType state = PageType.FIRST_PAGE;
	protected long timestamp = 0;
	protected FirstPageView firstPageView = null;
	protected WelcomeView welcomeView = null;
	protected PowerManager.WakeLock wakeLock = null;
	protected UpdateDialog formDialog = null;
	
	/**
	 * Every postAction call ends up in this handler's queue.
	 */
	protected UiMessageHandler eventSink = new UiMessageHandler(this);
	
	public String getCurrentFormName() {
		synchronized(lock) {
			String formName = formManager.updateActivePage();
			return formName;
		}
	}
	
	public void postAction(int what, int arg1, int arg2, Object obj, long delay) {
		eventSink.enqueue(what, arg1, arg2, obj, delay);
	}
	
	public void postAction(int what, Object obj, long delay) {
		eventSink.enqueue(what, obj, delay);
	}
	
	protected void showPopup(ActionConfig params) {
		if(params == null) return;
		
		// Without a cancel icon, no popup is shown at all.
		if(params.cancelIcon == null) {
			return;
		}
		
		ProgressMessageDialog popup = new ProgressMessageDialog(activeActivity, params.title, false);

		popup.setCallback(AppClient.mainLogic.getController(), eventSink);

		popup.setIcon(params.icon);

		popup.setMessage(params.label);
		popup.setDetail(params.info);
		popup.setStatus(params.subInfo);
		popup.setShowConfirm(true);

		popup.setCancelLabel(params.cancelText);
		popup.setBusyText(params.actionDesc);

		popup.setConfirmLabel(params.confirmTitle);
		popup.setConfirmPrompt(params.confirmStr);
		
		if(params.cancelAction != null) {
			popup.setPendingAction2(params.cancelAction.tag, params.cancelAction.data);
		}
		// The popup cannot be dismissed with Back; it closes only through its own buttons and
		// callback.
		popup.setCancelable(false);
		
		popup.show();
		// Icons are loaded after show(), into the popup that is already on screen.
		AppClient.mainLogic.loadIcons(params.cancelIcon, params.confirmIcon, params.extraIcon, popup);
	}

	public void setFormText(String htmlContent) {
		synchronized(lock) {
			this.formManager.refreshForm(htmlContent);
		}
	}
	
	public boolean showForm(ItemConfig params, Activity parent) {
		synchronized(lock) {
			boolean ret = false;
			
			if(params != null && parent != null) {
				formManager.setScreenWidth(UiStyle.screenWidth);
				formManager.setScreenHeight(UiStyle.screenHeight);
				
				ViewGroup activity = formManager.activateForm(params.title, params.message, parent, true);
				if(activity != null) {
					parent.setContentView(activity);
					if(activity instanceof FormContainer) {
						((FormContainer)activity).sendMessage(10001, null, 500);
					}
					Log.w("ActivateForm", String.format("setContentView(%s, %s)", params.title, activity));
					
					// Done before the pendingAction check, so a login action runs on this same
					// form; if both are set, the login action replaces pendingAction.
					if(actionAfterLogin != null && AppClient.sessionStore.get("session_id") != null) {
						pendingAction = actionAfterLogin;
						actionAfterLogin = null;
					}
					if(pendingAction != null) {
						Log.w("ActivateForm", String.format("EnterAction"));
						postAction(30, pendingAction, 500);
						pendingAction = null;
					}
					ret = true;
				}
			}
			
			return ret;
		}
	}
	
	public boolean showDialogForm(ItemConfig params, Context parent, boolean backToTop) {
		synchronized(lock) {
			if(params == null) {
				return false;
			}
			
			formManager.setScreenWidth(UiStyle.screenWidth);
			formManager.setScreenHeight(UiStyle.screenHeight);
			PopupDialog popup = new PopupDialog(parent, true);
			
			ViewGroup activity = formManager.showPopup(params.title, params.message, parent, popup, true, backToTop);
			// The popup is shown only when the form built a FormContainer; otherwise nothing
			// appears and false is returned.
			if(activity == null || !(activity instanceof FormContainer)) {
				return false;
			}
			
			popup.show();
			// Unlike showForm, a popup form never promotes actionAfterLogin.
			if(pendingAction != null) {
				Log.w("ActivateForm", String.format("EnterAction"));
				postAction(30, pendingAction, 500);
				pendingAction = null;
			}
			
			return true;
		}
	}

	public boolean updateValue(String xPath, String xmlContent) {
		synchronized(lock) {
			return this.formManager.setEmotion(xPath, xmlContent);
		}
	}

	public boolean setBusy(boolean busy) {
		synchronized(lock) {
			this.formManager.setFormEnabled(busy);
			return false;
		}
	}

	public String getFormTitle() {
		synchronized(lock) {
			return this.formManager.getActivePage();
		}
	}

	public boolean sendEvent(String key, String value) {
		synchronized(lock) {
			return this.formManager.setFormOption(key, value);
		}
	}

	public boolean dismissForm(boolean recover) {
		synchronized(lock) {
			boolean killActivity = false;
			PopupDialog dialog = this.formManager.getCurrentPopup();
			
			// An open popup is closed first; a page is popped only when no popup exists.
			if(dialog != null) {
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
			} else {
				ViewGroup activity = this.formManager.popInstance();
				if(activity == null) {
					// With an empty page stack, message -1 is posted, and the recover step below
					// is skipped.
					postAction(-1, null, 0);
					killActivity = true;
				} else {
					setContentView(activity);
				}
			}

			if(recover && !killActivity) {
				// Posts message 16 after 110 ms; it is skipped when the stack is emptied, and the
				// method always returns false.
				postAction(16, null, 110);
			}
			return false;
		}
	}

	public NamedValue[] getFormItems(String formName) {
		synchronized(lock) {
			NamedValue[] list = null;
			Control form = this.formManager.getForm(formName);
			if(form == null) {// If the form is not found, then get the topmost form.
				form = this.formManager.getTopForm();
			}
			if(form != null) {
				list = form.getActions();
			}
			return list;
		}
	}

	public String getFormValue(String formName, String key) {
		synchronized(lock) {
			return this.formManager.getFormValue(formName, key);
		}
	}

	public boolean isFormVisible(String formName) {
		synchronized(lock) {
			return this.formManager.relayoutForm(formName);
		}
	}

	protected void exitApp() {
		// Ends the whole process, not just this activity.
		System.exit(0);
	}

	public DelayedHandler getEventSink() {
		return eventSink;
	}

	public Activity getActivity() {
		return this;
	}

	/** Shows text as a toast (ToastAction), on the UI thread: the action runs on a task thread. */
	public void handleAction(String name, final String text) {
		// The name is ignored; only the text is shown.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(CCActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** The voice recorder's prompt (Prompt.Show, Prompt.Update), drawn by VoiceRecorderView.defaultStyle over the form on top. */
	protected DrawView promptView = null;
	public final ElementStyle promptStyle = new ElementStyle();

	/** "hide" takes the prompt away; anything else shows it afresh over the popup form on top, else over the activity's form. */
	protected void showPrompt(String mode) {
		// Created once per activity; the two pictures are set only on that first creation.
		if(promptView == null) {
			promptView = new DrawView(this);
			promptView.setDrawer(VoiceRecorderView.defaultStyle, promptStyle);
			promptStyle.normalImage = new ImageSpec("res:icon_mic,BOX,0xE0,0,,,0,0");
			promptStyle.pressedImage = new ImageSpec("res:icon_cancel,BOX,0xA0,0,,,0,0");
		}
		// A view can have only one parent, so the prompt is detached before every show and on
		// hide.
		if(promptView.getParent() != null) {
			((ViewGroup) promptView.getParent()).removeView(promptView);
		}
		if(!"hide".equalsIgnoreCase(mode)) {
			// The drawer reads promptStyle on the UI thread, so changes are made under its lock;
			// the hint and level are cleared for a fresh prompt.
			synchronized(promptStyle.lock) {
				promptStyle.hint = "";
				promptStyle.cornerRadius = 0;
			}
			PopupDialog popup = formManager.getCurrentPopup();
			// The square prompt is ten times the normal text size; for example, a size of 16 gives
			// a centred 160 by 160 box.
			int size = (int) (UiStyle.textSizeFor(TextSize.NORMAL) * 10);
			((ViewGroup) (popup != null ? popup.getWindow() : getWindow()).findViewById(android.R.id.content))
					.addView(promptView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		}
	}

	/** Fields "text[!attr!]seconds line[!attr!]done or cancel[!attr!]level 0..10"; an empty field leaves its part as it is. */
	protected void updatePrompt(String fields) {
		// The limit of -1 keeps trailing empty fields, so "a[!attr!][!attr!]done[!attr!]" gives
		// four fields, with f[3] empty; input needs at least three separators, or f[3] is out of
		// range.
		String[] f = fields.split("\\[!attr!\\]", -1);
		synchronized(promptStyle.lock) {
			promptStyle.text = f[0].length() > 0 ? f[0] : promptStyle.text;
			promptStyle.hint = f[1].length() > 0 ? f[1] : promptStyle.hint;
			// the cancel state shows the cancel picture over the microphone
			promptStyle.showText = f[2].length() > 0 ? f[2].equalsIgnoreCase("cancel") : promptStyle.showText;
			// The level is stored in cornerRadius, which the drawer reads; an empty field keeps
			// the old level.
			promptStyle.cornerRadius = f[3].length() > 0 ? ValueParser.parseIntValue(f[3]) : promptStyle.cornerRadius;
		}
		if(promptView != null) {
			// Forces a redraw so that the changed style shows at once.
			promptView.invalidate();
		}
	}

	/**
	 * A broadcast command comes in the launch intent: ActionImmediate runs now, or, while the activity is
	 * being created, on the first form shown (showForm), as pendingAction does; ActionAfterLogin runs now
	 * when signed in; signed out, it waits for the first form after the next login (showForm).
	 */
	protected void takeIntentAction(Intent intent, boolean creating) {
		ActionItem a = ActionItem.parseSingle(intent.getStringExtra("ActionImmediate"));
		// During onCreate no form exists yet, so the action waits for showForm instead of running
		// now.
		if(a != null && creating) {
			pendingAction = a;
		} else if(a != null) {
			postAction(30, a, 0);
		}
		a = ActionItem.parseSingle(intent.getStringExtra("ActionAfterLogin"));
		// A session_id in the session store is taken to mean signed in.
		if(a != null && AppClient.sessionStore.get("session_id") != null) {
			postAction(30, a, 0);
		} else if(a != null) {
			actionAfterLogin = a;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// creating is false here, so an ActionImmediate runs at once on the existing activity.
		takeIntentAction(intent, false);
	}

	public String getFormProperty(String key) {
		synchronized(lock) {
			return this.formManager.getControlValue(key);
		}
	}

	public boolean setFormValue(String key, String value) {
		synchronized(lock) {
			return this.formManager.setControlValue(key, value);
		}
	}

	public FormContainer getCurrentForm() {
		return this.formManager.getCurrentView();
	}

	public String getFormFieldValue(String name) {
		synchronized(lock) {
			return this.formManager.getControlProperty(name);
		}
	}

	public boolean setFieldValue(String name, String value) {
		synchronized(lock) {
			return this.formManager.setControlProperty(name, value);
		}
	}

	public boolean removeForm(String formName) {
		synchronized(lock) {
			if(formName != null) {
				this.formManager.applyProperties(formName);
			}
			return false;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(getClass().getSimpleName(), String.format("onActivityResult(%d, %d, %s)", 
				requestCode, resultCode, (data != null? data.toString(): "null")));
		// Only a failure while handling the result passes it on to the base class.
		boolean handled = true;
		try {
			// Result codes: 100 is a camera picture to upload, 103 a photo to compress in place,
			// 101 a video to upload and 102 a gallery pick.
			if(requestCode == 100) {
				if (resultCode == RESULT_OK) {
					postAction(30, new ActionItem("", "Form.Popup", "form_picture_upload", ""), 0);
				}
			} else if(requestCode == 103) {
				if (resultCode == RESULT_OK) {
					String currentPicturePath = (String) AppClient.sessionStore.get("CurrentPicture.FilePath");
					// A missing path makes new File throw; the catch below then passes the result
					// to the base class.
					File picturePath = new File(currentPicturePath);
					if(picturePath.exists()) {
						// Compresses the file in place, limited to the screen height, at quality
						// 95.
						PictureView.compressPicture(currentPicturePath, currentPicturePath, UiStyle.screenHeight, 95);
					}
					
					postAction(30, new ActionItem("", "Form.Invalidate", "", ""), 0);
				}
			} else if(requestCode == 101) {
				if (resultCode == RESULT_OK) {
					postAction(30, new ActionItem("", "ExInput.UploadVideo", "", ""), 0);
				}
			} else if(requestCode == 102) {// Copy the picked file to the current picture path.
				if (resultCode == RESULT_OK && data != null) {
					Uri selectedImage = data.getData();
					if(selectedImage != null) {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						// Looks up the picked image's file path through the MediaStore DATA
						// column; a query that returns no rows leads to an exception in the catch
						// below.
						Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
						int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
						cursor.moveToFirst();
						
						String picturePath = cursor.getString(columnIndex);
						if(picturePath != null) {
							File file = new File(picturePath);
							if(file.exists()) {
								String tmpFile = (String) AppClient.sessionStore.get("CurrentPicture.FilePath");
								if(tmpFile != null) {
									FileInputStream in = new FileInputStream(file);
									// The whole file is read into one buffer sized by available()
									// and written over CurrentPicture.FilePath before the upload
									// form pops up.
									byte[] buffer = new byte[in.available()];
									in.read(buffer);
									in.close();
									
									FileOutputStream out = new FileOutputStream(tmpFile);
									out.write(buffer);
									out.flush();
									out.close();
									postAction(30, new ActionItem("", "Form.Popup", "form_picture_upload", ""), 0);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handled = false;
		}
		
		// Normal results never reach the base class.
		if(!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public void onBackPressed() {
		Log.i(this.getClass().getSimpleName(), String.format("onBackPressed"));
	}
	
	
	  /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.w(getClass().getSimpleName(), String.format("onCreate"));
        super.onCreate(savedInstanceState);
        
        // Both static references are set before initialize, which receives activeActivity.
        activeActivity = this;
        AppClient.mainActivity = this;
        
        try {
	        // Setup window properties.
	        Window window = getWindow();
	        
	        // Window features must be requested before any content view is set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        // A mask with no bits set clears FLAG_FULLSCREEN, so the status bar stays visible.
	        window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	       
	        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
	        		| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	
	        // If initialization fails, the process ends before any view is set.
	        if(!AppClient.initialize(activeActivity, eventSink)) {
	        	exitApp();
	        	return;
	        }
	        
	        // Configure the form manager.
	        formManager.setScreenWidth(UiStyle.screenWidth);
			formManager.setScreenHeight(UiStyle.screenHeight);
			formManager.setExMessageHandler(eventSink);
	        
	        firstPageView = new FirstPageView(activeActivity, null);
	        welcomeView = new WelcomeView(activeActivity, null);
	        
	        firstPageView.setExMessageHandler(eventSink);
	        welcomeView.setExMessageHandler(eventSink);
	        
	        setContentView(firstPageView);
	        
	        // Start and bind the sync service.
			Intent it = new Intent(activeActivity, SyncService.class);
	    	it.addCategory("android.intent.category.DEFAULT");
	    	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	// The service is started as well as bound, so it keeps running after unbind in
	    	// onDestroy.
	    	startService(it);
			syncClient.bind(activeActivity, SyncService.class, null, null, new ServiceConnector(this));
			syncClientShared.bind(activeActivity, cc.screensaver.ScreenSaverService.class, null, null, new cc.screensaver.ScreenSaverConnection());
			AppClient.onPause();
			AppClient.onResume();
			// Runs last, once the views and services are set up; creating=true defers
			// ActionImmediate to the first form.
			takeIntentAction(getIntent(), true);
        } catch(Exception e) {
        	e.printStackTrace();
        }
		
    }
    
    @Override
    protected void onDestroy() {
    	Log.w(getClass().getSimpleName(), String.format("onDestroy"));
    	super.onDestroy();
    	
    	try {
        	syncClient.unbind(activeActivity);
        	
        	AppClient.shutdown(activeActivity);
    		
			formManager.clear();
			// Pauses PollingThread for the whole process, since setPaused is static.
			PollingThread.setPaused(true);

			// Releases the wake lock that onResume acquired.
			if(wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	boolean handled = false;
    	try {
            switch(keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        	break;
	        // Back pops the form stack and is always marked handled, so the system never sees it;
	        // an empty stack posts message -2 instead.
	        case KeyEvent.KEYCODE_BACK: {
	        	synchronized(lock) {
            		ViewGroup activity = formManager.popInstance();
            		if(activity == null) {
            			postAction(-2, null, 0);
            		} else {
            			setContentView(activity);
            		}
            		handled = true;
            	}
	        	break;
	        }
            }
    	} catch (Exception e) {
    		Log.e(this.getClass().getSimpleName() + ".onKeyDown", e.toString());
    		e.printStackTrace();
    		// After an exception the key is not passed on to the base class.
    		return handled;
    	}
    	
    	// If not handled, pass the key to the system.
    	if(!handled) {
	    	try {
	    		handled = super.onKeyDown(keyCode, msg);
	    	}
	    	catch (Exception e) {
	    		Log.e(this.getClass().getSimpleName() + ".onKeyDown", e.toString());
	    		e.printStackTrace();
	    	}
    	}
    	return handled;
    }


    @Override
    protected void onResume() {
    	Log.w(getClass().getSimpleName(), String.format("onResume"));
    	super.onResume();
    	try {
	    	// A cached enter action is read once and deleted below, so it runs on only one resume.
	    	NamedValue enter_action = FileCache.readCached("efile://enter_action", null, true);
	    	if(enter_action != null && enter_action.value != null) {
	    		ActionItem a = ActionItem.parseSingle(enter_action.value);
	    		if(a != null) {
	    			pendingAction = a;
	    			// Cancel the notifications.
	    			NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    			// Clears the notification posted under SyncService.packageHash.
	    			mNM.cancel(SyncService.packageHash);
	    			// Resumed on a form: no next form comes to run it (showForm), so it runs now.
	    			if(getCurrentForm() != null) {
	    				postAction(30, pendingAction, 500);
	    				pendingAction = null;
	    			}
	    		}
	    		FileCache.deleteCached("efile://enter_action", null, true);
	    	}
	    	
	    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    	if(wakeLock == null) {
	    		// The wake lock is created once and acquired on each resume when not already held;
	    		// it keeps the screen bright.
	    		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Tag");
	    	}
	    	if(wakeLock != null && !wakeLock.isHeld()) {
	    		wakeLock.acquire();
	    	}
    	} catch (Exception e) {
    		Log.e(this.getClass().getSimpleName(), e.getMessage());
    	}
    }

}

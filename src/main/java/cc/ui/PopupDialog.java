/*
 * Shows a form panel in a titleless, dimmed dialog whose window wraps its content. onCreate moves
 * the panel into the dialog's frame and points its events at a DialogHandler, which relays them to
 * the callback set by the owner. On stop the views are removed, and the callback is sent any
 * pending result and then message 25 carrying this dialog.
 */
package cc.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import icar.app.ECM.HCXY.R;

public class PopupDialog extends Dialog {
	protected int faceColor = 0xffffffff;
	protected int textColor = 0xe0000000;
	
	protected int width = ViewGroup.LayoutParams.MATCH_PARENT;
	protected int height = ViewGroup.LayoutParams.MATCH_PARENT;	

	protected FrameLayout container = null;
	protected FormContainer contentPanel = null;
	protected ActionTag caller = null;

	protected int paddingLeft = 0;
	protected int paddingTop = 0;
	protected int paddingRight = 0;
	protected int paddingBottom = 0;

	
	protected RequestSender closeListener = null;
	protected Object extra = null;
	
	protected ActionItem pendingResult = null;
	protected Control onCloseListener = null;
	protected DelayedHandler callback = null;
	
	/**
	 * getHandler returns this same instance, which onCreate also gives to the content panel.
	 */
	protected DialogHandler handler = new DialogHandler(this);
	public DelayedHandler getHandler(){
		return this.handler;
	}
	
	public PopupDialog(Context context,boolean cancleable) {
		super(context,R.style.dialog);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.container = new FrameLayout(this.getContext());
		this.setContentView(this.container);

		Window w = this.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        WindowManager.LayoutParams p = w.getAttributes();
        p.alpha = 1.0f;
        p.dimAmount = 0.1f;

        // -2 is WRAP_CONTENT, so the window sizes to its content instead of to the screen.
        p.width = -2;
		p.height = -2;
		
		p.horizontalMargin = 0;
		p.verticalMargin = 0;
		
        w.setAttributes(p);
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setCanceledOnTouchOutside(cancleable);
		
		Resources r = context.getResources();
		this.faceColor = r.getColor(R.color.dialog_face);
		this.textColor = r.getColor(R.color.dialog_text);
	}
	
	public void setPosition(int x,int y){
		Window w = this.getWindow();
		WindowManager.LayoutParams p = w.getAttributes();
		
		// A negative coordinate skips that axis: setPosition(40,-1) sets x to 40 and LEFT gravity,
		// leaving y and vertical gravity unset.
		int gravity = 0;
		if(x >= 0){
			p.x = x;
			gravity |= Gravity.LEFT;
		}
		if(y >= 0){
			p.y = y;
			gravity |= Gravity.TOP;
		}
		w.setGravity(gravity);
	}

	public void setOnCloseListener(Control onClose){
		this.onCloseListener = onClose;
	}
	
	public void setContentPanel(FormContainer view){
		this.contentPanel = view;
	}
	
	public void setCallback(DelayedHandler callback){
		this.callback = callback;
	}
	
	public Control getOnCloseListener(){
		return this.onCloseListener;
	}
	
	/**
	 * Only stored here; onCreate reads these values as the panel's layout size.
	 */
	public void setSize(int w,int h){
		width = w;
		height = h;
	}
	
	public void dismiss(){
		// The keyboard is hidden with the focused view's window token before the window goes away.
		View v = this.getCurrentFocus();
		if(v != null){
			InputMethodManager imm=(InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			if (imm != null){
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		super.dismiss();
	}
	
	public void onBackPressed() {
		if(caller != null ){
			if(closeListener != null){
				// With a caller set, back closes the dialog only if a close listener returns a
				// result that is not cancelled; no listener or a null result keeps it open.
				Result result = closeListener.send(caller.tag,0,0,caller.data,0,extra);
				if(result != null && result.cancelled == false){
					super.onBackPressed();
				}
			}
		}
		else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
	        // A view may have only one parent, so the panel leaves any earlier container before it
	        // is added here.
	        ViewParent parent = this.contentPanel.getParent();
			if(parent != null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(this.contentPanel);
			}
			
			if(contentPanel != null){
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height);
				params.gravity = Gravity.LEFT|Gravity.TOP;
				params.leftMargin = 0;
				params.topMargin = 0;
				this.contentPanel.setLayoutParams(params);	
				this.container.addView(contentPanel);
		        
				this.contentPanel.setListener(handler);
		        this.contentPanel.setVisibility(View.VISIBLE);
			}			
      }
      catch(Exception e){
      	e.printStackTrace();
      }
	}
	
	/**
	 * Returning false keeps the search key from opening a search over the dialog.
	 */
	public boolean onSearchRequested(){
	    return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(this.container != null){
			this.container.removeAllViews();
		}
		
		// The pending result goes out as message 30, the code DialogHandler uses for action items.
		if(this.pendingResult != null){
			this.callback.enqueue(30,this.pendingResult,0);
		}
		this.callback.enqueue(25,this,0);
	}
}

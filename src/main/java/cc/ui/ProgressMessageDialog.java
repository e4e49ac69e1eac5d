/*
 * Builds a progress dialog on BaseDialog's title, content and button bars. Setters store the
 * message, detail, status, icon and labels in fields; onCreate builds the views from them, and
 * later text setters update a view only once it exists. Layout, labels, showConfirm and
 * showActions are read only in onCreate, so they must be set before the dialog is created.
 * onMessage lets callers refresh the text, dismiss the dialog, or switch it into an error state
 * with a close button through message codes.
 */
package cc.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import common.apkinfo.ActionItem;
import common.ui.TextSize;
import common.ui.UiStyle;

/**
 * Progress-style message dialog. The title carries a spinner, and a single action button either
 * cancels directly or asks for confirmation first.
 */
public class ProgressMessageDialog extends BaseDialog {
	protected Drawable iconDrawable = null; 
	protected String message = null;
	protected String detail = null;
	protected String status = null;
	
	/**
	 * Button label and the title, prompt and message of the confirmation dialog; all of them are
	 * copied into views or the config in onCreate.
	 */
	protected String cancelLabel = "取消";
	protected String busyText = "操作进行中...";
	
	protected String confirmLabel = "取消确认";
	protected String confirmPrompt = "确认要取消吗？";
	
	protected ImageView iconView = null;
	protected TextView messageView = null;
	protected TextView detailView = null;
	protected TextView statusView = null;
	protected ProgressBar progressBar = null;
	protected Button actionButton = null;
	/**
	 * Used only as the positive action of the confirmation config built in onCreate.
	 */
	protected ActionTag pendingAction0 = null;
	
	protected boolean showConfirm = true;
	protected boolean hasIcon = false;
	protected boolean showActions = true;
	/**
	 * Stored for callers through setResult and getResult; nothing in this class reads or sets it
	 * otherwise.
	 */
	protected ActionItem result = null;
	
	public ProgressMessageDialog(Context context, String title, boolean closeable) {
		super(context,title,closeable);
	}
	
	/**
	 * The icon width is fixed in onCreate from hasIcon, so setting the first icon after creation
	 * leaves it with zero width.
	 */
	public void setIcon(Drawable drawable){
		this.iconDrawable = drawable;
		// hasIcon is read only by onCreate for the icon's width, which is why a later first icon
		// stays hidden.
		this.hasIcon = this.iconDrawable != null ? true : false;
		if(this.iconView != null && 
			this.detailView.getVisibility() == View.VISIBLE ){
			this.iconView.setImageDrawable(this.iconDrawable);
		}
	}
	
	@Override
	protected void onMessage(Message msg) {
		// Codes 102 and 103 replace detail and status text only once the views exist. Before
		// onCreate the text is discarded, not stored.
		if(msg.what == 102){
			if(this.detailView != null){
				this.detail = (String)msg.obj;
				this.detailView.setText(this.detail);
			}
		}
		else if(msg.what == 103){
			if(this.statusView != null){
				this.status = (String)msg.obj;
				this.statusView.setText(this.status);
			}
		}
		else if(msg.what == 101){
			// Code 101 writes every stored field into its view, and unlike setDetail and setStatus
			// it does so without checking visibility.
			if(this.detailView != null){
				this.detailView.setText(this.detail);
			}
			
			if(this.statusView != null){
				this.statusView.setText(this.status);
			}
			
			if(this.iconView != null && this.detailView.getVisibility() == View.VISIBLE){
				this.iconView.setImageDrawable(this.iconDrawable);
			}
			
			if(this.messageView != null && this.messageView.getVisibility() == View.VISIBLE){
				this.messageView.setText(this.message);
			}
		}
		else if(msg.what == 100){
			// Code 100 dismisses only a dialog that is showing, so repeating it is harmless.
			if(this.isShowing()){
				this.dismiss();
			}
		}
		else if(msg.what == 105){
			// Code 105 turns the dialog into an error state: the spinner is hidden, the icon and
			// title change, and the button's tag and the dialog's pending action both become
			// "close".
			if(this.progressBar != null){
				this.progressBar.setVisibility(View.INVISIBLE);
			}
			if(this.iconView != null){
				this.iconView.setImageDrawable(this.getContext().getResources().getDrawable(android.R.drawable.ic_delete));
			}
			if(this.titleLabel != null){
				this.titleLabel.setText("错误");
			}
			if(this.actionButton != null){
				this.actionButton.setText("确认");
				this.actionButton.setTag(new ActionTag("close",null));
				this.setPendingAction("close",null);
			}
		}			
	}	
	
	public void setResult(ActionItem item){
		this.result = item;
	}
	
	public void setShowConfirm(boolean show){
		this.showConfirm = show;
	}
	
	public void setMessage(String text){
		this.message = text;
		// The view keeps the height fixed in onCreate, so a message first set after creation lands
		// in a view of zero height.
		if(this.messageView != null && this.messageView.getVisibility() == View.VISIBLE){
			this.messageView.setText(this.message);
		}
	}

	public void setShowActions(boolean show){
		this.showActions = show;
	}


	public ActionItem getResult(){
		return this.result;
	}

	public void setDetail(String text){
		this.detail = text;
		if(this.detailView != null && this.detailView.getVisibility() == View.VISIBLE){
			this.detailView.setText(this.detail);
		}
	}	

	/**
	 * Stored as the positive action of the confirmation dialog. It has no effect when showConfirm
	 * is false.
	 */
	public void setPendingAction2(String tag,Object data){
		// Building the config copies this reference in onCreate, so calling it after creation
		// leaves the confirmation action unchanged.
		this.pendingAction0 = new ActionTag(tag,data);
	}
	
	public void setStatus(String text){
		this.status = text;
		if(this.statusView != null && this.statusView.getVisibility() == View.VISIBLE){
			this.statusView.setText(this.status);
		}
	}
	
	/**
	 * Null arguments are ignored here and in the label setters below, so the defaults survive.
	 */
	public void setCancelLabel(String text){
		if(text != null){		
			this.cancelLabel = text;
		}
	}
	
	public void setBusyText(String text){
		if(text != null){		
			this.busyText = text;
		}
	}
	
	public void setConfirmLabel(String text){
		if(text != null){		
			this.confirmLabel = text;
		}
	}
	
	public void setConfirmPrompt(String text){
		if(text != null){		
			this.confirmPrompt = text;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure is printed and stops the rest of the setup, leaving the later views null;
		// the null checks in onMessage and the setters then skip those views.
		try{
	        Window w = this.getWindow();
			WindowManager.LayoutParams p = w.getAttributes();
			// The window is drawn almost opaque, with only light dimming behind it.
			p.alpha = 0.98f;
			p.dimAmount = 0.2f;
			w.setAttributes(p);

			// The spacing margin is a quarter of the normal text size. For example, 24px text
			// gives 6px.
			int spacing = (int)(UiStyle.textSizeFor(TextSize.NORMAL) / 4);
			
			// The progress bar takes id 90 in place of the title icon, and the title label is then
			// placed RIGHT_OF 90. Changing either id breaks the layout.
			titleBar.removeView(this.titleIcon);
			this.progressBar = new ProgressBar(this.getContext());
			this.progressBar.setId(90);
			// The spinner is a square 1.3 times the BIG text size; 30px BIG text gives 39px.
			int unit = (int)(UiStyle.textSizeFor(TextSize.BIG) * 1.3);
			LayoutParams lp = new LayoutParams(unit,unit);
			lp.setMargins(spacing,spacing, spacing,spacing);
			this.progressBar.setLayoutParams(lp);
			titleBar.addView(this.progressBar);
			
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(spacing,spacing / 2, spacing,spacing / 2);
			lp.height = unit;
			lp.addRule(RelativeLayout.RIGHT_OF,90); 
			this.titleLabel.setId(91);
			this.titleLabel.setLayoutParams(lp);
			this.titleLabel.setGravity(Gravity.CENTER_VERTICAL);
			
			// The icon and message rows use twice the MEDIUM text size; 20px text gives 40px.
			unit = (int)(UiStyle.textSizeFor(TextSize.MEDIUM) * 2.0f);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(spacing, spacing, spacing, spacing);
			// A zero width collapses the icon so the message starts at the left edge.
			lp.width = this.hasIcon ? unit : 0;
			lp.height = unit;
			lp.addRule(RelativeLayout.ALIGN_LEFT);
			this.iconView = new ImageView(this.getContext());
			this.iconView.setId(97);
			this.iconView.setLayoutParams(lp);
			this.iconView.setImageDrawable(this.iconDrawable);
			this.contentBar.addView(this.iconView);

			float textSize = UiStyle.textSizeFor(TextSize.MEDIUM);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(spacing, spacing, spacing, spacing);
			// A null message gets zero height, so the detail text moves up under the icon.
			lp.height = (this.message == null ? 0 : unit);
			lp.addRule(RelativeLayout.RIGHT_OF,97);
			this.messageView = new TextView(this.getContext());
			this.messageView.setId(98);
			this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			this.messageView.setTextColor(this.titleColor);
			this.messageView.setText(this.message);
			this.messageView.setGravity(Gravity.CENTER_VERTICAL);
			this.messageView.setLayoutParams(lp);
			this.contentBar.addView(this.messageView);
			
			textSize = UiStyle.textSizeFor(TextSize.MEDIUM);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(spacing, spacing, spacing, spacing);
			// RIGHT_OF and BELOW hold one anchor each. The second addRule replaces the first, so
			// the detail sits below only the message view, id 98.
			lp.addRule(RelativeLayout.BELOW,97);
			lp.addRule(RelativeLayout.BELOW,98);
			this.detailView = new TextView(this.getContext());
			this.detailView.setId(100);
			this.detailView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			this.detailView.setTextColor(this.textColor);
			this.detailView.setText(this.detail);
			this.detailView.setLayoutParams(lp);
			this.contentBar.addView(this.detailView);
			
			textSize = UiStyle.textSizeFor(TextSize.NORMAL);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(spacing, spacing, spacing, spacing);
			lp.addRule(RelativeLayout.BELOW,100);
			// The status line sits under the detail text and is centred horizontally in the
			// content bar.
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.statusView = new TextView(this.getContext());
			this.statusView.setId(101);
			this.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
			this.statusView.setTextColor(this.titleColor);
			this.statusView.setText(this.status);
			this.statusView.setGravity(Gravity.CENTER_HORIZONTAL);
			this.statusView.setLayoutParams(lp);
			this.contentBar.addView(this.statusView);	
			
			// The button width is the smaller of a third of the screen and five BIG text units.
			// Labels of four or more characters take the full width instead.
			int w1 = (int)Math.min(UiStyle.screenWidth / 3,(UiStyle.textSizeFor(TextSize.BIG) * 5));
			if(this.cancelLabel.length() >= 4){
				w1 = LayoutParams.MATCH_PARENT;
			}
			// With confirmation on, the button opens a "Dialog.Confirm" dialog whose yes action is
			// pendingAction0. Otherwise it runs pendingAction, or closes when there is none.
			if(this.showActions){
				if(this.showConfirm){
					ConfigFactory factory = new ConfigFactory();
					DialogConfig config = factory.newDialogConfig();
					config.title = this.confirmLabel;
					config.subMessage = this.confirmPrompt;
					config.message = this.busyText;
					// pendingAction0 is read here only once, so it has to be set before the dialog
					// is created.
					config.positiveAction = this.pendingAction0;
					config.positiveText = "是的";
					config.negativeText = "不要";
					
					ActionTag tag = new ActionTag("Dialog.Confirm",config);
					
					this.actionButton = addButton(this.cancelLabel,w1,LayoutParams.MATCH_PARENT, tag.tag, tag.data);
					// The dialog's pending action is the confirmation itself, not the action to
					// confirm.
					this.setPendingAction(tag.tag,tag.data);
				}
				else if (this.pendingAction != null){
					this.actionButton = addButton(this.cancelLabel,w1,LayoutParams.MATCH_PARENT,this.pendingAction.tag, this.pendingAction.data);
				}
				else{
					this.actionButton = addButton(this.cancelLabel,w1,LayoutParams.MATCH_PARENT,"close", null);
				}
			}
			else{
				// Hiding the actions removes both button containers from the layout, not just the
				// button.
				this.baseViews.removeView(btnsLine);
				this.baseViews.removeView(btnsBar);
			}
					
        }
        catch(Exception e){
        	e.printStackTrace();
        }
	}	
}

/*
 * Builds a dimmed, title-less dialog window with a title bar, a content area and a button row,
 * coloured from app resources. The constructor runs setup and then reads the colours; onCreate,
 * which Dialog runs when the dialog is created or first shown, finds the views, applies those
 * colours and queues a handler message. Buttons added by addButton carry an ActionTag and share
 * one click listener, and handleAction closes the dialog on a close action. A pending action set
 * with setPendingAction turns the back key into a call to the RequestSender given to setCallback,
 * and the dialog closes only if that call is not cancelled.
 */
package cc.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.apkinfo.DelayedHandler;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.TextSize;
import common.ui.UiStyle;

import icar.app.ECM.HCXY.R;

public class BaseDialog extends Dialog {
    /**
     * One touch listener instance, shared by every button that addButton creates.
     */
    public static final View.OnTouchListener touchListener = new ButtonTouchListener();

    protected Object tag = null;
    protected String title = null;
    /**
     * These defaults are overwritten by the constructor from colour resources before onCreate
     * applies them.
     */
    protected int faceColor = 0xFFFFFFFF;
    protected int textColor = 0xE0000000;
    protected int titleColor = 0xFF000000;

    protected LinearLayout baseViews = null;
    protected ImageView titleIcon = null;
    protected TextView titleLabel = null;
    protected RelativeLayout titleBar = null;
    protected RelativeLayout contentBar = null;
    protected TextView btnsLine = null;
    protected LinearLayout btnsBar = null;

    /**
     * When non-null, back presses go to callback instead of cancelling the dialog; see
     * onBackPressed.
     */
    protected ActionTag pendingAction = null;
    protected RequestSender callback = null;
    protected Object callbackArg = null;
    protected ScrollMessageHandler handler = new ScrollMessageHandler(this);

    View.OnClickListener clickListener = new ButtonClickListener(this);

    public BaseDialog(Context context, String title, boolean canceledOnTouchOutside) {
        super(context, R.style.dialog);
        setup(R.layout.dialog_base, title, canceledOnTouchOutside);

        // Assigned after setup yet still effective, because the views are coloured only later, in
        // onCreate.
        this.faceColor = context.getResources().getColor(R.color.dialog_face);
        this.textColor = context.getResources().getColor(R.color.dialog_text);
        this.titleColor = context.getResources().getColor(R.color.dialog_title);
    }

    /**
     * Must run after onCreate has found btnsBar. Earlier, addView throws a NullPointerException,
     * the catch prints it, and the button is returned without being shown.
     */
    public Button addButton(String title, int width, int height, String action, Object aTag) {
        Button btn = new Button(getContext());
        try {
            btn.setBackgroundResource(R.layout.shape_button);
            btn.setOnTouchListener(touchListener);
            LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins scale with the normal text size. At 32 px the button gets 8 px left and
            // right and 4 px top and bottom.
            int margin = (int)UiStyle.textSizeFor(TextSize.NORMAL) / 4;
            btnParam.setMargins(margin, margin / 2, margin, margin / 2);
            btn.setLayoutParams(btnParam);
            btn.setText(title);
            // A width or height of zero or less keeps the wrap-content size.
            if (width > 0)
				btn.setWidth(width);
            if (height > 0)
				btn.setHeight(height);
            // Stores the action string with the caller's object on the view, where the shared
            // clickListener can read it from the clicked button.
            btn.setTag(new ActionTag(action, aTag));
            btn.setOnClickListener(clickListener);
            btnsBar.addView(btn);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return btn;
    }

    public DelayedHandler getHandler() {
        return handler;
    }

    public void setup(int layout, String title, boolean canceledOnTouchOutside) {
        // The no-title feature has to be requested before setContentView; Android rejects the
        // request with an exception afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams param = window.getAttributes();
        param.alpha = 1.0f;
        // Dims whatever lies behind the dialog to half strength, while the dialog itself stays
        // fully opaque.
        param.dimAmount = 0.5f;
        window.setAttributes(param);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        this.title = title;
    }

    protected void onMessage(Message message) {
    }

    public void setCallback(RequestSender callback, Object data) {
        this.callback = callback;
        callbackArg = data;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitleText(String title) {
        this.title = title;
        // Before onCreate the label is null, so only the field changes and onCreate shows the text
        // later. A hidden label is also left untouched.
        if (titleLabel != null && titleLabel.getVisibility() == View.VISIBLE)
            titleLabel.setText(this.title);
    }

    protected boolean handleAction(String action, Object param) {
        // Matches close in any letter case and dismisses the dialog; every other action returns
        // false, meaning it was not handled.
        if (action.equalsIgnoreCase("close")) {
            dismiss();
            return true;
        }
        return false;
    }

    public Object getTag() {
        return tag;
    }

    public void setPendingAction(String action, Object tag) {
        pendingAction = new ActionTag(action, tag);
    }

    @Override
    public void onBackPressed() {
        // With a pending action, back never cancels by default. Without a callback it does
        // nothing; with one, the dialog closes only when the returned Result is present and not
        // cancelled.
        if (pendingAction != null) {
            if (callback != null) {
                // Passes the pending action's two values and the argument stored by setCallback;
                // the remaining arguments are fixed at zero.
                Result result = callback.send(pendingAction.tag, 0, 0, pendingAction.data, 0, callbackArg);
                if (result != null && !result.cancelled)
                    dismiss();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Because super is not called and false is returned, the search key starts no search from
        // this dialog.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All lookups sit in one try, so a view missing from the layout stops the remaining
        // lookups and leaves the later fields null.
        try {
            baseViews = (LinearLayout)findViewById(R.id.dlg_base_views);
            baseViews.setBackgroundColor(faceColor);

            titleBar = (RelativeLayout)findViewById(R.id.dlg_base_title_bar);
            titleBar.setBackgroundColor(faceColor);
            titleIcon = (ImageView)findViewById(R.id.dlg_base_title_icon);
            titleLabel = (TextView)findViewById(R.id.dlg_base_title_label);
            // COMPLEX_UNIT_PX treats the big text size as a pixel value, so it is not scaled
            // again.
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiStyle.textSizeFor(TextSize.BIG));
            titleLabel.setTextColor(titleColor);
            titleLabel.setText(title);

            contentBar = (RelativeLayout)findViewById(R.id.dlg_base_content_bar);
            contentBar.setBackgroundColor(faceColor);

            btnsLine = (TextView)findViewById(R.id.dlg_base_btns_line);

            btnsBar = (LinearLayout)findViewById(R.id.dlg_base_btns_bar);
            btnsBar.setBackgroundColor(faceColor);

            // This runs only after every view above was found, since a failed lookup jumps
            // straight to the catch.
            handler.enqueue(0xFFFFFFFF, 5000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

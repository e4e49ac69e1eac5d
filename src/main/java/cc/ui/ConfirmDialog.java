/*
 * Shows a yes/no confirmation with a question icon, a main message, an optional secondary message
 * and two buttons. The setters store texts and actions, and onCreate reads them to build the views
 * inside contentBar. The message setters also update views that already exist, and setSubMessage
 * can add the secondary view late once the content area exists. The secondary view is laid out
 * below the view with id 100, the main message, so that id must match in both places.
 */
package cc.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import common.ui.TextSize;
import common.ui.UiStyle;

import icar.app.ECM.HCXY.R;

/**
 * 确认对话框
 */
public class ConfirmDialog extends BaseDialog 
{

    /**
     * The texts are kept in fields because the setters may run before onCreate has created the
     * views.
     */
    protected String message = null;
    protected String subMessage = null;

    /**
     * These default button texts are used unless the setters are called before onCreate.
     */
    protected String positiveText = "是";
    protected String negativeText = "否";


    protected TextView messageView = null;
    protected TextView subMessageView = null;

    /**
     * A null action makes its button fall back to the "close" tag with no data.
     */
    protected ActionTag positiveAction = null;
    protected ActionTag negativeAction = null;
    
    /**
     * The secondary text color is read from resources in the constructor and is applied only to
     * the sub-message view.
     */
    protected int textColor2 = 0;

    /**********************************************************
     * 构造函数
     */
    public ConfirmDialog(Context context, String title, boolean cancelable) 
    {
        super(context, title, cancelable);

        Resources res = getContext().getResources();
        textColor2 = res.getColor(R.color.dialog_text_black);
    }


    /**********************************************************
     * 设置提示信息
     */
    public void setMessage(String message)
    {
        this.message = message;
        // The text is shown at once only if the view exists and is visible. Otherwise only the
        // field changes, and onCreate picks it up if it has not run yet.
        if (messageView != null && messageView.getVisibility() == View.VISIBLE)
        	messageView.setText(this.message);
    }

    /**********************************************************
     * 设置补充信息
     */
    public void setSubMessage(String subMessage)
    {
        this.subMessage = subMessage;
        // Views are not touched before contentBar exists; in that case onCreate later reads the
        // stored field.
        if (contentBar != null)
        {
            // An existing view is updated even with null or empty text, but a new view is created
            // only for non-empty text.
            if (subMessageView != null)
            {
                subMessageView.setText(this.subMessage);
            }
            else if (this.subMessage != null && this.subMessage.length() > 0)
            {
                float size = UiStyle.textSizeFor(TextSize.NORMAL);
            	
                subMessageView = new TextView(this.getContext());
                subMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                subMessageView.setTextColor(textColor2);
                subMessageView.setText(this.subMessage);

                LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The margin is a quarter of the normal text size, so 32 px text gives 8 px on
                // each side.
                int arg = (int)(UiStyle.textSizeFor(TextSize.NORMAL) / 4);
                layout.setMargins(arg, arg, arg, arg);
                // This places the view under id 100, the message view that onCreate creates.
                layout.addRule(RelativeLayout.BELOW, 100);
                subMessageView.setLayoutParams(layout);
                contentBar.addView(subMessageView);
            }
        }
    }
    

	/**********************************************************
	 * 设置确定动作
	 */
	public void setPositiveAction(String tag, Object data) 
	{
		// The action is only stored. onCreate hands its tag and data to the button, so calls made
		// after onCreate do not change the buttons already added.
		positiveAction = new ActionTag(tag, data);
	}

	/**
	 * 设置确定按钮文字
	 */
	public void setPositiveText(String positiveText) 
	{
		// The button text is read only when onCreate adds the buttons.
		this.positiveText = positiveText;
	}

	/**********************************************************
	 * 设置取消动作
	 */
	public void setNegativeAction(String tag, Object data) 
	{
		negativeAction = new ActionTag(tag, data);
	}

	/**
	 * 设置取消按钮文字
	 */
	public void setNegativeText(String negativeText) 
	{
		this.negativeText = negativeText;
	}
    
    /**********************************************************
     * 建立
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Any exception while building the views is printed, and the dialog keeps whatever was
        // added before it.
        try 
        {
            //设置图标
        	titleIcon.setImageResource(R.raw.icon_question);

            int arg = (int)(UiStyle.textSizeFor(TextSize.NORMAL) / 4);

        	//设置提示消息
            float mSize = UiStyle.textSizeFor(TextSize.MEDIUM);

            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setMargins(arg, arg, arg, arg);

            messageView = new TextView(this.getContext());
            // Id 100 is the anchor for the sub-message view's BELOW rule, both here and in
            // setSubMessage.
            messageView.setId(100);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSize);
            messageView.setTextColor(textColor);
            messageView.setText(this.message);
            messageView.setLayoutParams(layout);
            contentBar.addView(messageView);

            // The sub-message view is built here only for non-empty text; setSubMessage can add it
            // later.
            if (subMessage != null && subMessage.length() > 0)
            {
                float size = UiStyle.textSizeFor(TextSize.NORMAL);

                subMessageView = new TextView(this.getContext());
                subMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                subMessageView.setTextColor(textColor2);
                subMessageView.setText(subMessage);

                LayoutParams layout2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layout2.setMargins(arg, arg, arg, arg);
                layout2.addRule(RelativeLayout.BELOW, 100);
                subMessageView.setLayoutParams(layout2);
                contentBar.addView(subMessageView);
            }
            
            // 设置动作按钮
            int width = (int)Math.min((UiStyle.screenWidth / 3), UiStyle.textSizeFor(TextSize.BIG) * 5);

        	// The width is the smaller of a third of the screen and five times the big text size,
        	// so a 1080 px screen with 40 px text gives min(360, 200) = 200. The fixed width is
        	// used while positiveText is shorter than four characters; otherwise WRAP_CONTENT is
        	// used.
        	if (positiveAction != null)
                addButton(this.positiveText, (positiveText.length() < 4 ? width : LayoutParams.WRAP_CONTENT), LayoutParams.WRAP_CONTENT, positiveAction.tag, positiveAction.data);
        	else
                addButton(this.positiveText, (positiveText.length() < 4 ? width : LayoutParams.WRAP_CONTENT),  LayoutParams.WRAP_CONTENT, "close", null);

        	// The buttons are added positive first and negative second.
        	if (negativeAction != null)
                addButton(this.negativeText, (positiveText.length() < 4 ? width : LayoutParams.WRAP_CONTENT), LayoutParams.WRAP_CONTENT, negativeAction.tag, negativeAction.data);
        	else
                addButton(this.negativeText, (positiveText.length() < 4 ? width : LayoutParams.WRAP_CONTENT), LayoutParams.WRAP_CONTENT, "close", null);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}

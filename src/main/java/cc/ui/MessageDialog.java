/*
 * Shows one message with an icon chosen by severity level, plus a single button that closes the
 * dialog. The setters store the text, level and button text, and onCreate builds the text view,
 * sets the icon and adds the button from those stored values. setLevel also swaps the icon at once
 * when the title icon is already visible.
 */
package cc.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import common.ui.TextSize;
import common.ui.UiStyle;

import icar.app.ECM.HCXY.R;

/**
 * 提示信息对话框
 */
public class MessageDialog extends BaseDialog 
{

    protected String            message      = null;
    /**
     * The level defaults to INFO, which selects the info icon.
     */
    protected MessageLevel      level        = MessageLevel.INFO;
    protected TextView          messageView  = null;
    protected String            buttonText   = "确认";

    /**********************************************************
     * 构造函数
     */
    public MessageDialog(Context context, String title, boolean cancelable) 
    {
        super(context, title, cancelable);
    }


    /**********************************************************
     * 分析信息级别
     */
    public static MessageLevel parseLevel(String value)
    {
        // Null or unmatched names give INFO. Matching ignores case, so "warning" gives WARNING.
        MessageLevel level = MessageLevel.INFO;
        if (value != null)
        {
            for (MessageLevel k : MessageLevel.values()) 
            {
                if (value.equalsIgnoreCase(k.name()))
                {
                    level = k;
                    break;
                }
            }
        }
    	return level;
    }
    
    /**********************************************************
     * 设置信息级别
     */
    public void setLevel(MessageLevel value)
    {
        level = value;

        // Before onCreate, or while the icon is hidden, only the field changes, and onCreate
        // applies the icon later.
        if (titleIcon != null && titleIcon.getVisibility() == View.VISIBLE)
        {
        	switch(level)
        	{
            	case WARNING:
            		titleIcon.setImageResource(R.raw.icon_warning);
                    break;
            	case ERROR:
            		titleIcon.setImageResource(R.raw.icon_error);
                    break;
            	case INFO:
            	default:
            		titleIcon.setImageResource(R.raw.icon_info);
                    break;
        	}
        }
    }

    /**********************************************************
     * 设置信息
     */
    public void setMessage(String message)
    {
        // The message is only stored; once onCreate has run, the text shown does not change.
        this.message = message;
    }

    /**********************************************************
     * 设置按钮文字
     */
    public void setButtonText(String value)
    {
        // The button text is read only by onCreate.
        buttonText = value;
    }
    
    /**********************************************************
     * 建立
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try 
        {
        	//设置提示消息
            messageView = new TextView(this.getContext());
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiStyle.textSizeFor(TextSize.NORMAL));
            messageView.setTextColor(textColor);
            messageView.setText(this.message);
            contentBar.addView(messageView);

        	// INFO and any other level share the info icon.
        	switch(level)
        	{
            	case WARNING:
            		titleIcon.setImageResource(R.raw.icon_warning);
                    break;
            	case ERROR:
            		titleIcon.setImageResource(R.raw.icon_error);
                    break;
            	case INFO:
            	default:
            		titleIcon.setImageResource(R.raw.icon_info);
                    break;
        	}
        	
            // The width is the smaller of a third of the screen and five big text sizes, so 1080
            // px and 40 px give 200. The button always carries the "close" tag.
            int width = (int)Math.min((UiStyle.screenWidth / 3), UiStyle.textSizeFor(TextSize.BIG) * 5);
            addButton(this.buttonText, width, LayoutParams.WRAP_CONTENT,"close", null);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}

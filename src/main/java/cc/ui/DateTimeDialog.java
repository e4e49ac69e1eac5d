/*
 * Lets the user pick a date, a time, or both, and mirrors the picked value in the title. The
 * picker type must be set before onCreate, which creates only the pickers that type needs and then
 * applies the current value. The two listener classes write dateText and timeText back into this
 * dialog and rebuild the title through getDisplayText. Calling setValue before onCreate only
 * stores the value, because the pickers are still null; after onCreate it pushes the value into
 * the pickers at once.
 */
package cc.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TimePicker;

import common.apkinfo.DateTime;
import common.ui.TextSize;
import common.ui.UiStyle;

/**
 * 日期时间选择对话框
 */
public class DateTimeDialog extends BaseDialog 
{
	//////////////////////////////////////////////////////////////////
	/* 字段和属性定义
	 */
	// 日期选择器
	protected DatePicker datePicker = null;
	// 时间选择器
	protected TimePicker timePicker = null;

    // 动作
    protected ActionTag positiveAction = null;
    /**
     * A null action makes its button use the "close" tag with no data.
     */
    protected ActionTag negativeAction = null;

    // 选择类型
    protected PickerType type = PickerType.DATE;

    // 当前值
    protected DateTime value = DateTime.now();

    // 显示文本
    protected String dateText = "";
    /**
     * Both texts start empty, so until a picker reports a value getDisplayText returns "" for DATE
     * or TIME and " " for DATETIME.
     */
    protected String timeText = "";

    // 日期改变事件委托
    protected DatePicker.OnDateChangedListener dateChangedListener = new DateChangedListener(this);
    
    // 时间改变事件委托
    protected TimePicker.OnTimeChangedListener timeChangedListener = new TimeChangedListener(this);

	//////////////////////////////////////////////////////////////////
    /* 静态函数定义
     */
    public static PickerType parseType(String value)
    {
        // Null or unmatched names fall back to DATE. Matching ignores case, so "datetime" gives
        // DATETIME.
        PickerType type = PickerType.DATE;
        if (value != null)
        {
            for (PickerType k : PickerType.values()) 
            {
                if (value.equalsIgnoreCase(k.name()))
                {
                    type = k;
                    break;
                }
            }
        }
    	return type;    
    }
    
	//////////////////////////////////////////////////////////////////
	/* 函数定义
	 */
	// 构造函数
    public DateTimeDialog(Context context, String title, boolean cancelable) 
    {
        super(context, title, cancelable);
    }

    /**********************************************************
     * 设置类型
     */
    public void setType(PickerType value) { this.type = value;}
    
    /**********************************************************
     * 设置应用值
     */
    public boolean applyValue(DateTime value)
    {
        // 设置到日期选择器
        if (datePicker != null)
        {
        	// init takes a zero-based month, hence value.month - 1. It also registers the date
        	// listener on the picker.
        	datePicker.init(value.year, value.month - 1, value.day, dateChangedListener);
        	// Calling the listener directly fills dateText and the title from the value just
        	// applied.
        	dateChangedListener.onDateChanged(datePicker, value.year, value.month  - 1, value.day);
        }
        
        // 设置到时间选择器
        if (timePicker != null)
        {
        	timePicker.setCurrentHour(value.hour);
        	timePicker.setCurrentMinute(value.minute);
        	// The direct call formats timeText and refreshes the title, just as a user change
        	// would.
        	timeChangedListener.onTimeChanged(timePicker, value.hour,  value.minute);
        }
        
        // This returns false whatever was applied, and setValue passes that result on.
        return false;
    }

    /**********************************************************
     * 动作处理
     */
    @Override
    protected boolean handleAction(String tag, Object data)
    {
    	// Every action is passed unchanged to BaseDialog.
    	return super.handleAction(tag, data);
    }
    
    /**********************************************************
     * 当前日期和时间返回字符串
     */
    public String getDisplayText()
    {
    	String str = "";
    	
    	// DATETIME joins the two texts with one space, so dateText "X" and timeText "09:05" give
    	// "X 09:05".
    	switch(type)
        {
        case DATE:
        	str = dateText;
        	break;
        case TIME:
        	str = timeText;
        	break;
        case DATETIME:
            str = dateText + " " + timeText;
            break;
		default:
			break;
        }
        return str;
    }
    
    /**********************************************************
     * 设置确定动作
     */
    public void setPositiveAction(String tag, Object data) 
    {
        positiveAction = new ActionTag(tag, data);
    }
    
    /**********************************************************
     * 设置当前值
     */
    public boolean setValue(String value)
    {
    	// A null or empty string means the current moment; any other string is parsed by DateTime.
    	if (value != null && value.length() > 0 )
    	{
    		this.value = new DateTime(value);
    	}
    	else
    	{
    		this.value = DateTime.now();
    	}
    	return applyValue(this.value);
    }
    
    /**********************************************************
     * 设置取消动作
     */
    public void setNegativeAction(String tag, Object data) 
    {
        negativeAction = new ActionTag(tag, data);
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
        	String defTitle = "";
        	
        	//设置选择器
        	switch(type)
            {
            // DATE creates only a date picker. timePicker stays null, so applyValue skips the time
            // part.
            case DATE:
            	datePicker = new DatePicker(getContext());
            	contentBar.addView(datePicker);
            	defTitle = "日期";
            	break;
            case TIME:
            	timePicker = new TimePicker(getContext());
    			// The time listener is registered here, while the date listener is attached later
    			// by datePicker.init inside applyValue.
    			timePicker.setOnTimeChangedListener(timeChangedListener);
            	contentBar.addView(timePicker);
            	defTitle = "时间";
            	break;
            case DATETIME:
            	datePicker = new DatePicker(getContext());
            	// Id 100 lets the time picker be laid out below the date picker.
            	datePicker.setId(100);
            	contentBar.addView(datePicker);

            	timePicker = new TimePicker(getContext());
    			timePicker.setOnTimeChangedListener(timeChangedListener);
    			
    			LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			layout.addRule(RelativeLayout.BELOW, 100);
    			timePicker.setLayoutParams(layout);
            	contentBar.addView(timePicker);
            	defTitle = "日期和时间";
    			break;
    		default:
    			break;
            }

        	// 应用值
        	applyValue(this.value);
            
            // 设置动作按钮
            int width = (int)Math.min((UiStyle.screenWidth / 4), UiStyle.textSizeFor(TextSize.BIG) * 5);
            
        	// applyValue above runs after the pickers exist, so they show the value. The button
        	// width is the smaller of a quarter screen and five big text sizes, so 1080 px and 40
        	// px give min(270, 200) = 200.
        	if (positiveAction != null)
                addButton("选择", width, LayoutParams.WRAP_CONTENT, positiveAction.tag, positiveAction.data);
        	else
                addButton("选择", width, LayoutParams.WRAP_CONTENT,"close", null);
        	if (negativeAction != null)
                addButton("清除", width, LayoutParams.WRAP_CONTENT, negativeAction.tag, negativeAction.data);
        	else
                addButton("清除", width, LayoutParams.WRAP_CONTENT,"close", null);
        	// The third button always uses the "close" tag. After it, a null or empty title makes
        	// defTitle the last text given to setTitleText, until a picker changes.
        	addButton("取消", width, LayoutParams.WRAP_CONTENT,"close", null);
        	
        	// 设置标题
        	if (title == null || title.length() == 0)
        		setTitleText(defTitle);
        }
        catch (Exception e) 
        {
            // An exception is only printed, leaving the dialog with whatever was built before it.
            e.printStackTrace();
        }
    }
}
